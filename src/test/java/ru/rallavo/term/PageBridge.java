/*
 * Test helper that starts MainActivity under Robolectric and acts as the web page. It posts plugin
 * calls as JSON messages to the handler the bridge registered as androidBridge, then picks replies
 * out of the scripts the bridge evaluates in the WebView. post and reply are separate, so a caller
 * can post a listener first and collect its reply later, while call does both at once. Each reply
 * must be read on the callbackId it belongs to, in the order the bridge sends them.
 */
package ru.rallavo.term;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and plays the web page's part on Capacitor's "androidBridge". */
class PageBridge {
    final Bridge bridge;
    final WebView webView;
    private final MessageHandler handler;
    /**
     * The last script already returned as a reply, compared by reference; it is null until the
     * first reply.
     */
    private String lastScript;
    private int nextCallbackId = 1;

    PageBridge() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // From here on, ShadowWebView reports this package as the current WebView package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        webView = bridge.getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call as native-bridge.js does and returns its callbackId. */
    String post(String pluginId, String methodName, String options) throws Exception {
        // Ids count up from 1 for each PageBridge, so the first post gets "1" and the next gets
        // "2".
        String callbackId = String.valueOf(nextCallbackId++);
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** The next reply, which must be on callbackId: runs the main looper's tasks one by one until one sends it. */
    JSONObject reply(String callbackId) throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            if (mainLooper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Runs one task at a time, so each newly evaluated script is caught before a later
            // task can replace it.
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // each evaluated script is a new String object
            if (script != lastScript) {
                lastScript = script;
                // Takes the text between the first '(' and the last character, so
                // cb({"callbackId":"1"}) gives {"callbackId":"1"}.
                JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                assertEquals(callbackId, reply.getString("callbackId"));
                return reply;
            }
        }
        throw new AssertionError("no reply on callbackId " + callbackId);
    }
}
