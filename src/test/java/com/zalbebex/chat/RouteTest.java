/*
 * Runs the activity against a local route API that is started fresh for each test and closed
 * afterwards. The tests check how the fetched list becomes a direct load, a selector or a
 * connect-failure dialog. TestRouteApi.routes takes the default route id followed by the routes,
 * answer sets a raw status and body, and requests counts the calls made. TestApp.waitFor and
 * nextDialog wait out the background fetch.
 */
package com.zalbebex.chat;

import static com.zalbebex.chat.TestApp.nextDialog;
import static com.zalbebex.chat.TestApp.routeGroup;
import static com.zalbebex.chat.TestApp.title;
import static com.zalbebex.chat.TestApp.waitFor;
import static com.zalbebex.chat.TestRouteApi.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    private TestRouteApi api;
    private MainActivity activity;

    @Before
    public void startApi() throws Exception {
        api = new TestRouteApi();
    }

    @After
    public void stopApi() {
        api.close();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The route choice persists in the RoutePrefs preferences, which BackupPageTest and PageTest
     * also write.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("RoutePrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void singleRouteIsLoadedAtOnceAndSaved() {
        // With one route there is no selector: the route is loaded, and its URL, a name built from
        // its id, and the id itself are saved.
        api.routes(7, route(7, "https://one.example/", "active"));
        launch();
        waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null);

        assertEquals("https://one.example/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("https://one.example/", prefs().getString("selected_route_url", null));
        assertEquals("线路7", prefs().getString("selected_route_name", null));
        assertEquals(7, prefs().getInt("selected_route_id", -1));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void severalRoutesShowSelectorAndLoadTheChosenOne() {
        // Three routes with 2 as the default; the maintenance route is listed but disabled.
        api.routes(2, route(1, "https://one.example/", "active"), route(2, "https://two.example/", "active"),
                route(3, "https://three.example/", "maintenance"));
        launch();
        AlertDialog selector = nextDialog(null);

        assertEquals("🌐 选择线路", title(selector));
        RadioGroup group = routeGroup(selector);
        assertEquals(3, group.getChildCount());
        // Radio button ids are the route ids, so default route 2 starts checked.
        assertEquals(2, group.getCheckedRadioButtonId());
        assertTrue(group.findViewById(1).isEnabled());
        assertFalse(group.findViewById(3).isEnabled());

        ((RadioButton) group.findViewById(1)).setChecked(true);
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null);

        assertEquals("https://one.example/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(1, prefs().getInt("selected_route_id", -1));
    }

    @Test
    public void defaultRouteMissingChecksTheFirst() {
        api.routes(9, route(4, "https://four.example/", "active"), route(5, "https://five.example/", "active"));
        launch();
        // Default id 9 is not among the routes, so the first listed route, 4, is checked.
        assertEquals(4, routeGroup(nextDialog(null)).getCheckedRadioButtonId());
    }

    @Test
    public void routeListFailureShowsConnectDialogThatRetriesAndExits() {
        // A 500 reply counts as a failure.
        api.answer(500, "");
        launch();
        AlertDialog dialog = nextDialog(null);
        assertEquals("⚠️ 无法连接服务器", title(dialog));

        // 重试：再次请求服务器；success:false 同样失败
        api.answer(200, "{\"success\":false}");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = nextDialog(dialog);
        // Two requests show that retry asks the server again rather than reusing the first reply.
        assertEquals(2, api.requests.get());
        assertEquals("⚠️ 无法连接服务器", title(dialog));

        // 服务器不在了
        api.close();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = nextDialog(dialog);
        // A refused connection leads to the same dialog as a bad reply.
        assertEquals("⚠️ 无法连接服务器", title(dialog));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button ends the app by finishing the activity.
        waitFor(activity::isFinishing);
    }

    @Test
    public void statusBarLongPressReselectsRoute() {
        api.routes(1, route(1, "https://one.example/", "active"), route(2, "https://two.example/", "active"));
        launch();
        // Waiting for the selector makes sure the first fetch is done before the menu starts the
        // second, so the count below is exactly 2.
        AlertDialog selector = nextDialog(null);

        activity.findViewById(R.id.status_bar).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("菜单", title(menu));
        // Item 0 of the long-press menu fetches the routes again and reopens the selector.
        shadowOf(menu).clickOnItem(0);

        AlertDialog again = nextDialog(menu);
        assertEquals("🌐 选择线路", title(again));
        assertEquals(2, api.requests.get());
    }
}
