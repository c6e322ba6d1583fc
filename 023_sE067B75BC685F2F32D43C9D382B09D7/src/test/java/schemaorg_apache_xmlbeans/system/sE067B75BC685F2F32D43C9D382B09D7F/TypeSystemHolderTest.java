/*
 * TypeSystemHolder's static typeSystem must load, and its name must equal the package this test
 * sits in.
 */
package schemaorg_apache_xmlbeans.system.sE067B75BC685F2F32D43C9D382B09D7F;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TypeSystemHolderTest {

    @Test
    void loadsItsCompiledTypeSystem() {
        assertEquals("schemaorg_apache_xmlbeans.system.sE067B75BC685F2F32D43C9D382B09D7F",
                TypeSystemHolder.typeSystem.getName());
    }
}
