/*
 * Robolectric tests that MainActivity starts a Capacitor bridge with the FdComm plugin and loads
 * its page, that an echo call made through PageBridge comes back to the page, and what each
 * plugin's echo returns when called directly.
 */
package ru.rallavo.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.zensavio.plugins.capacitorbluetoothcommunication.BluetoothCommunication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallavo.plugin.fdcomm.FdComm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithFdCommOnAppPage() {
        PageBridge page = new PageBridge();
        assertNotNull(page.bridge.getPlugin("FdComm"));
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void echoAnswersThePage() throws Exception {
        JSONObject reply = new PageBridge().call("FdComm", "echo", "{\"value\":\"abc\"}");
        assertTrue(reply.getBoolean("success"));
        // The reply wraps the plugin's result under data, and FdComm appends ok-data to the value
        // it was given.
        assertEquals("abcok-data", reply.getJSONObject("data").getString("value"));
    }

    @Test
    public void pluginClassesEcho() {
        // BluetoothCommunication hands its input back unchanged.
        assertEquals("x", new BluetoothCommunication().echo("x"));
        assertEquals("xok-data", new FdComm().echo("x"));
    }
}
