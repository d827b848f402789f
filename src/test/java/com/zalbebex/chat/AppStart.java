/*
 * Launches the activity under Robolectric and prints the first result of the route lookup: the URL
 * the WebView loaded, a plain dialog's title and message, or the selector's routes.
 * TestApp.waitFor pumps the main looper while the lookup runs on its background thread.
 */
package com.zalbebex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 启动应用（README 的启动命令，不在测试集中）：在 Robolectric 里启动 MainActivity，
 * 等线路结果出来后打印用户看到的内容。线路 API 由 -Dzalbebex.route_api_url 指定。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The wait ends on whichever of the two appears first.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(webView).getLastLoadedUrl() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("已加载: " + shadowOf(webView).getLastLoadedUrl());
            return;
        }
        System.out.println("对话框: " + shadowOf(dialog).getTitle());
        // With no custom view there is no route list, so the dialog's message is printed instead.
        if (shadowOf(dialog).getView() == null) {
            System.out.println(shadowOf(dialog).getMessage());
            return;
        }
        // TestApp.routeGroup reaches the radio buttons inside the selector's view.
        ViewGroup group = TestApp.routeGroup(dialog);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // Newlines in a button's label become " - " so each route prints on one line, with a
            // marker added when the button is disabled.
            System.out.println((button.isChecked() ? "(●) " : "( ) ") + button.getText().toString().replace("\n", " - ")
                    + (button.isEnabled() ? "" : " [不可选]"));
        }
    }
}
