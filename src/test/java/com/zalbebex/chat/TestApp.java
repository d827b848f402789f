/*
 * Shared steps for the Robolectric tests: launching past the route dialog, waiting on results a
 * background thread posts to the main looper, finding the route radio group in the selector, and
 * invoking the JavaScript bridge by reflection as page script would. waitFor underpins nextDialog
 * and launchPastRouteDialog, and every helper reads state through Robolectric shadows.
 */
package com.zalbebex.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** 测试共用的步骤：启动应用、等待后台线程的结果、像页面那样调用 Android 桥 */
final class TestApp {
    private TestApp() {
    }

    /** 等到一个新的对话框出现（不同于 previous） */
    static AlertDialog nextDialog(AlertDialog previous) {
        // Compares by identity, so a new dialog with the same title still counts as new.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** 线路选择对话框里的线路列表（ScrollView → LinearLayout → RadioGroup） */
    static RadioGroup routeGroup(AlertDialog selector) {
        ViewGroup content = (ViewGroup) ((ViewGroup) shadowOf(selector).getView()).getChildAt(0);
        // Depends on the selector placing the RadioGroup second in its inner layout.
        return (RadioGroup) content.getChildAt(1);
    }

    /** 启动应用并等到线路结果（测试的默认设置下是“无法连接服务器”对话框），关掉这个对话框 */
    static ActivityController<MainActivity> launchPastRouteDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        nextDialog(null).dismiss();
        return controller;
    }

    /** 线路在后台线程获取后投递到主线程：反复处理主线程消息，直到条件成立（最多 10 秒） */
    static void waitFor(BooleanSupplier condition) {
        // Uses a wall-clock deadline because the fetch runs on a real thread that the paused
        // looper does not control.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("等待超时");
            }
            try {
                // Sleeping gives the background thread time to post its result before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 像页面那样调用桥的方法，再处理主线程消息 */
    static void bridge(MainActivity activity, String name, Object... args) throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // Matches by name only and invokes every public method with that name. Reflection unboxes
        // the arguments, so their count and types must fit the parameters.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Runs whatever the bridge method posted to the main thread, such as dialog or toast
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
