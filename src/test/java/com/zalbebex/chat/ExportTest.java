/*
 * Drives the export paths through the Android bridge the way page script would. A small blob is
 * saved in one call. A large file is streamed as base64 chunks into a temp file in the cache
 * directory, then copied out. Plain text is saved as UTF-8, and ordinary URL downloads go to
 * DownloadManager. Each test starts past the route dialog, and the content resolver shadow records
 * inserts into MediaStore Downloads and captures the bytes written to the inserted entry.
 */
package com.zalbebex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** 页面通过 Android 桥导出数据到 Downloads（作业 8–11） */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Slice size used by chunk(). At 2 MiB it is a multiple of 256, which the pattern in bytes()
     * relies on.
     */
    private static final int CHUNK = 2 * 1024 * 1024;
    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;

    @Before
    public void launch() {
        activity = TestApp.launchPastRouteDialog().get();
        webView = activity.findViewById(R.id.webview);
        resolver = shadowOf(activity.getContentResolver());
    }

    private void bridge(String name, Object... args) throws Exception {
        TestApp.bridge(activity, name, args);
    }

    /** 第 id 个插入 Downloads 的条目写到哪里 */
    private ByteArrayOutputStream downloadsEntry(int id) {
        // Fixes the id the next insert receives, so the URI the activity writes to is known ahead
        // and its stream can be captured. Call it before the bridge call that saves.
        resolver.setNextDatabaseIdForInserts(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), out);
        return out;
    }

    private ContentValues insertedValues(int index) {
        // Checks the insert went to the Downloads collection before returning its column values.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(index);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        return insert.getContentValues();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File tempFile(String name) {
        // Large transfers stage here, in the cache directory under a temp_ prefix, so tests can
        // check staging and clean-up by whether the file exists.
        return new File(activity.getCacheDir(), "temp_" + name);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Because 2 MiB is a multiple of 256, i * 31 alone repeats the same bytes in every
            // chunk. Adding i / CHUNK shifts chunk k by k, so offset 0 holds 0, 1 and 2 in chunks
            // 0, 1 and 2, and a chunk stored in the wrong slot changes the result.
            data[i] = (byte) (i * 31 + i / CHUNK);
        }
        return data;
    }

    private static String chunk(byte[] data, int index) {
        // Slice index covers bytes from index * CHUNK up to the next boundary, cut at the array
        // end. With 2 * CHUNK + 1000 bytes, slice 2 is the last 1000 bytes. NO_WRAP keeps the
        // base64 on one line.
        return Base64.encodeToString(Arrays.copyOfRange(data, index * CHUNK, Math.min(data.length, (index + 1) * CHUNK)),
                Base64.NO_WRAP);
    }

    @Test
    public void smallExportSavesIntoDownloadsOnce() throws Exception {
        byte[] data = "{\"messages\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
        bridge("startSmallFileTransfer", "export_data.json", (long) data.length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("文件保存中...", text(dialog, R.id.tv_progress_title));
        assertEquals("export_data.json", text(dialog, R.id.tv_file_name));
        // A small save shows no cancel button, while the large transfer shows one.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel_transfer).getVisibility());

        ByteArrayOutputStream entry = downloadsEntry(1);
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        bridge("saveBlobData", base64, "export_data.json");

        ContentValues values = insertedValues(0);
        // The saved name gets a numeric suffix before the extension, whereas the large export
        // keeps big.dat as given.
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("export_data_\\d+\\.json"));
        assertEquals("application/json", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertArrayEquals(data, entry.toByteArray());

        // The progress dialog closes and the success toast appears only after a delay of at most
        // 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(dialog.isShowing());
        assertEquals("导出成功: export_data.json", ShadowToast.getTextOfLatestToast());

        // 3 秒内同样的数据不再保存，页面为它打开的进度弹窗随之关闭
        bridge("startSmallFileTransfer", "export_data.json", (long) data.length);
        bridge("saveBlobData", base64, "export_data.json");
        assertEquals(1, resolver.getInsertStatements().size());
        // This is the newest dialog, the one the repeated start opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void largeExportAssemblesChunksInOrder() throws Exception {
        // Three chunks: two full ones and a final 1000 bytes.
        byte[] data = bytes(2 * CHUNK + 1000);
        bridge("startLargeFileTransfer", "big.dat", (long) data.length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分块传输中...", text(dialog, R.id.tv_progress_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel_transfer).getVisibility());

        ByteArrayOutputStream entry = downloadsEntry(1);
        // Chunks arrive out of order. Each is placed by its index, and the last argument gives the
        // total count of 3.
        bridge("appendLargeFileChunk", chunk(data, 2), 2, 3);
        bridge("appendLargeFileChunk", chunk(data, 0), 0, 3);
        // Chunk 2's bytes under index 0 would corrupt the output if accepted, so the exact match
        // below shows the first index 0 chunk was kept.
        bridge("appendLargeFileChunk", chunk(data, 2), 0, 3); // 重复的分块被忽略
        bridge("appendLargeFileChunk", chunk(data, 1), 7, 3); // 无效索引被忽略
        bridge("appendLargeFileChunk", chunk(data, 1), 1, 3);
        bridge("finishLargeFileTransfer");

        // A single insert after finish shows nothing reaches Downloads while chunks are still
        // arriving.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals("big.dat", insertedValues(0).getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertArrayEquals(data, entry.toByteArray());
        // The temp file is removed once its contents are copied out.
        assertFalse(tempFile("big.dat").exists());
        assertFalse(dialog.isShowing());
        assertEquals("导出成功: big.dat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void largeExportWithMissingChunkOrCancelLeavesNothing() throws Exception {
        byte[] data = bytes(2 * CHUNK + 1000);
        bridge("startLargeFileTransfer", "big.dat", (long) data.length);
        bridge("appendLargeFileChunk", chunk(data, 0), 0, 3);
        bridge("appendLargeFileChunk", chunk(data, 2), 2, 3);
        // Finishing with chunk 1 missing fails, inserts nothing and deletes the staged file.
        bridge("finishLargeFileTransfer");
        assertEquals("传输失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, resolver.getInsertStatements().size());
        assertFalse(tempFile("big.dat").exists());

        bridge("startLargeFileTransfer", "big.dat", (long) data.length);
        bridge("appendLargeFileChunk", chunk(data, 0), 0, 3);
        // The temp file is already there, so its removal on cancel can be observed.
        assertTrue(tempFile("big.dat").exists());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_cancel_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("传输已取消", ShadowToast.getTextOfLatestToast());
        assertFalse(tempFile("big.dat").exists());
        // A finish after cancel still saves nothing.
        bridge("finishLargeFileTransfer");
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void textExportSavesUtf8IntoDownloads() throws Exception {
        ByteArrayOutputStream entry = downloadsEntry(1);
        bridge("saveTextData", "{\"text\":\"你好\"}", "export_data.json");
        // Text gets the same suffixed name as a blob export.
        assertTrue(insertedValues(0).getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("export_data_\\d+\\.json"));
        assertArrayEquals("{\"text\":\"你好\"}".getBytes(StandardCharsets.UTF_8), entry.toByteArray());
    }

    @Test
    public void ordinaryDownloadGoesToDownloadManager() {
        ShadowDownloadManager manager =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The file name comes from the Content-Disposition header, and the request targets the
        // public Downloads directory.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example/report.pdf", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals("https://files.example/report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString()
                .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));

        // blob: 留给注入的脚本处理
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://chat.example/1", "UA", null,
                "application/json", 100);
        // The count stays 1 because the blob URL makes no DownloadManager request.
        assertEquals(1, manager.getRequestCount());
    }
}
