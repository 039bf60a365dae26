/*
 * Tests MainActivity under Robolectric by starting it fresh before each test and exercising its
 * WebView from the outside. The setup method fills the shared fields with the controller, the
 * activity, the bridge's WebView and the DownloadManager. The download tests fire the WebView's
 * download listener and inspect the queued requests in the download manager. They then fake the
 * completion broadcast and check which activity, if any, is started. The filesystem test posts raw
 * bridge messages to the page's JavaScript interface and polls the last evaluated JavaScript for
 * each reply.
 */
package com.belletix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric supplies shadowed framework classes, so the download manager, toasts and receivers
 * below can be inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity treats a download with this MIME type as an update; the tests use it both to
     * start such a download and to check the installer intent's type.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Kept so the stop test can drive the rest of the lifecycle after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private DownloadManager downloadManager;

    /**
     * JUnit runs this before every test, so each test gets a new activity and an empty download
     * queue whose first request is index 0.
     */
    @Before
    public void startActivity() {
        // The device's WebView: Capacitor's Bridge reads its version at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // setup() moves the activity through create, start and resume, so the bridge, download
        // listener and completion receiver all exist before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void startsTheWebAppAndStopsCleanly() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        Intent downloadComplete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Capacitor serves the bundled web app from this local origin rather than loading it from
        // the network.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Sends a main-frame GET through the client's interception hook, the same path the page
        // load takes, to obtain the served HTML.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
        String html = read(page.getData());
        assertTrue(html.contains("<title>Belletix</title>"));
        assertTrue(html.contains("androidBridge"));
        assertNotNull(activity.getBridge().getPlugin("Filesystem"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        // The completion receiver is registered during setup; the check after destroy shows that
        // it is unregistered again.
        assertTrue(shadowOf(application).hasReceiverForIntent(downloadComplete));

        // The controller requires this order; destroy is what removes the receiver.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(application).hasReceiverForIntent(downloadComplete));
    }

    @Test
    public void queuesAFileDownloadFromTheWebView() {
        String url = "https://localhost/files/report";
        // The cookie is set for the exact download URL, so the activity can forward it as the
        // Cookie header checked below.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The arguments are URL, user agent, content disposition, MIME type and length; the
        // expected title and file name come from the quoted filename in the disposition.
        downloadListener().onDownloadStart(url, "BelletixTest/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 1024);

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("파일을 다운로드하고 있습니다.", request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file is saved to the public Downloads directory under the name taken from the
        // disposition.
        assertEquals(Uri.fromFile(new File(downloads, "report.pdf")), request.getDestination());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "BelletixTest/1.0")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals("파일 다운로드를 시작했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheInstallerWhenAnUpdateApkHasDownloaded() {
        // The content disposition is null here; only the APK MIME type marks this as an update,
        // which changes the expected description and toast.
        downloadListener().onDownloadStart("https://localhost/update/belletix.apk", "BelletixTest/1.0", null, APK_MIME_TYPE, 4096);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(0));
        assertEquals("업데이트 파일을 준비하고 있습니다.", request.getDescription().toString());
        assertEquals("업데이트 다운로드를 시작했습니다. 완료되면 설치 화면을 엽니다.", ShadowToast.getTextOfLatestToast());

        // The completion comes from the download provider's own process, so only an exported receiver hears it.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Only the exported bit is masked out, so any other flags on the registration do
                // not affect the check.
                assertEquals(Context.RECEIVER_EXPORTED, receiver.flags & Context.RECEIVER_EXPORTED);
            }
        }
        // The status is set before the broadcast because the outcome depends on it; the failed
        // case below shows that a non-successful status starts nothing.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(0);

        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloadManager.getUriForDownloadedFile(0), install.getData());
        assertEquals(APK_MIME_TYPE, install.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The flags are masked, so extra flags on the intent are allowed as long as these three
        // are present.
        assertEquals(flags, install.getFlags() & flags);
        assertEquals("설치 화면을 엽니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavesOtherDownloadsAndFailedUpdatesUninstalled() {
        // The user agent and disposition are null, and the MIME type is not an APK. A successful
        // completion must therefore neither start an installer nor replace the start toast.
        downloadListener().onDownloadStart("https://localhost/files/notes.txt", null, null, "text/plain", 10);
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("파일 다운로드를 시작했습니다.", ShadowToast.getTextOfLatestToast());

        // The URL has no .apk suffix, so the MIME type alone marks this as an update; it is queued
        // second and so has index 1.
        downloadListener().onDownloadStart("https://localhost/update/latest", null, null, APK_MIME_TYPE, 4096);
        shadowOf(shadowOf(downloadManager).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        completeDownload(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only the prefix is fixed; the text after the parenthesis is left open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("업데이트 다운로드가 완료되지 않았습니다. ("));
    }

    @Test
    public void answersTheWebAppsFilesystemCalls() throws Exception {
        // Each call uses a distinct callbackId, because call() waits for a reply that carries its
        // own id.
        String written = call("1", "writeFile", "{\"path\":\"notes.txt\",\"data\":\"안녕\",\"directory\":\"DATA\",\"encoding\":\"utf8\"}");
        assertTrue(written, written.contains("\"success\":true"));

        String read = call("2", "readFile", "{\"path\":\"notes.txt\",\"directory\":\"DATA\",\"encoding\":\"utf8\"}");
        assertTrue(read, read.contains("\"success\":true") && read.contains("\"data\":\"안녕\""));

        // A read of a file that was never written must come back as a failure reply rather than
        // throw.
        String missing = call("3", "readFile", "{\"path\":\"missing.txt\",\"directory\":\"DATA\",\"encoding\":\"utf8\"}");
        assertTrue(missing, missing.contains("\"success\":false") && missing.contains("File does not exist"));
    }

    private DownloadListener downloadListener() {
        return shadowOf(webView).getDownloadListener();
    }

    private void completeDownload(long downloadId) {
        // The broadcast is limited to the app's own package, and its extra names which queued
        // download finished.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(activity.getPackageName())
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // Running the main looper's queued work makes the receiver act before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a call as the page's native bridge does and returns the reply that reaches the page. */
    private String call(String callbackId, String methodName, String options) throws InterruptedException {
        // This is the same interface name the served HTML is checked for in the start test.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"Filesystem\",\"methodName\":\""
            + methodName + "\",\"options\":" + options + "}");
        String reply = "";
        // Plugin work may finish off the main thread, so each pass sleeps 10 ms and then idles the
        // main looper. The loop makes at most 500 passes, about 5 seconds. If no reply with this
        // id appears in time, the last evaluated script is returned, and the caller's assertion
        // fails with it as the message.
        for (int i = 0; i < 500 && !reply.contains("\"callbackId\":\"" + callbackId + "\""); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // String.valueOf turns a missing script into "null", so contains() in the loop
            // condition never meets a null.
            reply = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        return reply;
    }

    private static WebResourceRequest get(String url) {
        // A minimal main-frame GET with no headers and no redirect is enough for the client's
        // interception hook.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // InputStream.transferTo copies the whole stream; the bytes are then decoded as UTF-8 to
        // match the served page.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
