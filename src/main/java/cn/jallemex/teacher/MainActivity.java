/*
 * Hosts the app's Capacitor web view and adds native behavior around it. On creation it registers
 * the share plugin and purges stale shared files. It then sends WebView downloads to the system
 * DownloadManager and replaces the back-button handling. Share intents that arrive later pass
 * through onNewIntent into ShareFileStore's background copy, which notifies the plugin when it
 * finishes; the plugin is also notified on every resume.
 */
package cn.jallemex.teacher;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Two root-level back presses at most 2000 ms apart send the app to the background;
     * lastRootBackPressAt holds the elapsed-realtime timestamp of the earlier press.
     */
    private static final long EXIT_CONFIRMATION_WINDOW_MS = 2000L;
    private long lastRootBackPressAt = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate because BridgeActivity builds the Capacitor bridge
        // there, and plugins must be registered before that point to be loaded into it.
        registerPlugin(JalleMexSharePlugin.class);
        // Stale entries are purged before the new share is ingested, so they do not count toward
        // the pending-item limit. super.onCreate ingests the launch share: its load() hands
        // getIntent() to onNewIntent.
        ShareFileStore.get(this).cleanupStale();
        super.onCreate(savedInstanceState);
        // Runs each time the page starts a download, replacing the WebView's default of doing
        // nothing with the link.
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // DownloadManager only fetches http and https, so other schemes such as blob or data
            // end with a toast and no download.
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                Toast.makeText(this, R.string.download_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            // Derives the name from Content-Disposition, the URL path and the MIME type; the same
            // name is the notification title and the file name under the app-specific external
            // Downloads folder.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setMimeType(mimeType)
                .setTitle(fileName)
                .setDescription(getString(R.string.download_in_progress))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            // Copies the WebView's cookies onto the request so a download behind a logged-in page
            // is fetched with the same session; blank cookie or user-agent values are not sent.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isBlank()) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null && !userAgent.isBlank()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Enqueue returns at once; the system service performs the transfer and shows the
            // completion notification.
            downloadManager.enqueue(request);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Web history is used first, so back moves inside the page until the WebView
                // cannot go back any further.
                if (bridge != null && bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                    return;
                }
                // elapsedRealtime is monotonic, so a wall-clock change cannot stretch or shrink
                // the window. Example: presses at 10000 and 11500 ms differ by 1500, which is
                // within 2000, so the second press backgrounds the app.
                long now = SystemClock.elapsedRealtime();
                if (now - lastRootBackPressAt <= EXIT_CONFIRMATION_WINDOW_MS) {
                    // Moves the task to the background instead of finishing the activity, so the
                    // web view and its state survive.
                    moveTaskToBack(true);
                    return;
                }
                // Outside the window, this press becomes the new first press and the window
                // restarts from it.
                lastRootBackPressAt = now;
                Toast.makeText(MainActivity.this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this share rather than the
        // launch intent.
        setIntent(intent);
        ingestShareIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifies the share plugin whenever the activity returns to the foreground, not only when
        // a background copy completes.
        JalleMexSharePlugin.notifyShareReceived();
    }

    private void ingestShareIntent(Intent intent) {
        if (!ShareFileStore.isShareIntent(intent)) {
            return;
        }
        // Copying runs on the store's worker thread, and the plugin is notified from that thread
        // after every URI in the intent has been tried.
        ShareFileStore.get(this).ingestIntentAsync(intent, JalleMexSharePlugin::notifyShareReceived);
    }
}
