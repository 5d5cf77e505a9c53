/*
 * Opens help page 1 in the example host before each test and closes it afterwards, then sends
 * named bridge calls with a string argument through page.call. Each reply is parsed as JSON
 * carrying a success of "1" or "0", with either a result object or an error holding code and desc.
 * The tests cover device and app info, the key-value store, file paths, a photo save handed to a
 * file-operation protocol set on the web view, upload and download against the stub server, and
 * malformed input.
 */
package com.caltanix.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.example.HelpPage;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeFileOperationProtocol;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** The help page's calls through the web view's bridge, each answered with BaseResponse JSON. */
@RunWith(RobolectricTestRunner.class)
public class CGSWebViewBridgeTest {

    private HelpPage page;

    @Before
    public void openHelpPage() {
        assertEquals("onSuccess", GameHost.install());
        // The page is loaded before any call, so every test talks to a ready bridge.
        page = HelpPage.open(1).load();
    }

    @After
    public void closeHelpPage() {
        // Closing after each test means the next test opens its own page.
        page.close();
    }

    @Test
    public void eachFamilyOfHandlersAnswersThePage() throws Exception {
        JSONObject device = page.call("device_getDeviceInfo", null);
        assertEquals("1", device.getString("success"));
        // Device values depend on the test device, so only a non-empty result is required.
        assertFalse(device.getJSONObject("result").length() == 0);

        JSONObject app = page.call("app_getAppInfo", null).getJSONObject("result");
        assertEquals("1001", app.getJSONObject("sdk").getString("game_id"));
        assertEquals("com.caltanix.example", app.getJSONObject("sdk").getString("bundle_id"));
        // The help URL is built from the stub server's base URL plus /cs/smarthelp/page, so app
        // info reflects the server in use.
        assertEquals(StubServer.get().baseUrl() + "/cs/smarthelp/page", app.getJSONObject("smarthelp_config").getString("web_url"));

        // The saved pairs mix a nested object and a number, so reading them back checks that both
        // types survive the store.
        assertEquals("1", page.call("dataStore_saveKeyValuePairs", "{\"draft\":{\"text\":\"hello\"},\"tab\":2}").getString("success"));
        JSONObject stored = page.call("dataStore_getKeyValuePairs", "[\"draft\",\"tab\",\"none\"]").getJSONObject("result");
        assertEquals("hello", stored.getJSONObject("draft").getString("text"));
        assertEquals(2, stored.getInt("tab"));
        // A key that was never saved is left out of the result rather than returned as null.
        assertFalse(stored.has("none"));

        JSONObject root = page.call("file_getRootPath", null).getJSONObject("result");
        // The root sits under the activity's files directory at WebStorage/SmartHelp, and the
        // download path appends /Download to it.
        assertEquals(page.activity.getFilesDir().getAbsolutePath() + "/WebStorage/SmartHelp", root.getString("rootPath"));
        assertEquals(root.getString("rootPath") + "/Download", root.getString("downloadPath"));

        // With the game's own file operations set, they take the photo to save and the page hears it succeeded.
        List<Object[]> saves = new CopyOnWriteArrayList<>();
        // A dynamic proxy implements the protocol and records the arguments of every call made on
        // it, so the test can see what the bridge handed over.
        page.webView.setCgsWebViewBridgeFileOperationProtocol((CGSWebViewBridgeFileOperationProtocol) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CGSWebViewBridgeFileOperationProtocol.class}, (proxy, method, args) -> saves.add(args)));
        assertEquals("1", page.call("file_savePhotoToAlbum", "aGVsbG8=").getString("success"));
        // The page's base64 text reaches the protocol unchanged as the first argument.
        assertEquals("aGVsbG8=", saves.get(0)[0]);
    }

    @Test
    public void badJsonFromThePageIsAnsweredWithAnError() throws Exception {
        JSONObject save = page.call("dataStore_saveKeyValuePairs", "{\"draft\":");
        assertEquals("0", save.getString("success"));
        // Bad JSON in a data-store call gives code 5004, while the network handler further down
        // answers the same kind of input with 5013.
        assertEquals(5004, save.getJSONObject("error").getInt("code"));

        JSONObject request = page.call("network_request", "not json");
        assertEquals("0", request.getString("success"));
        assertEquals(5013, request.getJSONObject("error").getInt("code"));
    }

    @Test
    public void anUploadedFileComesBackAndAMissingOneFails() throws Exception {
        String upload = StubServer.get().baseUrl() + "/cs/smarthelp/api/upload";
        File screenshot = new File(page.activity.getCacheDir(), "screenshot.png");
        // Known content is written so the downloaded copy can be compared exactly.
        Files.write(screenshot.toPath(), "a picture".getBytes(StandardCharsets.UTF_8));

        JSONObject sent = page.call("network_uploadFile", new JSONObject().put("URLString", upload).put("method", "POST")
                .put("uploadFilePath", screenshot.getAbsolutePath()).toString());
        assertEquals("1", sent.getString("success"));
        // The upload returns the server path of the stored file, which ends in the original name
        // and is then used as the download URL for a full round trip.
        String serverPath = sent.getJSONObject("result").getString("serverPath");
        assertTrue(serverPath, serverPath.endsWith("/screenshot.png"));

        JSONObject got = page.call("network_downloadFile", new JSONObject().put("URLString", serverPath).put("method", "GET")
                .put("downloadFileName", "copy.png").toString());
        assertEquals("1", got.getString("success"));
        String copy = got.getJSONObject("result").getString("filePath");
        // The returned filePath must hold exactly the bytes that were uploaded.
        assertEquals("a picture", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));

        // This path points to a file that was never written, so the upload must fail.
        JSONObject missing = page.call("network_uploadFile", new JSONObject().put("URLString", upload).put("method", "POST")
                .put("uploadFilePath", new File(page.activity.getCacheDir(), "gone.png").getAbsolutePath()).toString());
        assertEquals("0", missing.getString("success"));
        assertEquals(5013, missing.getJSONObject("error").getInt("code"));
        // The error text must name the missing file; it is also passed as the assertion message,
        // so a failure shows what was actually returned.
        assertTrue(missing.getJSONObject("error").getString("desc"), missing.getJSONObject("error").getString("desc").contains("gone.png"));
    }
}
