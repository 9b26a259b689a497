/*
 * Checks that EASConfig.getConfig reads the stored bas_easconfig row, including the port that
 * PlatformTestBase rewrote to the EasStub server's port.
 */
package kd.ssc.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.ssc.task.eas.EASConfig;

public class EASConfigTest extends PlatformTestBase {

    @Test
    public void getConfigReadsTheStoredRow() {
        EASConfig eas = EASConfig.getConfig();
        assertEquals("127.0.0.1", eas.getIP());
        assertEquals(String.valueOf(port()), eas.getPort());
        assertEquals("eas", eas.getUserName());
        assertEquals("secret", eas.getPassword());
        assertEquals("dc01", eas.getDataCenter());
        assertEquals(1, eas.getDbType());
    }
}
