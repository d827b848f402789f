/*
 * Checks that both ways into the offline backup page load the bundled HTML asset with
 * loadDataWithBaseURL. The base URL is the default site when no route is saved and the saved route
 * URL when one is. Each test uses a different entry point, then assertBackupPageLoaded reads the
 * WebView shadow's last data load.
 */
package com.zalbebex.chat;

import static com.zalbebex.chat.TestApp.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class BackupPageTest {
    private MainActivity activity;

    private void assertBackupPageLoaded(String baseUrl) throws Exception {
        // Drains posted work so the click's load has reached the WebView before its shadow is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(baseUrl, load.baseUrl);
        assertEquals("text/html", load.mimeType);
        // The expected page is read from the source tree relative to the working directory, so the
        // test needs the module root as that directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/offline_backup.html")),
                StandardCharsets.UTF_8), load.data);
    }

    @Test
    public void connectDialogBackupUsesDefaultBaseUrl() throws Exception {
        // 线路获取失败（测试的默认设置指向不监听的端口）：“无法连接服务器”对话框
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nextDialog(null).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertBackupPageLoaded("https://chat.example");
    }

    @Test
    public void statusBarMenuBackupUsesSavedRouteUrl() throws Exception {
        // Written before launch so the saved route is in place by the time the menu is used.
        RuntimeEnvironment.getApplication().getSharedPreferences("RoutePrefs", Context.MODE_PRIVATE)
                .edit().putString("selected_route_url", "https://saved.example/").commit();
        activity = TestApp.launchPastRouteDialog().get();
        activity.findViewById(R.id.status_bar).performLongClick();
        // Item 1 of the long-press menu opens the backup page, while item 0 reselects the route.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertBackupPageLoaded("https://saved.example/");
    }
}
