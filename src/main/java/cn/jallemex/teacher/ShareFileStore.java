/*
 * Copies files shared through SEND or SEND_MULTIPLE intents into a private cache folder and keeps
 * a JSON queue of their metadata in SharedPreferences. One process-wide instance holds a
 * single-thread executor that copies each URI to a temporary file, renames it to "<id>.bin", and
 * then appends a record. The caller's completion runs after the copy. The list, get and remove
 * methods and the append step all read and rewrite the queue under the instance lock. The queue is
 * rebuilt from the stored JSON on each read, and entries whose .bin file is gone are dropped.
 * cleanupStale drops records and loose files older than 24 hours.
 */
package cn.jallemex.teacher;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copies shared files into an app-private cache queue. */
public final class ShareFileStore {
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; this limit applies both to the size the provider
     * reports and to the bytes actually copied.
     */
    public static final long MAX_FILE_BYTES = 200L * 1024L * 1024L;
    private static final String PREFS = "jallemex_share_queue";
    private static final String ITEMS_KEY = "items";
    /**
     * Checked before and after each copy; a share of 25 files into an empty queue keeps the first
     * 20 that succeed and skips the rest.
     */
    private static final int MAX_PENDING_ITEMS = 20;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, compared against record createdAt and file
     * lastModified.
     */
    private static final long STALE_AFTER_MS = 24L * 60L * 60L * 1000L;

