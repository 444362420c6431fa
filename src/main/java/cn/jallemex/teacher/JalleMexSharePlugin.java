/*
 * Exposes a Capacitor plugin that lets the web layer list pending shared files held by
 * ShareFileStore and upload one of them as a raw octet-stream POST to a courseware endpoint. The
 * last loaded instance is kept in a static field, so the static notifyShareReceived can emit
 * "shareReceived" events carrying the pending count. uploadShare checks the id and cleans the
 * context headers on the calling thread, then hands the work to a thread pool. upload reads the
 * origin from the WebView via the UI thread and requires an sid cookie for that origin. It then
 * streams the file while emitting throttled "uploadProgress" events, and on a 2xx removes the
 * share and resolves with the server response.
 */
package cn.jallemex.teacher;

import android.net.Uri;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

@CapacitorPlugin(name = "JalleMexShare")
public class JalleMexSharePlugin extends Plugin {
  private static final String DEFAULT_ORIGIN = "https://teach-portal.example";
  private static final String COURSEWARE_PATH = "/api/jallemex/v1/courseware/uploads";
  /**
   * Written in load and read from worker threads by notifyShareReceived; volatile so those threads
   * see the latest reference. Only the most recently loaded instance is held.
   */
  private static volatile JalleMexSharePlugin current;
  /**
   * A cached pool gives each concurrent upload its own thread, so one slow upload does not queue
   * behind another.
   */
  private static final ExecutorService UPLOAD_EXECUTOR = Executors.newCachedThreadPool();

  @Override
  public void load() {
    super.load();
    current = this;
  }

  /**
   * Does nothing until load has run. Dispatch is posted to the UI thread, so this can be called
   * from the upload worker, and the pending count is read when the posted task runs.
   */
  public static void notifyShareReceived() {
    JalleMexSharePlugin plugin = current;
    if (plugin == null) return;
    plugin.getActivity().runOnUiThread(() -> {
      JSObject data = new JSObject();
      data.put("pending", ShareFileStore.get(plugin.getContext()).list().size());
      plugin.notifyListeners("shareReceived", data);
    });
  }

  @PluginMethod
  public void getPendingShares(PluginCall call) {
    JSArray items = new JSArray();
    for (ShareFileStore.PendingShare share : ShareFileStore.get(getContext()).list()) {
      items.put(share.toData().toJson());
    }
    JSObject result = new JSObject();
    result.put("items", items);
    result.put("accountContextSupported", true);
    call.resolve(result);
  }

  @PluginMethod
  public void uploadShare(PluginCall call) {
    String id = call.getString("id", "").trim();
    if (id.isEmpty()) {
      call.reject("共享文件标识无效", "SHARE_INPUT_INVALID");
      return;
    }
    // safeHeader turns a bad value into an empty string, so it is treated as absent rather than
    // rejected.
    String accountContextId = safeHeader(call.getString("accountId", ""));
    String workspaceContextId = safeHeader(call.getString("workspaceId", ""));
    // Account and workspace scopes are exclusive, so at most one of the two context headers is
    // ever sent.
    if (!accountContextId.isEmpty() && !workspaceContextId.isEmpty()) {
      call.reject("账号请求不能同时携带旧工作区范围", "MIXED_ACCOUNT_CONTEXT");
      return;
    }
    String roleContextId = safeHeader(call.getString("roleContextId", ""));
    // The call stays pending until upload resolves or rejects it from the worker thread.
    UPLOAD_EXECUTOR.execute(() -> upload(call, id, accountContextId, workspaceContextId, roleContextId));
  }

