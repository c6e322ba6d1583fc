package schemaorg_apache_xmlbeans.system.sE067B75BC685F2F32D43C9D382B09D7F;

import org.apache.xmlbeans.SchemaTypeSystem;

/**
 * Holds the SchemaTypeSystem with the metadata for the generated XmlBeans types.
 */
public class TypeSystemHolder  {

    /**
     * The SchemaTypeSystem, loaded reflectively through SchemaTypeSystemImpl when this class is initialized.
     */
    public static final SchemaTypeSystem typeSystem = loadTypeSystem();

    /**
     * Loads SchemaTypeSystemImpl through this class's own loader and calls its Class constructor
     * with TypeSystemHolder, so it resolves its metadata beside this class.
     */
    private static final SchemaTypeSystem loadTypeSystem( ) {
        try {
            return (SchemaTypeSystem)
                    Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true,
                            TypeSystemHolder.class.getClassLoader())
                    .getConstructor(Class.class).newInstance(TypeSystemHolder.class);
        }
        catch ( ClassNotFoundException e ) {
            // Only a ClassNotFoundException from Class.forName lands here.
            throw new RuntimeException( "Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make " +
                    "sure xbean.jar is on the classpath.", e );
        }
        catch ( Exception e ) {
            // Covers reflective failures, such as a missing Class constructor or an exception
            // thrown inside it.
            throw new RuntimeException( "Could not instantiate SchemaTypeSystemImpl (" +
                    e.toString() + "): is the version of xbean.jar correct?", e );
        }
    }

    private TypeSystemHolder() {
        // no-op
    }

}