    /**
     * volatile so the unsynchronized first check in get sees a fully constructed instance.
     */
    private static volatile ShareFileStore instance;
    private final Context context;
    private final File root;
    private final SharedPreferences preferences;
    /**
     * A single thread means ingests from separate intents run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService ingestExecutor = Executors.newSingleThreadExecutor();

    private ShareFileStore(Context context) {
        // The application context is kept so the singleton does not hold on to the Activity that
        // created it.
        this.context = context.getApplicationContext();
        root = new File(this.context.getCacheDir(), "jallemex-share-inbox");
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    /**
     * Double-checked locking: only the first call's context is used, and later arguments are
     * ignored.
     */
    public static ShareFileStore get(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (ShareFileStore.class) {
            if (instance == null) {
                instance = new ShareFileStore(context);
            }
            return instance;
        }
    }

    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Takes the cutoff before locking, so every record or file is judged against the same moment.
     */
    public void cleanupStale() {
        long cutoff = System.currentTimeMillis() - STALE_AFTER_MS;
        synchronized (this) {
            List<PendingShare> records = listLocked();
            boolean changed = false;
            for (PendingShare record : records) {
                // Deletes expired record files; the queue is rewritten only when something was
                // removed, which avoids a preferences write on every launch.
                if (record.createdAt < cutoff || !record.file.isFile()) {
                    deleteQuietly(record.file);
                    changed = true;
                }
            }
            if (changed) {
                saveLocked(filterFresh(records, cutoff));
            }
            // Second pass over the folder itself removes old files with no record, such as .part
            // leftovers from an interrupted copy; listFiles returns null if the folder cannot be
            // read.
            File[] files = root.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.lastModified() < cutoff) {
                    deleteQuietly(file);
                }
            }
        }
    }

    /**
     * URIs are extracted on the caller's thread while the intent is at hand. Nothing is queued,
     * and completion is not called, for non-share intents or intents without streams.
     */
    public void ingestIntentAsync(Intent source, Completion completion) {
        if (!isShareIntent(source)) {
            return;
        }
        List<Uri> uris = extractUris(source);
        if (uris.isEmpty()) {
            return;
        }
        ingestExecutor.execute(() -> {
            for (Uri uri : uris) {
                try {
                    // Each URI fails on its own, so one bad item in a multi-file share does not
                    // stop the others from being copied.
                    ingestUri(source, uri);
                } catch (Exception error) {
                    // Skip invalid URIs and keep any valid files from this share.
                    Log.w("JalleMexShare", "share copy skipped", error);
                }
            }
            // Completion runs on the executor thread even when every URI failed.
            if (completion != null) {
                completion.run();
            }
        });
    }

    public synchronized List<PendingShare> list() {
        return listLocked();
    }

    /**
     * Linear scan of a freshly parsed queue; a null or blank id returns null without reading
     * preferences.
     */
    public synchronized PendingShare get(String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        for (PendingShare record : listLocked()) {
            if (record.id.equals(id)) {
                return record;
            }
        }
        return null;
    }

    /**
     * An unknown id leaves the queue unchanged but still rewrites it; only the matching .bin file
     * is deleted.
     */
    public synchronized void remove(String id) {
        if (id == null) {
            return;
        }
        List<PendingShare> retained = new ArrayList<>();
        for (PendingShare record : listLocked()) {
            if (record.id.equals(id)) {
                deleteQuietly(record.file);
            } else {
                retained.add(record);
            }
        }
        saveLocked(retained);
    }

    private void ingestUri(Intent source, Uri uri) throws IOException {
        synchronized (this) {
            // Quick rejection before any copying. The lock is released during the copy, so the
            // count is checked again before the record is appended.
            if (listLocked().size() >= MAX_PENDING_ITEMS) {
                throw new IOException("share queue is full");
            }
        }
        ContentResolver resolver = context.getContentResolver();
        // A file:// share may not point into this app's own data folder.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // Canonical paths resolve symlinks and "..". Example: with dataDir /data/user/0/pkg,
            // /data/user/0/pkg/x is rejected, while /data/user/0/pkg2/x passes because of the
            // separator check.
            String data = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            if (path.equals(data) || path.startsWith(data + File.separator)) {
                throw new IOException("shared file is private to this app");
            }
        }
        String name = displayName(resolver, uri);
        // The provider's type wins; the intent's declared type is only a fallback, and either one
        // is then passed through safeMime.
        String mime = resolver.getType(uri);
        if (mime == null || mime.trim().isEmpty()) {
            mime = source.getType();
        }
        mime = safeMime(mime);
        // -1 means unknown, which skips both the early size rejection and the later size
        // comparison.
        long expected = reportedSize(resolver, uri);
        if (expected > MAX_FILE_BYTES) {
            throw new IOException("shared file is too large");
        }

        String id = UUID.randomUUID().toString();
        // Bytes go to a .part file first. listLocked only recognizes .bin files, so a half-written
        // copy never appears in the queue.
        File part = new File(root, id + ".part");
        File blob = new File(root, id + ".bin");
        long total = 0;
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(part, false)) {
            if (input == null) {
                throw new IOException("shared file cannot be opened");
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Counting during the copy enforces the limit even when the provider reports no
                // size or a wrong one; the copy stops as soon as the limit is passed.
                if (total > MAX_FILE_BYTES) {
                    throw new IOException("shared file is too large");
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception error) {
            deleteQuietly(part);
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException(error);
        }
        // Empty files are rejected. So is a stream that differs from the reported size: a reported
        // 1000 with 900 bytes copied fails, while a reported 0 or -1 is ignored.
        if (total < 1 || (expected > 0 && total != expected)) {
            deleteQuietly(part);
            throw new IOException("shared file size is invalid");
        }
        if (!part.renameTo(blob)) {
            deleteQuietly(part);
            throw new IOException("shared file could not be committed");
        }
        // createdAt is taken after the copy, so cleanupStale measures age from when the file was
        // stored.
        PendingShare record = new PendingShare(id, name, mime, total, System.currentTimeMillis(), blob);
        synchronized (this) {
            List<PendingShare> records = listLocked();
            // The queue may have changed while the lock was released; the committed .bin file is
            // deleted if there is no longer room.
            if (records.size() >= MAX_PENDING_ITEMS) {
                deleteQuietly(blob);
                throw new IOException("share queue is full");
            }
            records.add(record);
            saveLocked(records);
        }
    }

    /**
     * Sources are tried in order: ClipData items, then the EXTRA_STREAM list for SEND_MULTIPLE,
     * then a single EXTRA_STREAM. A later source is used only when the earlier ones produced
     * nothing.
     */
    private List<Uri> extractUris(Intent source) {
        List<Uri> result = new ArrayList<>();
        ClipData clip = source.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null) {
                    result.add(uri);
                }
            }
        }
        if (result.isEmpty() && Intent.ACTION_SEND_MULTIPLE.equals(source.getAction())) {
            try {
                List<Uri> extra = source.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (extra != null) {
                    result.addAll(extra);
                }
            } catch (Exception ignored) {
                // A malformed extra is treated like no file rather than crashing.
            }
        }
        if (result.isEmpty()) {
            try {
                Uri uri = source.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    result.add(uri);
                }
            } catch (Exception ignored) {
                // A malformed extra is treated like no file rather than crashing.
            }
        }
        // Drop duplicate URIs while keeping their order.
        Set<String> seen = new HashSet<>();
        List<Uri> unique = new ArrayList<>();
        for (Uri uri : result) {
            if (seen.add(uri.toString())) {
                unique.add(uri);
            }
        }
        return unique;
    }

    /**
     * Callers must hold the instance lock. The default "[]" makes a missing key an empty queue.
     * Entries without an id or without their .bin file are skipped.
     */
    private List<PendingShare> listLocked() {
        String value = preferences.getString(ITEMS_KEY, "[]");
        List<PendingShare> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String id = item.optString("id", "");
                File file = new File(root, id + ".bin");
                if (id.isEmpty() || !file.isFile()) {
                    continue;
                }
                // Stored values are sanitized again on read, and a missing size or createdAt falls
                // back to the file's length or modification time.
                records.add(new PendingShare(
                    id,
                    safeName(item.optString("name", "共享文件")),
                    safeMime(item.optString("mimeType", "application/octet-stream")),
                    item.optLong("size", file.length()),
                    item.optLong("createdAt", file.lastModified()),
                    file
                ));
            }
        } catch (Exception error) {
            // On a parse error, records read before the bad entry are still returned.
            Log.w("JalleMexShare", "share queue was corrupt", error);
        }
        return records;
    }

    /**
     * Replaces the whole stored array. The file path is not stored, because listLocked rebuilds it
     * from the id. apply() updates memory at once and writes to disk in the background.
     */
    private void saveLocked(List<PendingShare> records) {
        JSONArray array = new JSONArray();
        for (PendingShare record : records) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", record.id);
                item.put("name", record.name);
                item.put("mimeType", record.mimeType);
                item.put("size", record.size);
                item.put("createdAt", record.createdAt);
            } catch (Exception ignored) {
                // String and long inserts cannot fail for JSONObject.
            }
            array.put(item);
        }
        preferences.edit().putString(ITEMS_KEY, array.toString()).apply();
    }

    /**
     * Keeps the records that cleanupStale did not delete, using the inverse of its delete
     * condition.
     */
    private List<PendingShare> filterFresh(List<PendingShare> input, long cutoff) {
        List<PendingShare> output = new ArrayList<>();
        for (PendingShare record : input) {
            if (record.createdAt >= cutoff && record.file.isFile()) {
                output.add(record);
            }
        }
        return output;
    }

    /**
     * Returns the provider's OpenableColumns.SIZE, or -1 if there is no row or the query throws.
     */
    private static long reportedSize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
            // Size is advisory; the byte count taken while copying is authoritative.
        }
        return -1;
    }

    /**
     * Falls back to the URI's last path segment when the provider gives no usable display name,
     * and then sanitizes the result.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = "";
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
            // Fall back to the URI's last path segment below.
        }
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        return safeName(name);
    }

    /**
     * Replaces CR, LF, slash and backslash with spaces and then trims, so "a/b\n.txt" becomes "a b
     * .txt". Null or blank input gets the default name, and the result is cut to 191 characters.
     */
    private static String safeName(String value) {
        String result = value == null ? "共享文件" : value.replaceAll("[\\r\\n\\\\/]", " ").trim();
        if (result.isEmpty()) {
            result = "共享文件";
        }
        if (result.length() > 191) {
            return result.substring(0, 191);
        }
        return result;
    }

    /**
     * Empty values, values over 150 characters and values containing CR or LF all become
     * application/octet-stream; anything else is kept as given, trimmed.
     */
    private static String safeMime(String value) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty() || result.length() > 150 || result.contains("\r") || result.contains("\n")) {
            return "application/octet-stream";
        }
        return result;
    }

    /**
     * If the delete fails, the file is marked for deletion when the JVM exits.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    public interface Completion {
        void run();
    }

    /**
     * Immutable queue entry; file is the committed "<id>.bin" inside the share folder.
     */
    public static final class PendingShare {
        public final String id;
        public final String name;
        public final String mimeType;
        public final long size;
        public final long createdAt;
        public final File file;

        PendingShare(String id, String name, String mimeType, long size, long createdAt, File file) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
            this.createdAt = createdAt;
            this.file = file;
        }

        /**
         * The copy omits file, so the data handed on carries metadata but no filesystem path.
         */
        JSObjectData toData() {
            return new JSObjectData(id, name, mimeType, size, createdAt);
        }
    }

    public static final class JSObjectData {
        final String id;
        final String name;
        final String mimeType;
        final long size;
        final long createdAt;

        JSObjectData(String id, String name, String mimeType, long size, long createdAt) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
            this.createdAt = createdAt;
        }

        /**
         * Produces the same five keys that saveLocked stores.
         */
        JSONObject toJson() {
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("name", name);
                item.put("mimeType", mimeType);
                item.put("size", size);
                item.put("createdAt", createdAt);
            } catch (Exception ignored) {
                // JSONObject keys are independent constants and cannot cause this to fail.
            }
            return item;
        }
    }
}
