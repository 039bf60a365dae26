/*
 * Hosts the Capacitor web app and hands WebView downloads to the system DownloadManager, opening
 * the package installer once an APK download finishes. onCreate registers the Filesystem plugin,
 * then a completion receiver, then the WebView download listener. The listener enqueues each
 * download and, for files that look like APKs, records the download id in pendingApkDownloadIds.
 * The receiver takes ids out of that shared set and passes only those to tryOpenDownloadedApk,
 * which checks the download's status before launching an install intent. Each failure path ends in
 * a toast instead of a thrown exception.
 */
package com.belletix.mobile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {
    /**
     * Download ids of enqueued APK files whose completion has not yet been handled; the download
     * listener adds to it and the receiver removes from it.
     */
    private final Set<Long> pendingApkDownloadIds = new HashSet<>();

    private final BroadcastReceiver apkDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) return;

            // A missing extra gives -1, which is rejected. Because remove both tests and clears
            // membership, each id is handled at most once, and non-APK downloads never reach the
            // installer.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (downloadId < 0) return;
            if (!pendingApkDownloadIds.remove(downloadId)) return;

            tryOpenDownloadedApk(downloadId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate so that the bridge built there includes
        // it.
        registerPlugin(FilesystemPlugin.class);
        super.onCreate(savedInstanceState);
        registerApkDownloadReceiver();
        // This must follow super.onCreate, because the bridge and its WebView are created there.
        // attachDownloadListener returns without effect if either is null.
        attachDownloadListener();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. Any exception is swallowed
        // so that super.onDestroy still runs.
        try {
            unregisterReceiver(apkDownloadReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    private void registerApkDownloadReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On API 33 and later the receiver is registered through ContextCompat with an explicit
        // export flag. Older versions use the plain overload, which takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                this,
                apkDownloadReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            );
        } else {
            registerReceiver(apkDownloadReceiver, filter);
        }
    }

    private void attachDownloadListener() {
        if (bridge == null || bridge.getWebView() == null) return;

        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The guessed name is used as the notification title and as the file name in the
                // public Downloads directory.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // Cookies and the user agent are copied from the WebView so the DownloadManager
                // request carries the same session as the page.
                String cookies = CookieManager.getInstance().getCookie(url);
                boolean isApkDownload = isApkDownload(fileName, mimeType, url);

                request.setTitle(fileName);
                request.setDescription(isApkDownload ? "업데이트 파일을 준비하고 있습니다." : "파일을 다운로드하고 있습니다.");
                request.setMimeType(mimeType);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                if (userAgent != null && !userAgent.isEmpty()) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                if (cookies != null && !cookies.isEmpty()) {
                    request.addRequestHeader("Cookie", cookies);
                }

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    Toast.makeText(this, "다운로드 관리자를 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The returned id is what the completion broadcast later carries and what the
                // receiver matches.
                long downloadId = downloadManager.enqueue(request);
                if (isApkDownload) {
                    pendingApkDownloadIds.add(downloadId);
                    Toast.makeText(
                        this,
                        "업데이트 다운로드를 시작했습니다. 완료되면 설치 화면을 엽니다.",
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(this, "파일 다운로드를 시작했습니다.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception error) {
                Toast.makeText(this, "다운로드를 시작하지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The check is case-insensitive, and any one of the three tests is enough. For example, name
     * "App.APK" with type "application/octet-stream" becomes "app.apk" and matches. Null inputs
     * become empty strings, which match nothing.
     */
    private boolean isApkDownload(String fileName, String mimeType, String url) {
        String normalizedFileName = fileName == null ? "" : fileName.toLowerCase();
        String normalizedMimeType = mimeType == null ? "" : mimeType.toLowerCase();
        String normalizedUrl = url == null ? "" : url.toLowerCase();
        return normalizedFileName.endsWith(".apk")
            || normalizedMimeType.contains("application/vnd.android.package-archive")
            || normalizedUrl.endsWith(".apk");
    }

    private void tryOpenDownloadedApk(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            Toast.makeText(this, "설치 파일을 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // The query filters on the single id, and try-with-resources closes the cursor on every
        // path.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                Toast.makeText(this, "다운로드 상태를 확인하지 못했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            // A missing status column counts as failed. A missing reason column shows -1 in the
            // toast.
            int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : DownloadManager.STATUS_FAILED;
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                int reason = reasonIndex >= 0 ? cursor.getInt(reasonIndex) : -1;
                Toast.makeText(this, "업데이트 다운로드가 완료되지 않았습니다. (" + reason + ")", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception error) {
            Toast.makeText(this, "업데이트 파일 상태를 확인하지 못했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // This is a content URI, so the read grant below lets the installer open the file.
        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (apkUri == null) {
            Toast.makeText(this, "설치 파일 URI를 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // startActivity throws if no activity handles the intent; the toast then tells the user to
        // open the file from the Downloads folder.
        try {
            startActivity(installIntent);
            Toast.makeText(this, "설치 화면을 엽니다.", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(this, "설치 화면을 열지 못했습니다. 다운로드 폴더에서 직접 실행해 주세요.", Toast.LENGTH_LONG).show();
        }
    }
}
