// Build step (exec-maven-plugin, generate-resources): compiles the empty type system that
// TypeSystemHolder loads, under its own name, with XmlBeans' compiler, into the folder the
// pom adds to the resources (only its .xsb files are taken).
import org.apache.xmlbeans.*;
import org.apache.xmlbeans.impl.schema.SchemaTypeSystemCompiler;
import org.apache.xmlbeans.impl.util.FilerImpl;
SchemaTypeSystemCompiler.compile("sE067B75BC685F2F32D43C9D382B09D7F", null, new XmlObject[0], null,
        XmlBeans.getBuiltinTypeSystem(),
        new FilerImpl(new File("target/generated-resources/xmlbeans"), null, null, false, false), null);
/exit