  private void upload(PluginCall call, String id, String accountContextId,
      String workspaceContextId, String roleContextId) {
    ShareFileStore store = ShareFileStore.get(getContext());
    // The lookup happens on the worker, so a share removed after listing is reported as
    // SHARE_NOT_FOUND.
    ShareFileStore.PendingShare share = store.get(id);
    if (share == null) {
      call.reject("共享文件已过期或不存在", "SHARE_NOT_FOUND");
      return;
    }
    String origin = resolveOrigin();
    String cookie = CookieManager.getInstance().getCookie(origin);
    // A session cookie ("sid") is required to authenticate the upload.
    if (cookie == null || !cookie.matches("(?s).*(^|;\\s*)sid=[^;]+.*")) {
      call.reject("请先登录后再上传课件", "AUTH_REQUIRED");
      return;
    }
    HttpURLConnection connection = null;
    try {
      URL url = new URL(origin + COURSEWARE_PATH);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(120000);
      // Fixed-length mode sends share.size as Content-Length and streams without buffering the
      // whole body. If the file's byte count differs from share.size, the output stream throws and
      // the call ends as UPLOAD_NETWORK.
      connection.setFixedLengthStreamingMode(share.size);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("Origin", origin);
      connection.setRequestProperty("Cookie", cookie);
      // URL-encoding keeps non-ASCII characters of the name out of the raw header value.
      connection.setRequestProperty("X-File-Name", URLEncoder.encode(share.name, StandardCharsets.UTF_8.name()));
      connection.setRequestProperty("X-File-Size", String.valueOf(share.size));
      connection.setRequestProperty("X-File-Mime", share.mimeType);
      // The key is derived from the share id, so retrying the same share sends the same key; for
      // example, id "abc" gives "jallemex-android-share-abc".
      String requestId = "jallemex-android-share-" + share.id;
      connection.setRequestProperty("Idempotency-Key", requestId);
      connection.setRequestProperty("X-Request-Id", requestId);
      connection.setRequestProperty("X-Source", "WEB");
      if (!accountContextId.isEmpty()) {
        connection.setRequestProperty("X-JalleMex-Account-Context", accountContextId);
      } else if (!workspaceContextId.isEmpty()) {
        connection.setRequestProperty("X-JalleMex-Workspace-Context", workspaceContextId);
      }
      if (!roleContextId.isEmpty()) {
        connection.setRequestProperty("X-JalleMex-Role-Context", roleContextId);
      }

      long written = 0;
      // Starting at 0 means the first chunk always emits an event, since now minus 0 is at least
      // 120.
      long lastEventTime = 0;
      byte[] buffer = new byte[65536];
      try (InputStream input = new FileInputStream(share.file);
          OutputStream output = connection.getOutputStream()) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          written += read;
          long now = System.currentTimeMillis();
          // Throttle progress events, but always report the final chunk.
          if (now - lastEventTime >= 120 || written == share.size) {
            notifyProgress(share, written);
            lastEventTime = now;
          }
        }
      }
      int status = connection.getResponseCode();
      // For 4xx and 5xx responses the body is on the error stream. readBody accepts a null stream
      // and returns an empty string.
      String body = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        // For example, 401 gives AUTH_REQUIRED, 403 gives COURSEWARE_FORBIDDEN, and 500 or any 3xx
        // gives UPLOAD_FAILED.
        String code = status == 401 ? "AUTH_REQUIRED" : status == 403 ? "COURSEWARE_FORBIDDEN" : "UPLOAD_FAILED";
        call.reject(messageFromBody(body, "课件上传失败，请稍后重试"), code);
        return;
      }

      // The share is removed only after a 2xx, so a failed upload leaves it in the store to be
      // retried.
      store.remove(share.id);
      JSObject result = new JSObject();
      result.put("id", share.id);
      result.put("name", share.name);
      result.put("statusCode", status);
      result.put("response", body);
      call.resolve(result);
      notifyProgress(share, share.size);
      notifyShareReceived();
    } catch (Exception error) {
      // Any exception, including streaming IO errors and timeouts, becomes UPLOAD_NETWORK; a null
      // message falls back to the generic text.
      call.reject(error.getMessage() == null ? "课件上传失败，请检查网络后重试" : error.getMessage(), "UPLOAD_NETWORK");
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void notifyProgress(ShareFileStore.PendingShare share, long uploadedBytes) {
    JSObject progress = new JSObject();
    progress.put("id", share.id);
    progress.put("name", share.name);
    progress.put("uploadedBytes", uploadedBytes);
    progress.put("totalBytes", share.size);
    // Float math, capped at 100: 3 of 7 bytes gives round(42.857) = 43. A zero-size share reports
    // 0 instead of dividing by zero.
    progress.put("percent", share.size > 0
        ? Math.min(100, Math.round(uploadedBytes * 100f / share.size))
        : 0);
    notifyListeners("uploadProgress", progress);
  }

  private String resolveOrigin() {
    try {
      // The WebView may only be read on the UI thread, and uploads call this from a worker thread.
      FutureTask<String> read = new FutureTask<>(() ->
          getBridge() == null || getBridge().getWebView() == null ? "" : getBridge().getWebView().getUrl());
      getActivity().runOnUiThread(read);
      // Blocks the worker until the UI thread has run the task. A missing bridge or WebView yields
      // an empty URL with no scheme, which falls through to the default.
      String url = read.get();
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      String authority = uri.getEncodedAuthority();
      if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
          && authority != null && !authority.isEmpty()) {
        String host = uri.getHost();
        if (host != null && (host.equalsIgnoreCase("teach-portal.example")
            || host.equalsIgnoreCase("app.teach-portal.example")
            || host.equalsIgnoreCase("10.0.2.2")
            || host.equalsIgnoreCase("localhost"))) {
          int port = uri.getPort();
          return scheme + "://" + host + (port > 0 ? ":" + port : "");
        }
      }
    } catch (Exception ignored) {}
    return DEFAULT_ORIGIN;
  }

  /**
   * Lines are joined without their newlines. Once 65536 characters are collected, later lines are
   * still read but dropped, so one long line can exceed that size.
   */
  private static String readBody(InputStream input) throws IOException {
    if (input == null) return "";
    StringBuilder body = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (body.length() < 65536) body.append(line);
      }
    }
    return body.toString();
  }

  /**
   * Expects a body shaped like {"error":{"message":...}}. A missing error object, an empty message
   * or non-JSON text all return the fallback.
   */
  private static String messageFromBody(String body, String fallback) {
    if (body == null || body.isEmpty()) return fallback;
    try {
      JSONObject json = new JSONObject(body);
      JSONObject error = json.optJSONObject("error");
      String message = error == null ? "" : error.optString("message", "");
      return message.isEmpty() ? fallback : message;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Null becomes empty. A trimmed value longer than 100 characters, or one containing CR or LF,
   * also becomes empty, so it cannot inject extra header lines.
   */
  private static String safeHeader(String value) {
    String normalized = value == null ? "" : value.trim();
    return normalized.length() > 100 || normalized.contains("\r") || normalized.contains("\n")
        ? "" : normalized;
  }
}
