/*
 * Tests that PropertiesUtil reads a key from a classpath properties file given by base name and
 * returns null for an absent key. When the file is missing, it throws a RuntimeException whose
 * message names the file.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PropertiesUtilTest {

    @Test
    void readsKeysOfClasspathFileAndRejectsMissingFile() {
        assertEquals("print", PropertiesUtil.getProperty("svc-util-test", "module"));
        assertEquals("2", PropertiesUtil.getProperty("svc-util-test", "disk.type"));
        assertNull(PropertiesUtil.getProperty("svc-util-test", "absent"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> PropertiesUtil.getProperty("no-such-file", "module"));
        assertEquals("can not find config file: no-such-file", e.getMessage());
    }
}
