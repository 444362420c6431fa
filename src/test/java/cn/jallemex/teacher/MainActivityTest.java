/*
 * Checks MainActivity's behaviour for the user. A plain launch must set up the bridge, plugin and
 * page with an empty share store. The web view's download listener must enqueue https links and
 * refuse blob links. The back button must move through page history before it lets the app leave.
 * Downloads and toasts are read from Robolectric's shadows.
 */
package cn.jallemex.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsWithBridgePluginAndWebView() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.getBridge().getPlugin("JalleMexShare"));
        assertNotNull(shadowOf(webView).getLastLoadedUrl());
        // A launch with no shared files leaves nothing queued.
        assertEquals(0, store().list().size());
    }

    @Test
    public void httpsDownloadIsEnqueuedWithThePageSession() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String url = "https://teach-portal.example/files/plan.pdf";
        CookieManager.getInstance().setCookie(url, "sid=s1");
        // Arguments are url, user agent, content disposition, mime type and length; the request
        // must carry the page's cookie and this user agent.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TeacherAgent/1", "", "application/pdf", 5);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        List<Pair<String, String>> headers = shadowOf(downloads.getRequest(0)).getRequestHeaders();
        // headers.toString() is the failure message, showing what was actually sent.
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "sid=s1")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TeacherAgent/1")));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsRefused() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A blob: url is refused with a toast, and nothing is enqueued.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://teach-portal.example/1", "", "", "", 5);

        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(activity.getString(R.string.download_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeLeaving() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // While the page has history, back navigates inside the web view.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Moves the clock well past any earlier press, so this press starts a fresh window.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A first press with no history only shows a warning.
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // A second press after the 2 s window asks again.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // This press comes 1500 ms after the one before, inside the 2 s window, so the task moves
        // to the back; the previous gap of 2500 ms was outside it.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Still one goBack: once the history ran out, back never navigated again.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
