/*
 * Covers the activity's page-side behaviour apart from routes and exports. This includes load
 * errors, file import, link handling, back navigation, dark-mode syncing of the bars, keyboard
 * layout, permission results, bridge error reports and clean-up on destroy. Each test starts from
 * an activity past the route dialog. It calls the WebView client callbacks directly through the
 * shadow in place of a real page, and timed work is advanced with the main looper's fake clock.
 */
package com.zalbebex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** 页面的其他作业：加载失败、文件导入、外部链接、返回、深色模式、系统栏和键盘、权限、错误、销毁 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Order matters because assertArrayEquals compares the requested permissions in this order.
     */
    private static final String[] MEDIA = {
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO
    };
    /**
     * Kept so the destroy test can drive the lifecycle to the end.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        controller = TestApp.launchPastRouteDialog();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int color(View view) {
        // Assumes each bar's background is a ColorDrawable; any other drawable type fails the
        // cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void firstLoadErrorShowsDialogLaterOnesToast() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("⚠️ 网站无法访问", TestApp.title(dialog));

        // Retry reloads the WebView, and the reload count is read once posted work has run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 重试
        idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A failure after retry still gets a fresh dialog, so retrying leaves the first-load state
        // in place.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x/");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 稍后
        idle();
        assertFalse(again.isShowing());

        // After choosing later, failures only show a toast with the description, and no new dialog
        // appears.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_TIMED_OUT", "https://x/");
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("页面加载出错: net::ERR_TIMED_OUT", ShadowToast.getTextOfLatestToast());
    }

    /** 页面里的 <input type=file> */
    private List<Uri[]> chooseFiles(int mode) {
        List<Uri[]> results = new ArrayList<>();
        // Each chooser call gets its own list, so the test sees exactly how often, and with what,
        // the callback was answered.
        ValueCallback<Uri[]> callback = results::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {""}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // A result of true means the activity has taken the callback and has to answer it.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        return results;
    }

    @Test
    public void fileImportAsksPermissionsThenPicksFiles() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // Saved so a request made by the chooser can be told apart from the one made at launch.
        ShadowActivity.PermissionsRequest atLaunch = shadowActivity.getLastRequestedPermission();
        // Drains the activities started for result during launch, so the next one read is the file
        // picker.
        while (shadowActivity.getNextStartedActivityForResult() != null) {
            // 启动时的权限请求
        }
        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // Without media permissions, the chooser requests them and opens no picker.
        assertNotSame(atLaunch, shadowActivity.getLastRequestedPermission());
        assertArrayEquals(MEDIA, shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertNull(shadowActivity.getNextStartedActivityForResult()); // 没有打开文件选择器

        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
        List<Uri[]> single = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick comes back through the result's data URI.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://f/1")}, single.get(0));

        List<Uri[]> several = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Multiple picks come back as ClipData items and are delivered in item order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://f/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://f/2")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {Uri.parse("content://f/1"), Uri.parse("content://f/2")}, several.get(0));

        List<Uri[]> cancelled = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling still answers the callback exactly once, with null.
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /** 用户在页面里点击的链接（主框架） */
    private static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture, as a tapped link would be.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void externalLinksOpenInViewIntent() throws Exception {
        TestApp.bridge(activity, "openExternalLink", "https://ext.example/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://ext.example/a"), view.getData());

        // target=_blank 新窗口：取到链接后同样交给外部
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://ext.example/b\"");
        assertEquals(Uri.parse("https://ext.example/b"), shadowOf(activity).getNextStartedActivity().getData());

        // 页面内的链接：当前线路的站点留在 WebView 内，其他站点交给外部
        activity.getSharedPreferences("RoutePrefs", 0).edit().putString("selected_route_url", "https://chat.example/").commit();
        // false keeps the load in the WebView, while true means the activity handled it by opening
        // a view intent.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("https://chat.example/room")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("https://ext.example/d")));
        assertEquals(Uri.parse("https://ext.example/d"), shadowOf(activity).getNextStartedActivity().getData());

        // 没有能打开链接的应用
        shadowOf(activity.getApplication()).checkActivities(true);
        TestApp.bridge(activity, "openExternalLink", "https://ext.example/c");
        assertEquals("无法打开链接: https://ext.example/c", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        // The shadow's canGoBack value decides which branch the back callback takes.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkModeFollowsThePage() {
        View statusBar = activity.findViewById(R.id.status_bar);
        View navigationBar = activity.findViewById(R.id.navigation_bar_placeholder);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://chat.example/");
        // The first theme check runs within 500 ms of the page finishing, and its script result
        // arrives through the evaluate callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // "true" means dark: both bars turn #1f2937, and the light status bar flag is cleared so
        // the icons draw light.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(Color.parseColor("#1f2937"), color(statusBar));
        assertEquals(Color.parseColor("#1f2937"), color(navigationBar));
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 每秒再检查一次
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // "false" switches both bars to white and sets the flag for dark icons.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(Color.WHITE, color(statusBar));
        assertEquals(Color.WHITE, color(navigationBar));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void systemBarsAndKeyboardAdjustTheLayout() {
        int statusBarHeight = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBarHeight > 0);
        assertEquals(statusBarHeight, activity.findViewById(R.id.status_bar).getLayoutParams().height);

        View content = activity.findViewById(android.R.id.content);
        View navigationBar = activity.findViewById(R.id.navigation_bar_placeholder);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int fullHeight = ShadowDisplay.getDefaultDisplay().getHeight();
        // A first layout pass runs at full height, before the display shrinks.
        content.getViewTreeObserver().dispatchOnGlobalLayout();

        display.setHeight(fullHeight - 600); // 键盘弹出
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // The 600 px taken by the keyboard becomes the WebView's bottom margin, and the navigation
        // placeholder is hidden.
        assertEquals(600, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        assertEquals(View.GONE, navigationBar.getVisibility());

        display.setHeight(fullHeight); // 键盘收起
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // Back at full height, the margin returns to 0 and the placeholder shows again.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        assertEquals(View.VISIBLE, navigationBar.getVisibility());
    }

    @Test
    public void permissionDeniedErrorsAndDestroy() throws Exception {
        // One denial among the three media permissions is enough for the permission toast.
        activity.onRequestPermissionsResult(1002, MEDIA, new int[] {
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED
        });
        assertEquals("需要文件访问权限", ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so the count below covers only the showError calls.
        ShadowToast.reset();
        TestApp.bridge(activity, "showError", "网络连接失败");
        TestApp.bridge(activity, "showError", "下载已取消");
        // These two messages are not shown to the user.
        assertEquals(0, ShadowToast.shownToastCount());
        TestApp.bridge(activity, "showError", "文件读取失败");
        // Other messages are reported as a generic download-failure toast rather than as given.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

        // Starting a 5 MiB transfer creates the temp file at once, before any chunk arrives.
        TestApp.bridge(activity, "startLargeFileTransfer", "big.dat", 5L * 1024 * 1024);
        File temp = new File(activity.getCacheDir(), "temp_big.dat");
        assertTrue(temp.exists());
        // Destroying the activity deletes any staged transfer file.
        controller.pause().stop().destroy();
        assertFalse(temp.exists());
    }
}
