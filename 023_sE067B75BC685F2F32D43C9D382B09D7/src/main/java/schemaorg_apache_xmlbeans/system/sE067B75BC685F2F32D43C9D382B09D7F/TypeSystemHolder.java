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
                    Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl",
                            true,
                            (TypeSystemHolder.typeSystemHolderClass == null ?
                                    TypeSystemHolder.typeSystemHolderClass =
                                            TypeSystemHolder.loadClass("schemaorg_apache_xmlbeans.system.sE067B75BC685F2F32D43C9D382B09D7F.TypeSystemHolder")
                                    : TypeSystemHolder.typeSystemHolderClass).getClassLoader()).getConstructor(
                            TypeSystemHolder.classClass == null ?
                                    TypeSystemHolder.classClass = TypeSystemHolder.loadClass("java.lang.Class") : TypeSystemHolder.classClass).
                            newInstance(TypeSystemHolder.typeSystemHolderClass == null ?
                                    TypeSystemHolder.typeSystemHolderClass =
                                            TypeSystemHolder.loadClass("schemaorg_apache_xmlbeans.system.sE067B75BC685F2F32D43C9D382B09D7F.TypeSystemHolder") : TypeSystemHolder.typeSystemHolderClass );
        }
        catch ( ClassNotFoundException e ) {
            // Only a ClassNotFoundException from Class.forName lands here; errors thrown by
            // loadClass are Errors and skip both catches.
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

    /**
     * These are filled lazily during typeSystem's initializer; adding "= null" here would reset
     * them after that, since static initializers run in textual order.
     */
    static Class typeSystemHolderClass;
    static Class classClass;

    private TypeSystemHolder() {
        // no-op
    }
    
    /**
     * A missing class becomes NoClassDefFoundError, rethrown unchecked, so a caller during class
     * initialization sees ExceptionInInitializerError.
     */
    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }

}
