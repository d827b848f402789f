/*
 * Checks what a plain launch sets up: the status bar, progress bar and navigation placeholder
 * views, JavaScript in the WebView, the user agent suffix, and the bridge object named Android
 * that TestApp.bridge calls into.
 */
package com.zalbebex.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsLayoutAndConfiguresWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.status_bar));
        assertNotNull(activity.findViewById(R.id.progress_bar));
        assertNotNull(activity.findViewById(R.id.navigation_bar_placeholder));
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The leading space shows the suffix is appended to the default agent rather than
        // replacing it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ZalbeBexChat/1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
    }
}
