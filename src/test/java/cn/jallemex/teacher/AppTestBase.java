/*
 * Gives each Robolectric test a freshly launched MainActivity and a way to act as its web page.
 * resetDevice clears the share store singleton and registers a WebView package before every test.
 * launch builds the activity from an intent and waits for file copying to finish. post hands a
 * JSON message to the bridge's JavaScript interface; call and messages then run the main looper
 * through pump, which records each script evaluated in the web view, and pick out the fromNative
 * replies whose callback id matches. The scripts list and the callback counter are shared per
 * test, so ids keep rising and every reply stays available for later lookups.
 */
package cn.jallemex.teacher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to the plugin as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set only by launch, so tests must call launch before reading these three.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    /** Every script that the bridge evaluated in the web view, in order. */
    final List<String> scripts = new ArrayList<>();
    /**
     * Compared by reference in pump, so the same script object seen again on a later pass is not
     * recorded twice.
     */
    private String lastScript;
    /**
     * Counter behind post's callback ids, so they start at 1 and never repeat within one test.
     */
    private int callbackId;

    @Before
    public void resetDevice() throws Exception {
        // The store is a process-wide singleton; each test gets a new application.
        Field instance = ShareFileStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field so no store from an earlier test stays referenced when this
        // test's application asks for one.
        instance.set(null, null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // Registers a current WebView package with the shadow before any activity starts, so every
        // launch sees the same package name and version.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    void launch(Intent intent) throws Exception {
        // setup drives the activity through create, start and resume, so the launching intent is
        // handled before the bridge and web view are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Shares in the launch intent are copied on the store's executor; waiting here lets tests
        // read store().list() right after launch.
        awaitIngest();
    }

    static Intent share(String action, Uri... uris) {
        Intent intent = new Intent(action).setType("application/octet-stream");
        // ACTION_SEND carries only the first uri as a single stream extra, so it needs at least
        // one; any other action gets all uris as a list.
        if (Intent.ACTION_SEND.equals(action)) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(uris)));
        }
        return intent;
    }

    static Uri file(String name, byte[] bytes) throws IOException {
        // Shared storage, as another app's file:// share points into it.
        File dir = new File(Environment.getExternalStorageDirectory(), "outside");
        dir.mkdirs();
        File file = new File(dir, name);
        // FileOutputStream replaces any existing file of the same name, so reusing a name rewrites
        // its bytes.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        return Uri.fromFile(file);
    }

    static ShareFileStore store() {
        return ShareFileStore.get(RuntimeEnvironment.getApplication());
    }

    /** Waits until the store's single copying thread has finished all that was handed to it. */
    static void awaitIngest() throws Exception {
        Field field = ShareFileStore.class.getDeclaredField("ingestExecutor");
        field.setAccessible(true);
        ((ExecutorService) field.get(store())).submit(() -> {}).get();
        // Then runs every task now queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper one task at a time, keeping each script that the bridge evaluates. */
    private void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // The shadow keeps only the last evaluated script, so it is sampled before every
            // single task; scripts that replace each other within one task are not seen.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                scripts.add(script);
            }
            // Checked after sampling, so the last script is captured before returning.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }

    /** Posts a plugin call as the page's bridge script does and returns its callback id. */
    String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in raw and must already be JSON object text; method is placed inside
        // quotes and must need no escaping.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"JalleMexShare\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        // Polls for up to 10 s, 5 ms apart, because the reply can arrive after the looper has gone
        // idle.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> answers = messages(id);
            if (!answers.isEmpty()) {
                // The first reply for the id is the answer; later ones, such as listener events,
                // are ignored here.
                return answers.get(0);
            }
            Thread.sleep(5);
        }
        fail("no answer to " + method);
        // fail always throws, so this return is never reached.
        return null;
    }

    /** The messages that reached the page for one callback id, such as a listener's events. */
    List<JSONObject> messages(String id) throws Exception {
        // Pumps first so replies still queued on the looper are included.
        pump();
        List<JSONObject> found = new ArrayList<>();
        // Scans every script recorded so far in the test, so a listener's earlier events are
        // returned too.
        for (String script : scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                // Cuts the prefix and the final character, so window.Capacitor.fromNative({...})
                // leaves {...}.
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // getString throws JSONException if a reply has no callbackId.
                if (id.equals(message.getString("callbackId"))) {
                    found.add(message);
                }
            }
        }
        return found;
    }
}
