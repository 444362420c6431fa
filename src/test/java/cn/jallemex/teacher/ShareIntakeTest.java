/*
 * Covers how shared files are taken in, from launch and new intents, through content providers and
 * file uris, with limits on count, validity and age. OtherAppProvider stands in for another app
 * and serves files by their last path segment. It reports a chosen mime type and size, while
 * file() writes the real bytes it opens. Each test launches with a share intent, waits for the
 * copy, then reads the store's list, its files and its preferences.
 */
package cn.jallemex.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShareIntakeTest extends AppTestBase {
    /** Another app's files, as its provider serves them: name, mime type, reported size. */
    public static final class OtherAppProvider extends ContentProvider {
        static final Map<String, Object[]> FILES = new HashMap<>();

        /**
         * The reported size is stored apart from the bytes, so a test can make the two disagree.
         */
        static Uri add(String name, String mime, byte[] bytes, long reportedSize) throws Exception {
            FILES.put(name, new Object[]{mime, reportedSize, file(name, bytes)});
            return Uri.parse("content://other.app.files/" + name);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A name that was never added gives a null entry, and indexing it throws
            // NullPointerException.
            Object[] entry = FILES.get(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(columns);
            // Returns one row with only the first requested column: the reported size when that
            // column is SIZE, otherwise the name.
            cursor.addRow(new Object[]{OpenableColumns.SIZE.equals(columns[0]) ? entry[1] : uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return (String) FILES.get(uri.getLastPathSegment())[0];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Uri file = (Uri) FILES.get(uri.getLastPathSegment())[2];
            // Opens the real file read-only, so the bytes read are whatever file() wrote.
            return ParcelFileDescriptor.open(new File(file.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported; insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Uri provided(String name, String mime, byte[] bytes, long reportedSize) throws Exception {
        Robolectric.setupContentProvider(OtherAppProvider.class, "other.app.files");
        return OtherAppProvider.add(name, mime, bytes, reportedSize);
    }

    @Test
    public void sharedFilesAreQueuedOnceOnColdStartAndInOrderWhenRunning() throws Exception {
        byte[] pdf = "%PDF-".getBytes();
        // The provider reports 5, the real length of %PDF-.
        launch(share(Intent.ACTION_SEND, provided("plan.pdf", "application/pdf", pdf, 5)));
        List<ShareFileStore.PendingShare> pending = store().list();
        assertEquals(1, pending.size());
        assertEquals("plan.pdf", pending.get(0).name);
        assertEquals("application/pdf", pending.get(0).mimeType);
        assertArrayEquals(pdf, Files.readAllBytes(pending.get(0).file.toPath()));

        // newIntent delivers a second share to the running activity; its two files queue after the
        // first, in the order given.
        controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE, file("a.txt", new byte[]{1}), file("b.txt", new byte[]{2, 3})));
        awaitIngest();
        pending = store().list();
        assertEquals(3, pending.size());
        assertEquals("a.txt", pending.get(1).name);
        assertEquals("b.txt", pending.get(2).name);
        // b.txt holds two bytes.
        assertEquals(2, pending.get(2).size);
    }

    @Test
    public void emptyMisreportedAndPrivateFilesAreNotQueued() throws Exception {
        File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "session.txt");
        Files.write(secret.toPath(), new byte[]{9});
        // The private file, the empty one reported as -1, and the one with 2 bytes but a reported
        // size of 3 are all dropped; only good.pdf, whose 3 bytes match its report, is kept.
        launch(share(Intent.ACTION_SEND_MULTIPLE, Uri.fromFile(secret),
            provided("empty.pdf", "application/pdf", new byte[0], -1),
            provided("short.pdf", "application/pdf", new byte[]{1, 2}, 3),
            provided("good.pdf", "application/pdf", new byte[]{1, 2, 3}, 3)));
        List<ShareFileStore.PendingShare> pending = store().list();
        assertEquals(1, pending.size());
        assertEquals("good.pdf", pending.get(0).name);
        // The inbox cache folder holds a single file, so the dropped shares leave no copies
        // behind.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getCacheDir(), "jallemex-share-inbox").list().length);
    }

    @Test
    public void queueStopsAtTwenty() throws Exception {
        // 21 files are shared, but only the first 20, f0 to f19, are queued.
        Uri[] uris = new Uri[21];
        for (int index = 0; index < uris.length; index++) {
            uris[index] = file("f" + index + ".bin", new byte[]{(byte) index});
        }
        launch(share(Intent.ACTION_SEND_MULTIPLE, uris));
        assertEquals(20, store().list().size());
        assertEquals("f19.bin", store().list().get(19).name);
    }

    @Test
    public void clipDataWinsOverExtraStreamAndRepeatsCountOnce() throws Exception {
        Uri clipped = file("clip.txt", new byte[]{7});
        Intent intent = share(Intent.ACTION_SEND, file("extra.txt", new byte[]{8}));
        // newRawUri starts the clip with this uri and addItem adds it again, so the same uri
        // appears twice.
        ClipData clip = ClipData.newRawUri("shared", clipped);
        clip.addItem(new ClipData.Item(clipped));
        intent.setClipData(clip);
        launch(intent);
        List<ShareFileStore.PendingShare> pending = store().list();
        // The repeated clip uri is queued once, and the extra stream's file is not queued at all.
        assertEquals(1, pending.size());
        assertEquals("clip.txt", pending.get(0).name);
        // A file:// share has no provider type, so the intent's type is kept.
        assertEquals("application/octet-stream", pending.get(0).mimeType);
    }

    @Test
    public void sharesOlderThanADayArePurgedAtStart() throws Exception {
        launch(share(Intent.ACTION_SEND, file("old.txt", new byte[]{1})));
        File old = store().list().get(0).file;
        controller.pause().stop().destroy();
        android.content.SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("jallemex_share_queue", Context.MODE_PRIVATE);
        JSONArray items = new JSONArray(preferences.getString("items", "[]"));
        // 25 hours back is 25 × 60 × 60 × 1000 = 90,000,000 ms, past the one-day limit.
        items.getJSONObject(0).put("createdAt", System.currentTimeMillis() - 25L * 60L * 60L * 1000L);
        // commit writes synchronously, so the next launch reads the aged entry.
        preferences.edit().putString("items", items.toString()).commit();

        // This launch purges the aged share and its file and queues new.txt.
        launch(share(Intent.ACTION_SEND, file("new.txt", new byte[]{2})));
        List<ShareFileStore.PendingShare> pending = store().list();
        assertEquals(1, pending.size());
        assertEquals("new.txt", pending.get(0).name);
        assertFalse(old.exists());
    }

    @Test
    public void resumeTellsAListeningPageThePendingCount() throws Exception {
        launch(share(Intent.ACTION_SEND, file("one.txt", new byte[]{1})));
        String listener = post("addListener", "{\"eventName\":\"shareReceived\"}");
        // Plugin calls run in order on one thread: once this answers, the listener is in place.
        call("getPendingShares", "{}");
        // Pausing and resuming is what sends the shareReceived event.
        controller.pause().resume();
        List<org.json.JSONObject> events = messages(listener);
        assertEquals(1, events.size());
        // pending counts the one share still queued.
        assertEquals(1, events.get(0).getJSONObject("data").getInt("pending"));
    }
}
