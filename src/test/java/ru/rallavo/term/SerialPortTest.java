/*
 * Tests FdComm's open, write, close and received events through PageBridge, using socat to join
 * two pseudo-terminals so the test's device end sees what the plugin writes to the port end, and
 * the reverse. Each test gets a fresh socat pair in a temporary folder and a fresh bridge, and
 * socat is stopped afterwards. The tests need socat on the path and a Linux /proc.
 */
package ru.rallavo.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** FdComm's serial ports through the bridge, with socat's linked pseudo-terminals as the device. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process socat;
    private File port;
    private File device;
    private PageBridge page;

    @Before
    public void startPtyPair() throws Exception {
        port = new File(folder.getRoot(), "port");
        device = new File(folder.getRoot(), "device");
        // raw,echo=0 makes each pty pass bytes through unchanged without echoing them back, and
        // link= names the symlinks.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).start();
        // Waits up to 100 × 50 ms = 5 s for both symlinks to appear, then carries on either way.
        for (int i = 0; i < 100 && !(port.exists() && device.exists()); i++) {
            Thread.sleep(50);
        }
        page = new PageBridge();
    }

    @After
    public void stopPtyPair() {
        socat.destroy();
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("FdComm", method, options);
    }

    private JSONObject open(File path) throws Exception {
        return call("open", "{\"port\":\"" + path + "\",\"baudrate\":9600}");
    }

    @Test
    public void opensWritesReceivesAndCloses() throws Exception {
        // The listener is posted before open so that no received event is missed; its reply is
        // collected later with page.reply.
        String listener = page.post("FdComm", "addListener", "{\"eventName\":\"received\"}");
        int portId = open(port).getJSONObject("data").getInt("portId");

        assertTrue(call("write", "{\"portId\":" + portId + ",\"base64\":\"aGVsbG8=\"}").getBoolean("success"));
        byte[] bytes = new byte[5];
        try (FileInputStream in = new FileInputStream(device)) {
            // Polls for up to 5 s until all five bytes have arrived on the device end.
            for (int i = 0; i < 100 && in.available() < bytes.length; i++) {
                Thread.sleep(50);
            }
            assertEquals(5, in.read(bytes));
        }
        assertEquals("hello", new String(bytes));

        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write("ping".getBytes());
        }
        // Bytes written to the device end come out on the port, and FdComm reports them as a
        // received event on the listener's callbackId.
        JSONObject received = page.reply(listener).getJSONObject("data");
        assertEquals(portId, received.getInt("portId"));
        assertEquals("cGluZw==", received.getString("base64"));

        assertTrue(call("close", "{\"portId\":" + portId + "}").getBoolean("success"));
    }

    @Test
    public void rejectsWhatCannotBeDone() throws Exception {
        int portId = open(port).getJSONObject("data").getInt("portId");
        // A path that is already open cannot be opened a second time, and 99 below is an id that
        // no open returned.
        assertFalse(open(port).getBoolean("success"));
        assertFalse(call("write", "{\"portId\":99,\"base64\":\"aGVsbG8=\"}").getBoolean("success"));
        assertFalse(call("close", "{\"portId\":99}").getBoolean("success"));
        assertFalse(call("write", "{\"portId\":" + portId + "}").getBoolean("success"));
        // A plain file, not a terminal, is refused.
        assertFalse(open(folder.newFile("plain")).getBoolean("success"));
        assertTrue(call("close", "{\"portId\":" + portId + "}").getBoolean("success"));
    }

    @Test
    public void closesPortsWhenDestroyed() throws Exception {
        assertTrue(open(port).getBoolean("success"));
        page.bridge.onDestroy();
        // Canonical paths resolve both the port symlink and each descriptor link, so any
        // descriptor still open on the pty would match.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(port.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
