/*
 * Hosts one WebView whose start page comes from a route list fetched on a background thread and
 * picked in a forced dialog; the pick is stored in RoutePrefs, where the offline backup page and
 * the main-frame host check read it. System bars are drawn over, and placeholder views and WebView
 * padding are sized by navigation-mode heuristics that rerun on inset changes and keyboard hide.
 * After each finished load, injected scripts send exports through the "Android" bridge, which
 * writes them to Downloads whole or in 2 MiB chunks via a cache file. onCreate builds the WebView
 * before fetching routes, since route callbacks call loadUrl.
 */
package com.zalbebex.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ZalbeBex Chat 主界面：WebView 容器，支持线路选择、文件导入和数据导出
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Default endpoint for the route list; fetchAndShowRouteSelector reads the system property
     * zalbebex.route_api_url first and falls back to this value only when that property is not
     * set.
     */
    private static final String ROUTE_API_URL = "https://routes.example/appinfo.php?v=2.1.0";
    
    /**
     * 线路信息
     */
    private static class Route {
        /**
         * Filled from the keys of one JSON element in data.routes. The id is also used as the
         * RadioButton view id in showRouteSelector, so the OK handler can map the checked button
         * back to its route; when two routes share an id, the first one in list order wins the
         * lookup.
         */
        int id;
        String name;
        String url;
        String description;
        /**
         * Only the exact value "maintenance" changes behavior: in the selector such a route is
         * drawn disabled and is never preselected, while a lone route is loaded whatever its
         * status.
         */
        String status;
        int priority;
        
        Route(int id, String name, String url, String description, String status, int priority) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.description = description;
            this.status = status;
            this.priority = priority;
        }
    }
    
    /**
     * Set once in initWebView from the layout; route callbacks, inset handlers and keyboard
     * handlers check it for null before use, while the settings and client setup in initWebView
     * assume it was found.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private View statusBarView;
    private View navigationBarView;
    /**
     * Pending callback handed over by onShowFileChooser. The WebView expects one onReceiveValue
     * per chooser request, so the paths that drop it (a new request, a launcher result, a launch
     * failure) deliver a value first and then clear or replace it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Tags the runtime permission requests so onRequestPermissionsResult can tell its own results
     * apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 1002;
    /**
     * Shared by saveBlobData and saveTextData: a payload whose String.hashCode matches the last
     * saved one within 3000 ms of lastSaveTime is treated as a repeat and skipped, so a blob
     * export followed quickly by identical text is skipped as well.
     */
    private String lastSavedHash = "";
    private long lastSaveTime = 0;
    /**
     * State of the single chunked transfer in flight: set by startLargeFileTransfer, advanced by
     * appendLargeFileChunk, checked by finishLargeFileTransfer and reset by cleanupTempFile. Only
     * one transfer is tracked, so starting a new one discards the previous temporary file.
     */
    private String currentFileName = "";
    private File currentTempFile = null;
    private RandomAccessFile currentFileWriter = null;
    /**
     * Taken from totalChunks of the first chunk that arrives; finishLargeFileTransfer requires
     * receivedChunks to equal it.
     */
    private int expectedChunks = 0;
    private int receivedChunks = 0;
    private long expectedFileSize = 0;
    /**
     * Its length is fixed by the first chunk's totalChunks, and later chunk indexes are
     * bounds-checked against that length rather than against their own totalChunks argument.
     */
    private boolean[] receivedChunkFlags = null; // 记录每个分块是否已接收
    /**
     * The dialog and its child views are assigned together in showProgressDialog and nulled
     * together in dismissProgressDialog; updateProgressDialog checks them for null, so progress
     * calls arriving after a dismissal do nothing.
     */
    private AlertDialog progressDialog = null;
    private ProgressBar pbProgress = null;
    private TextView tvProgressTitle = null;
    private TextView tvProgressPercentage = null;
    private TextView tvProgressDetails = null;
    private TextView tvFileName = null;
    private TextView tvSaveLocation = null;
    private Button btnCancelTransfer = null;
    private boolean isLargeFileTransfer = false; // 区分大文件传输和小文件导出
    /**
     * Chooses how a load error is reported: the first error after start or after a retry shows the
     * backup dialog, later ones only a toast. onPageFinished and the first error both clear it,
     * and the dialog's retry button sets it again.
     */
    private boolean isFirstPageLoad = true; // 标记是否是第一次加载页面
    /**
     * Last bottom system-bar inset seen by the insets listener. The first dispatch only records
     * the value; after that a different value reruns setNavigationBarPadding, e.g. 0 followed by
     * 48 px triggers it, while 48 followed by 48 does not.
     */
    private int lastNavigationBarHeight = -1;  // -1表示未初始化
    /**
     * Starts false, so a first check that finds a light page changes nothing and the placeholders
     * keep the white set in initWebView; the first dark result triggers updateStatusBar.
     */
    private boolean lastDarkMode = false; // 上次的深色模式状态
    // 同一个实例用于投递和移除深色模式检查任务
    private final Runnable darkModeCheckTask = this::checkDarkMode;

    /**
     * Order matters: the layout must be inflated before initWebView looks up its views, the result
     * launcher must be registered while the activity is still being created, and the WebView must
     * exist before checkAndLoadRoute, whose callbacks call loadUrl on it. Permissions are
     * requested without waiting for the answer; the file chooser checks them again when used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 打印启动消息
        Log.i("MainActivity", "");
        Log.i("MainActivity", "╔══════════════════════════════════════╗");
        Log.i("MainActivity", "║   ZalbeBex Chat 应用正在启动...         ║");
        Log.i("MainActivity", "╚══════════════════════════════════════╝");

        setContentView(R.layout.activity_main);

        // 初始化文件选择器
        initFileChooser();

        // 初始化状态栏和导航栏
        initStatusBar();

        // 先请求权限
        requestPermissions();

        // 初始化 WebView 和 IndexedDB 持久化配置
        Log.i("MainActivity", "开始初始化 WebView 和 IndexedDB 配置...");
        
        // 先初始化 WebView，内容在选择线路后加载
        initWebView();

        // 初始化返回键回调
        setupBackPressedHandler();

        // 获取并显示线路选择器
        checkAndLoadRoute();
    }
    
    /**
     * 获取线路并加载网址
     */
    private void checkAndLoadRoute() {
        Log.i("MainActivity", "正在获取线路列表...");
        // Startup always fetches a fresh list; the route saved in RoutePrefs is not consulted
        // here, so the selector or the single-route load runs on every launch.
        fetchAndShowRouteSelector();
    }
    
    /**
     * 从服务器获取线路列表并显示选择器
     */
    private void fetchAndShowRouteSelector() {
        // Runs on a new thread because network calls on the main thread throw
        // NetworkOnMainThreadException; every UI effect is posted back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // A system property can replace the default endpoint, so the server can be changed
                // without editing the constant.
                URL url = new URL(System.getProperty("zalbebex.route_api_url", ROUTE_API_URL));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Both connect and read are capped at 10 seconds; a timeout throws and ends in the
                // catch block, which shows the retry dialog rather than loading anything.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                int responseCode = connection.getResponseCode();
                // Any status other than 200 is turned into an exception so it shares the catch
                // block's error dialog.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line terminators and the lines are joined with nothing
                    // between them, which JSON parsing tolerates because whitespace between tokens
                    // is optional and string literals cannot contain raw newlines.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    // 解析JSON
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // Expected shape: an object with boolean success and, when true, data.routes
                    // as an array plus an optional data.default_route_id. A missing key makes the
                    // getter throw a JSONException, which lands in the same catch as network
                    // errors.
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONArray routesArray = data.getJSONArray("routes");
                        // Falls back to 1 when default_route_id is absent; if no route has that
                        // id, the selector checks the first enabled route instead.
                        int defaultRouteId = data.optInt("default_route_id", 1);
                        
                        List<Route> routes = new ArrayList<>();
                        // Every route must carry all six keys with the right types; one malformed
                        // element throws and discards the whole list, sending the user to the
                        // error dialog.
                        for (int i = 0; i < routesArray.length(); i++) {
                            JSONObject routeObj = routesArray.getJSONObject(i);
                            routes.add(new Route(
                                routeObj.getInt("id"),
                                routeObj.getString("name"),
                                routeObj.getString("url"),
                                routeObj.getString("description"),
                                routeObj.getString("status"),
                                routeObj.getInt("priority")
                            ));
                        }
                        
                        // 在主线程显示对话框
                        runOnUiThread(() -> {
                            // 如果只有一个可用线路，直接使用该线路
                            if (routes.size() == 1) {
                                // With exactly one route it is saved and loaded without a dialog,
                                // regardless of its status. Zero routes go to showRouteSelector,
                                // where no button can be checked and OK only shows the
                                // not-selected toast.
                                Route singleRoute = routes.get(0);
                                Log.i("MainActivity", "只有一个可用线路，直接加载: " + singleRoute.name);
                                Toast.makeText(this, "正在加载: " + singleRoute.name, Toast.LENGTH_SHORT).show();
                                
                                // 保存选择
                                saveSelectedRoute(singleRoute);
                                
                                // 加载URL
                                if (webView != null) {
                                    // The route was saved before loadUrl, so
                                    // shouldOverrideUrlLoading already compares navigations
                                    // against this route's host when the first page starts
                                    // loading.
                                    webView.loadUrl(singleRoute.url);
                                } else {
                                    Log.e("MainActivity", "WebView 为 null，无法加载");
                                }
                            } else {
                                // 多个线路，显示选择对话框
                                showRouteSelector(routes, defaultRouteId);
                            }
                        });
                    } else {
                        throw new Exception("API 返回失败");
                    }
                } else {
                    throw new Exception("HTTP 错误: " + responseCode);
                }
                
            } catch (Exception e) {
                // Catches network, HTTP, JSON and API failures alike; e.getMessage() may be null,
                // and the dialog's text is fixed and does not include the message.
                Log.e("MainActivity", "获取线路列表失败: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    // 网络错误时直接显示错误提示，不加载任何线路
                    showRouteListErrorDialog(e.getMessage());
                });
            } finally {
                if (connection != null) {
                    // Runs on success and failure so the connection's resources are released
                    // whichever path the thread takes.
                    connection.disconnect();
                }
            }
        }).start();
    }
    
    /**
     * 显示线路选择对话框
     */
    private void showRouteSelector(List<Route> routes, int defaultRouteId) {
        // Builds the selector in code: a warning text above a RadioGroup whose button ids are
        // route ids, wrapped in a ScrollView so long lists stay reachable. The dialog cannot be
        // cancelled and has only a positive button, so it closes only through OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🌐 选择线路");
        builder.setCancelable(false); // 必须选择，不能取消
        
        // 创建带说明的自定义布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated: at density 2.75 this is 44 px, and the radio buttons use
        // half (22 px) and a quarter (11 px) of it.
        int padding = (int)(16 * getResources().getDisplayMetrics().density);
        
        // 添加重要说明
        TextView infoText = new TextView(this);
        infoText.setText("⚠️ 重要提示：\n" +
                        "• 每个线路的数据不互通\n" +
                        "• 更换线路前请先备份数据\n" +
                        "• 建议记住当前使用的线路");
        infoText.setTextSize(13);
        infoText.setTextColor(0xFFFF6B00); // 橙色文字
        infoText.setPadding(padding, padding, padding, padding);
        infoText.setBackgroundColor(0x1AFF6B00); // 半透明橙色背景
        infoText.setLineSpacing(4, 1);
        layout.addView(infoText);
        
        // 创建线路选择器
        RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setPadding(padding, padding / 2, padding, padding);
        
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            RadioButton rb = new RadioButton(this);
            // The view id is the route id, so getCheckedRadioButtonId returns a route id directly
            // and the OK handler can search routes for it without tracking list positions.
            rb.setId(route.id); // 使用线路的实际ID，而不是索引
            rb.setTextSize(15);
            rb.setPadding(padding / 2, padding / 2, padding / 2, padding / 4);
            
            // 显示线路名称和描述（不显示URL）
            rb.setText(route.name + "\n" + route.description);
            rb.setTextColor(0xFF333333); // 深灰色文字
            rb.setLineSpacing(2, 1);
            
            rg.addView(rb);
            
            // 默认选中指定ID的线路（维护中的线路除外）
            if (route.id == defaultRouteId && !"maintenance".equals(route.status)) {
                // The default route is preselected only when it is not under maintenance;
                // otherwise the fallback below picks another.
                rb.setChecked(true);
                Log.d("MainActivity", "设置默认选中线路: " + route.name + " (ID: " + route.id + ")");
            }
            
            // 如果线路维护中，禁用并添加标记
            if ("maintenance".equals(route.status)) {
                // Disabled buttons cannot be checked by the user, and the text is rebuilt with a
                // maintenance marker in front of the description.
                rb.setEnabled(false);
                rb.setText(route.name + " 🔧\n维护中 - " + route.description);
                rb.setTextColor(0xFF999999); // 禁用状态的灰色
            }
        }
        
        // 确保至少有一个可用线路被选中
        if (rg.getCheckedRadioButtonId() == View.NO_ID && routes.size() > 0) {
            // 如果没有默认选中，选中第一个可用线路
            for (int i = 0; i < rg.getChildCount() && rg.getCheckedRadioButtonId() == View.NO_ID; i++) {
                // The loop condition re-reads the checked id, so it stops right after the first
                // enabled button is checked. Example: routes A (maintenance, the default), B and C
                // leave B checked. If every route is disabled, nothing gets checked and OK reports
                // the missing selection.
                if (rg.getChildAt(i).isEnabled()) {
                    ((RadioButton)rg.getChildAt(i)).setChecked(true);
                }
            }
            Log.d("MainActivity", "没有默认选中，选中第一个可用线路");
        }
        
        Log.d("MainActivity", "当前选中的 RadioButton ID: " + rg.getCheckedRadioButtonId());
        
        layout.addView(rg);
        
        // 使用ScrollView包装以支持多线路
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        
        builder.setView(scrollView);
        builder.setPositiveButton("确定", (dialog, which) -> {
            // Read when OK is pressed; it is View.NO_ID if nothing is checked, which matches no
            // route and leads to the error branch.
            int selectedId = rg.getCheckedRadioButtonId(); // 直接使用 RadioButton 的 ID
            
            Log.d("MainActivity", "===== 用户点击确定按钮 =====");
            Log.d("MainActivity", "选中的 RadioButton ID: " + selectedId);
            
            // 查找选中的线路
            Route selectedRoute = null;
            // Linear search over the same list the buttons were built from; the first route with a
            // matching id is taken.
            for (Route route : routes) {
                Log.d("MainActivity", "检查线路 ID: " + route.id + ", 名称: " + route.name);
                if (route.id == selectedId) {
                    selectedRoute = route;
                    Log.d("MainActivity", "✅ 找到匹配的线路！");
                    break;
                }
            }
            
            if (selectedRoute != null) {
                Log.i("MainActivity", "");
                Log.i("MainActivity", "╔══════════════════════════════════════╗");
                Log.i("MainActivity", "║  用户选择线路: " + selectedRoute.name);
                Log.i("MainActivity", "║  线路 URL: " + selectedRoute.url);
                Log.i("MainActivity", "╚══════════════════════════════════════╝");
                
                // 保存选择的线路
                saveSelectedRoute(selectedRoute);
                
                Toast.makeText(this, "正在加载: " + selectedRoute.name, Toast.LENGTH_SHORT).show();
                
                // 加载选中的URL
                if (webView != null) {
                    // The choice was saved just above, so the host check in
                    // shouldOverrideUrlLoading already uses the new route; an exception from
                    // loadUrl is logged and the dialog still closes.
                    try {
                        webView.loadUrl(selectedRoute.url);
                        Log.i("MainActivity", "✅ loadUrl() 调用成功");
                    } catch (Exception e) {
                        Log.e("MainActivity", "❌ loadUrl() 调用失败: " + e.getMessage(), e);
                    }
                } else {
                    Log.e("MainActivity", "❌ 错误：WebView 为 null！");
                }
            } else {
                // Reached when nothing was checked, e.g. an empty route list or every route under
                // maintenance; the dialog still closes because a positive button dismisses it, and
                // no page is loaded.
                Log.e("MainActivity", "❌ 错误：未找到选中的线路！selectedId = " + selectedId);
                Toast.makeText(this, "错误：未选择线路", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 不显示取消按钮，确保用户必须做出选择
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * 保存选择的路线
     */
    private void saveSelectedRoute(Route route) {
        // Writes url, name and id under RoutePrefs. apply() updates the in-memory preferences at
        // once and persists in the background, so loadBackupPage and shouldOverrideUrlLoading see
        // the new url immediately.
        SharedPreferences prefs = getSharedPreferences("RoutePrefs", MODE_PRIVATE);
        prefs.edit()
            .putString("selected_route_url", route.url)
            .putString("selected_route_name", route.name)
            .putInt("selected_route_id", route.id)
            .apply();
        
        Log.i("MainActivity", "已保存线路: " + route.name + " (" + route.url + ")");
    }
    
    /**
     * 显示无法获取线路列表的错误对话框
     */
    private void showRouteListErrorDialog(String error) {
        // Offered when the route list cannot be fetched or parsed; the dialog is not cancellable,
        // so the user must retry, open the offline backup page, or exit.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚠️ 无法连接服务器");
        
        // 更友好的错误提示
        String message = "无法获取线路列表\n\n" +
                        "可能原因：\n" +
                        "• 网络连接问题\n" +
                        "• 服务器维护中\n\n" +
                        "您的本地数据还保存着，可以选择备份。";
        
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("重试", (dialog, which) -> {
            Log.i("MainActivity", "用户选择重试获取线路列表");
            Toast.makeText(this, "正在重新获取线路列表...", Toast.LENGTH_SHORT).show();
            // Starts a brand-new fetch thread; its outcome shows either the selector, a direct
            // load, or this dialog again.
            fetchAndShowRouteSelector();
        });
        
        // The backup page uses the last saved route url as its base, or the built-in default when
        // no route was ever saved.
        builder.setNeutralButton("备份本地数据", (dialog, which) -> {
            Log.i("MainActivity", "用户选择备份本地数据");
            // 加载离线备份页面
            loadBackupPage();
        });
        
        builder.setNegativeButton("退出应用", (dialog, which) -> {
            Log.i("MainActivity", "用户选择退出应用");
            finish();
        });
        
        builder.show();
    }
    
    /**
     * 显示页面加载错误对话框
     */
    private void showPageLoadErrorDialog() {
        // Shown for the first load error only (see isFirstPageLoad); not cancellable, with backup,
        // retry and later choices.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚠️ 网站无法访问");
        
        String message = "无法连接到网站，但您的数据还保存在本地。\n\n" +
                        "是否需要备份数据？";
        
        builder.setMessage(message);
        builder.setCancelable(false);
        
        builder.setPositiveButton("备份数据", (dialog, which) -> {
            Log.i("MainActivity", "用户选择备份数据");
            loadBackupPage();
        });
        
        builder.setNeutralButton("重试", (dialog, which) -> {
            Log.i("MainActivity", "用户选择重新加载页面");
            // Setting the flag again means a failing reload shows this dialog once more instead of
            // a toast.
            isFirstPageLoad = true; // 重置标志
            webView.reload();
        });
        
        builder.setNegativeButton("稍后", (dialog, which) -> {
            Log.i("MainActivity", "用户选择稍后处理");
            dialog.dismiss();
        });
        
        builder.show();
    }
    
    /**
     * 显示状态栏长按菜单
     */
    private void showStatusBarMenu() {
        // Opened by a long press on the status bar placeholder, as wired in initWebView.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("菜单");
        
        String[] options = {"重新选择线路", "备份本地数据"};
        builder.setItems(options, (dialog, which) -> {
            // The index follows the options array order: 0 re-fetches routes, 1 opens the backup
            // page.
            switch (which) {
                case 0:
                    Log.i("MainActivity", "用户选择重新选择线路");
                    // Re-fetching with a single route loads it straight away without asking.
                    fetchAndShowRouteSelector();
                    break;
                case 1:
                    Log.i("MainActivity", "用户选择备份本地数据");
                    loadBackupPage();
                    break;
            }
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        
        builder.show();
    }
    
    /**
     * 加载离线备份页面
     */
    private void loadBackupPage() {
        // Reads offline_backup.html from assets and loads it with the selected route's url as base
        // URL, so the page runs under that route's origin and can reach the web storage the
        // route's site created there. If the asset is missing or unreadable, only a toast is shown
        // and the current page stays.
        try {
            Log.i("MainActivity", "正在加载离线备份页面...");
            
            // 获取当前路线的baseURL
            SharedPreferences prefs = getSharedPreferences("RoutePrefs", MODE_PRIVATE);
            // The fallback base is used only when no route was ever saved in RoutePrefs.
            String currentUrl = prefs.getString("selected_route_url", "https://chat.example");
            Log.i("MainActivity", "当前线路 URL: " + currentUrl);
            
            // 从 assets 读取备份页面 HTML
            InputStream inputStream = getAssets().open("offline_backup.html");
            // The asset is read as UTF-8 to match the encoding passed to loadDataWithBaseURL.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder html = new StringBuilder();
            String line;
            // readLine strips line breaks, so each line is re-terminated with a newline; without
            // it, a line comment in an inline script would swallow the code joined after it.
            while ((line = reader.readLine()) != null) {
                html.append(line).append("\n");
            }
            reader.close();
            
            // 使用当前线路的baseURL加载HTML
            webView.loadDataWithBaseURL(
                currentUrl,           // baseURL - 当前线路地址
                html.toString(),      // HTML内容
                "text/html",         // MIME type
                "UTF-8",             // encoding
                null                 // historyUrl
            );
            
            Log.i("MainActivity", "✅ 离线备份页面加载成功，baseURL: " + currentUrl);
            Log.i("MainActivity", "提示：请在备份页面查看调试信息，确认能否检测到数据库");
            Toast.makeText(this, "已进入备份模式", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("MainActivity", "加载备份页面失败: " + e.getMessage(), e);
            Toast.makeText(this, "无法加载备份页面: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Frees WebView caches on a low-memory signal; the posted runnable only logs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("MainActivity", "系统内存不足警告");
        // 释放WebView缓存以缓解内存压力
        if (webView != null) {
            webView.freeMemory();
        }
        runOnUiThread(() -> {
            Log.w("MainActivity", "建议用户导出重要数据");
        });
    }

    /**
     * Only the critical running level frees WebView memory; moderate and low are logged, and every
     * other level, such as the background and UI-hidden levels, falls to the default log.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.i("MainActivity", "内存中等 - 系统开始清理后台进程");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Log.w("MainActivity", "内存不足 - 应用正在运行但系统内存偏低");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.w("MainActivity", "内存严重不足 - 应用正在运行但系统内存极低");
                if (webView != null) {
                    webView.freeMemory();
                }
                break;
            default:
                Log.d("MainActivity", "内存状态变化: level=" + level);
                break;
        }
    }

    /**
     * Registers the result launcher that onShowFileChooser starts. Registration has to happen
     * before the activity reaches STARTED, which is why onCreate calls this first. The result is
     * turned into a Uri array and handed to the pending WebView callback.
     */
    private void initFileChooser() {
        fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.d("MainActivity", "文件选择器返回结果: " + result.getResultCode());
                    
                    // A result with no pending callback, for instance after a launch failure
                    // already answered it, is ignored.
                    if (filePathCallback != null) {
                        Uri[] results = null;
                        
                        try {
                            // A cancelled picker or a result without data leaves results null,
                            // which tells the WebView the selection was cancelled.
                            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                Intent data = result.getData();
                                
                                // 支持多文件选择
                                if (data.getClipData() != null) {
                                    // Multi-selection arrives as ClipData and is checked first; a
                                    // single pick arrives in getData. If neither is present,
                                    // results stays null as for a cancel.
                                    int count = data.getClipData().getItemCount();
                                    results = new Uri[count];
                                    for (int i = 0; i < count; i++) {
                                        results[i] = data.getClipData().getItemAt(i).getUri();
                                        Log.d("MainActivity", "选择的文件 " + i + ": " + results[i]);
                                    }
                                } else if (data.getData() != null) {
                                    // 单文件选择
                                    results = new Uri[1];
                                    results[0] = data.getData();
                                    Log.d("MainActivity", "选择的文件: " + results[0]);
                                }
                            } else {
                                Log.d("MainActivity", "用户取消文件选择或未选择文件");
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "处理文件选择结果时出错: " + e.getMessage(), e);
                        }
                        
                        // 通知WebView文件选择结果
                        filePathCallback.onReceiveValue(results);
                        // Clearing after delivery keeps a later chooser request from answering an
                        // already answered callback.
                        filePathCallback = null;
                    }
                }
            }
        );
        
        Log.d("MainActivity", "文件选择器初始化完成");
    }

    /**
     * The callback is created enabled and never disabled, so it handles every back press: it walks
     * WebView history while there is any and finishes the activity otherwise.
     */
    private void setupBackPressedHandler() {
        // 使用 OnBackPressedCallback 替代已废弃的 onBackPressed()
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    Log.d("MainActivity", "WebView后退");
                } else {
                    Log.d("MainActivity", "退出应用");
                    finish();
                }
            }
        };
        
        // 添加回调到 OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, callback);
        Log.d("MainActivity", "已设置返回键处理回调");
    }

    /**
     * 初始化状态栏和导航栏适配
     */
    private void initStatusBar() {
        // Makes both system bars transparent and lets the layout extend under them; the status and
        // navigation placeholder views from the layout are sized later to reserve that space.
        Window window = getWindow();
        
        // 设置系统UI标志允许自定义状态栏和导航栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        
        // 设置导航栏颜色为透明
        window.setNavigationBarColor(Color.TRANSPARENT);
        
        // 在现有标志上追加布局延伸标志
        View decorView = window.getDecorView();
        // Flags are ORed into the current visibility so existing bits are kept;
        // isContentObscuredByNavigationBar later reads the hide-navigation layout bit set here.
        decorView.setSystemUiVisibility(
            decorView.getSystemUiVisibility() |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        
        Log.d("MainActivity", "初始化系统栏: 透明背景，支持导航栏适配");
    }
    
    /**
     * 设置状态栏高度适配
     */
    private void setStatusBarHeight() {
        // Uses the platform dimen status_bar_height; if the resource is missing the placeholder is
        // set to 0 px. Must run after the placeholder views are looked up, which initWebView does
        // just before calling it.
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        
        if (statusBarView != null) {
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.setLayoutParams(layoutParams);
        }
        
        // 设置导航栏占位视图的高度
        setNavigationBarPadding();
    }
    
    /**
     * 设置导航栏占位视图的高度和WebView底部内边距
     */
    private void setNavigationBarPadding() {
        // getNavigationBarHeight returns 0 when content is judged unobscured, and a pixel height
        // otherwise.
        int navigationBarHeight = getNavigationBarHeight();
        
        Log.d("MainActivity", "setNavigationBarPadding - 导航栏高度: " + navigationBarHeight + "px");
        
        // Example: a height of 66 px gives a 66 px placeholder and 66 px bottom padding; a height
        // of 30 px gives a 30 px placeholder but 48 px padding, because the padding has a floor of
        // 48 px (pixels, not dp).
        if (navigationBarHeight > 0) {
            // 需要适配：显示导航栏占位视图和WebView底部内边距
            if (navigationBarView != null) {
                ViewGroup.LayoutParams layoutParams = navigationBarView.getLayoutParams();
                layoutParams.height = navigationBarHeight;
                navigationBarView.setLayoutParams(layoutParams);
                Log.d("MainActivity", "手势导航模式 - 设置导航栏占位高度: " + navigationBarHeight + "px");
            }
            
            // 为WebView设置底部内边距，防止内容被导航栏遮挡
            if (webView != null) {
                int paddingBottom = Math.max(navigationBarHeight, 48); // 至少48px的内边距
                webView.setPadding(webView.getPaddingLeft(), webView.getPaddingTop(), 
                                 webView.getPaddingRight(), paddingBottom);
                Log.d("MainActivity", "手势导航模式 - 设置WebView底部内边距: " + paddingBottom + "px");
            }
        } else {
            // 不需要适配：隐藏导航栏占位视图，让系统自动处理
            if (navigationBarView != null) {
                // Zero height collapses the placeholder and the bottom padding is cleared, leaving
                // only the system's own inset handling.
                ViewGroup.LayoutParams layoutParams = navigationBarView.getLayoutParams();
                layoutParams.height = 0;
                navigationBarView.setLayoutParams(layoutParams);
            }
            
            // 清除WebView的底部内边距，让系统自动处理
            if (webView != null) {
                webView.setPadding(webView.getPaddingLeft(), webView.getPaddingTop(),
                                 webView.getPaddingRight(), 0);
                Log.d("MainActivity", "三键导航模式 - 清除WebView底部内边距");
            }
        }
    }
    
    /**
     * 检测是否启用了手势导航模式（多层次检测）
     */
    private boolean isGestureNavigationEnabled() {
        // Cascade that returns at the first source that decides: the manufacturer check, then the
        // navigation_mode system setting, then root window insets, then the navigation_bar_height
        // resource. Below API level Q, or on an exception, it returns false (button navigation).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // 首先检查是否是小米/Redmi设备
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                // Devices whose lowercased manufacturer contains either checked name skip the
                // system setting and use only the size-based check.
                boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
                
                if (isXiaomi) {
                    Log.d("MainActivity", "小米设备，使用物理尺寸检测导航模式");
                    return detectGestureByPhysicalSize();
                }
                
                // 方法1：检查系统设置
                int navigationMode = Settings.Global.getInt(getContentResolver(), "navigation_mode", 0);
                
                // The setting defaults to 0 when absent, so a missing setting also goes to the
                // size check; 2 counts as gesture and 0 or 1 as button navigation. The insets and
                // resource branches below run only for other values.
                if (navigationMode == 2) {
                    Log.d("MainActivity", "系统设置检测 - 手势导航模式");
                    return true;
                } else if (navigationMode == 0 || navigationMode == 1) {
                    Log.d("MainActivity", "系统设置检测 - 三键/两键导航模式");
                    return detectGestureByPhysicalSize();
                }
                
                // 方法2：检查WindowInsets（仅适用于非小米设备）
                View contentView = findViewById(android.R.id.content);
                if (contentView != null && contentView.getRootWindowInsets() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Android 11+ 使用新API
                        WindowInsets insets = contentView.getRootWindowInsets();
                        Insets navigationInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                        Insets tappableInsets = insets.getInsets(WindowInsets.Type.tappableElement());
                        
                        // 导航栏高度超过48dp时视为三键导航
                        boolean hasThreeButtons = navigationInsets.bottom > (int)(48 * getResources().getDisplayMetrics().density);
                        // The 48 dp threshold in pixels: at density 3 this is 144 px, so a 132 px
                        // navigation inset counts as gesture and a 150 px one as three-button.
                        boolean isGesture = !hasThreeButtons;
                        
                        Log.d("MainActivity", "WindowInsets检测 - navigation: " + navigationInsets.bottom + "px, tappable: " + tappableInsets.bottom + "px, 判断为手势导航: " + isGesture);
                        return isGesture;
                    } else {
                        // Android 10 兼容方法
                        int bottomInset = contentView.getRootWindowInsets().getSystemWindowInsetBottom();
                        // 底部inset不超过48dp时视为手势导航
                        boolean isGesture = bottomInset <= (int)(48 * getResources().getDisplayMetrics().density);
                        // Same 48 dp threshold applied to the whole bottom system window inset,
                        // with equality counting as gesture.
                        Log.d("MainActivity", "WindowInsets兼容检测 - bottom: " + bottomInset + "px, 判断为手势导航: " + isGesture);
                        return isGesture;
                    }
                }
                
                // 方法3：检查系统资源中的导航栏高度
                int navigationBarHeight = 0;
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                    // 高度不超过30dp时视为手势导航
                    boolean isGesture = navigationBarHeight <= (int)(30 * getResources().getDisplayMetrics().density);
                    // A stricter 30 dp threshold: at density 2 the resource must be 60 px or less
                    // to count as gesture.
                    Log.d("MainActivity", "资源高度检测 - height: " + navigationBarHeight + "px, 判断为手势导航: " + isGesture);
                    return isGesture;
                }
                
            } catch (Exception e) {
                // Any exception, for example from the settings lookup, falls through to the false
                // return below.
                Log.w("MainActivity", "检测导航模式时出错: " + e.getMessage());
            }
        }
        
        // 其余情况默认为三键导航
        Log.d("MainActivity", "Android 9及以下，默认为三键导航");
        // Reached below API level Q, after an exception, or when no branch above decided.
        return false;
    }
    
    /**
     * 通过导航栏尺寸检测导航模式（小米设备专用）
     * 检测：1) 导航栏高度资源 2) WindowInsets（仅Android 11+）
     */
    private boolean detectGestureByPhysicalSize() {
        // Converts navigation_bar_height to dp by truncation and calls it gesture below 40 dp.
        // Example: 126 px at density 2.75 is 45 dp (buttons); 66 px at density 2.75 is 24 dp
        // (gesture).
        try {
            // 检查资源文件中的导航栏高度
            int navigationBarHeight = 0;
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                
                // 转换为dp进行判断
                float density = getResources().getDisplayMetrics().density;
                int navigationBarHeightDp = (int)(navigationBarHeight / density);
                
                // 高度小于40dp时视为手势导航
                boolean isGesture = navigationBarHeightDp < 40;
                
                Log.d("MainActivity", "物理尺寸检测 - 导航栏高度: " + navigationBarHeight + "px (" + navigationBarHeightDp + "dp), 判断为手势导航: " + isGesture);
                
                return isGesture;
            }
            
            // 如果无法获取资源高度，检查WindowInsets
            Log.w("MainActivity", "无法获取导航栏高度资源");
            
            // 尝试使用WindowInsets API检测（Android 11+）
            View contentView = findViewById(android.R.id.content);
            if (contentView != null && contentView.getRootWindowInsets() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsets insets = contentView.getRootWindowInsets();
                    Insets navigationInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                    
                    float density = getResources().getDisplayMetrics().density;
                    int navHeightDp = (int)(navigationInsets.bottom / density);
                    // 小米手势导航：高度<40dp
                    boolean isGesture = navHeightDp < 40;
                    
                    Log.d("MainActivity", "WindowInsets备用检测 - 底部: " + navigationInsets.bottom + "px (" + navHeightDp + "dp), 判断为手势导航: " + isGesture);
                    return isGesture;
                }
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "物理尺寸检测失败: " + e.getMessage());
        }
        
        // 最后默认为手势导航（小米设备偏好）
        Log.d("MainActivity", "检测失败，小米设备默认为手势导航");
        // Returned when neither source is available or an exception occurred, so this path leans
        // toward gesture navigation.
        return true;
    }
    
    /**
     * 检测内容是否被导航栏遮挡
     * 先判断布局是否延伸到导航栏区域，再根据WindowInsets或设备启发式方法判断
     */
    private boolean isContentObscuredByNavigationBar() {
        // Decides whether the bottom of the content sits under the navigation bar. If the layout
        // is not extended, nothing is obscured; otherwise root insets decide when available, and
        // only without them does it fall back to gesture detection and the bar's transparency.
        try {
            Window window = getWindow();
            
            // 检测是否设置了布局延伸到导航栏的flag
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            // initStatusBar sets this bit, so the early false return applies only if it has been
            // cleared since.
            boolean layoutExtendsToNavigation = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
            Log.d("MainActivity", "布局延伸到导航栏: " + layoutExtendsToNavigation);
            
            if (!layoutExtendsToNavigation) {
                Log.d("MainActivity", "布局未延伸到导航栏，系统自动处理");
                return false;
            }
            
            // Compared exactly against Color.TRANSPARENT, the value initStatusBar sets.
            boolean isNavigationTransparent = window.getNavigationBarColor() == Color.TRANSPARENT;
            Log.d("MainActivity", "导航栏透明: " + isNavigationTransparent);
            
            // 检查系统栏insets信息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新API
                View contentView = findViewById(android.R.id.content);
                // Root insets are null until the view is attached, in which case the code goes on
                // to the heuristics below. Example: navigation bottom 66 and system bars bottom 66
                // give obscured; 0 and 0 give not obscured.
                if (contentView != null && contentView.getRootWindowInsets() != null) {
                    WindowInsets insets = contentView.getRootWindowInsets();
                    Insets navigationInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                    Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    
                    // 导航栏和系统栏底部都有inset时，内容会被遮挡
                    boolean obscured = navigationInsets.bottom > 0 && systemInsets.bottom > 0;
                    Log.d("MainActivity", "导航栏高度: " + navigationInsets.bottom + "px, 系统栏底部: " + systemInsets.bottom + "px");
                    Log.d("MainActivity", "内容被遮挡: " + obscured);
                    return obscured;
                }
            } else {
                // Android 10 兼容方法
                View contentView = findViewById(android.R.id.content);
                if (contentView != null && contentView.getRootWindowInsets() != null) {
                    // Before API level R any nonzero bottom system window inset counts as
                    // obscured.
                    int bottomInset = contentView.getRootWindowInsets().getSystemWindowInsetBottom();
                    boolean obscured = bottomInset > 0;
                    Log.d("MainActivity", "系统栏底部inset: " + bottomInset + "px, 内容被遮挡: " + obscured);
                    return obscured;
                }
            }
            
            // 如果无法获取insets信息，使用设备特定的启发式方法
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
            // Reached only without root insets, e.g. when called before the content view is
            // attached.
            boolean isGestureMode = isGestureNavigationEnabled();
            
            if (isXiaomi) {
                // 小米设备手势导航都按被遮挡处理
                if (isGestureMode) {
                    Log.d("MainActivity", "小米设备手势导航，默认需要适配");
                    return true;
                } else {
                    // 小米三键导航，根据透明度判断
                    Log.d("MainActivity", "小米设备三键导航，根据透明度决定: " + isNavigationTransparent);
                    return isNavigationTransparent;
                }
            } else {
                // 其他设备：手势导航需要适配
                if (isGestureMode) {
                    Log.d("MainActivity", "其他设备手势导航，默认需要适配");
                    return true;
                } else {
                    // 三键导航：导航栏透明且布局延伸时需要适配
                    boolean needsAdaptation = isNavigationTransparent && layoutExtendsToNavigation;
                    // layoutExtendsToNavigation is always true here because of the early return,
                    // so for button navigation the result equals the bar's transparency, the same
                    // as in the manufacturer branch above.
                    Log.d("MainActivity", "其他设备三键导航，需要适配: " + needsAdaptation);
                    return needsAdaptation;
                }
            }
            
        } catch (Exception e) {
            // On any exception the result falls back to gesture detection alone.
            Log.e("MainActivity", "检测内容遮挡失败: " + e.getMessage());
            // 出错时使用保守的检测方法
            boolean isGestureMode = isGestureNavigationEnabled();
            Log.d("MainActivity", "检测失败，保守处理 - 手势导航: " + isGestureMode);
            
            return isGestureMode;
        }
    }
    
    /**
     * 获取导航栏高度，仅在需要时返回实际高度
     * 基于内容遮挡检测结果动态调整
     */
    private int getNavigationBarHeight() {
        // 检测内容是否被导航栏遮挡
        boolean contentObscured = isContentObscuredByNavigationBar();
        // Combines the obscured check with a height: 0 when nothing is covered, else the platform
        // navigation_bar_height, raised to at least 24 dp for gesture mode on the two checked
        // manufacturers, or 32 dp when the resource is missing.
        Log.d("MainActivity", "智能检测 - 内容是否被导航栏遮挡: " + contentObscured);
        
        if (!contentObscured) {
            // 内容未被遮挡，不需要底部适配
            Log.d("MainActivity", "内容未被遮挡，不需要底部适配");
            return 0;
        }
        
        // 内容被遮挡时，获取实际导航栏高度
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int originalHeight = getResources().getDimensionPixelSize(resourceId);
            boolean gestureEnabled = isGestureNavigationEnabled();
            
            Log.d("MainActivity", "导航模式: " + (gestureEnabled ? "手势" : "三键") + ", 原始高度: " + originalHeight + "px");
            
            if (gestureEnabled) {
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
                
                if (isXiaomi) {
                    // 小米设备：高度至少为24dp
                    int adjustedHeight = Math.max(originalHeight, (int)(24 * getResources().getDisplayMetrics().density));
                    // Example: at density 3 the 24 dp floor is 72 px, so a 48 px resource value
                    // becomes 72 px while 90 px stays 90 px.
                    Log.d("MainActivity", "小米设备手势导航，调整高度: " + adjustedHeight + "px");
                    return adjustedHeight;
                }
                return originalHeight;
            } else {
                // 三键导航但内容被遮挡，仍然需要适配，使用原始高度
                Log.d("MainActivity", "三键导航但内容被遮挡，应用适配高度: " + originalHeight + "px");
                return originalHeight;
            }
        }
        
        // 如果无法获取高度，使用默认值
        int defaultHeight = (int)(32 * getResources().getDisplayMetrics().density);
        // 32 dp fallback when the resource cannot be found; at density 2 this is 64 px.
        Log.d("MainActivity", "使用默认适配高度: " + defaultHeight + "px");
        return defaultHeight;
    }
    
    /**
     * 设置WindowInsets监听器以动态检测导航栏变化
     */
    private void setupWindowInsetsListener() {
        // Branches by API level: R and above read the systemBars inset, Q reads the legacy bottom
        // system window inset, and older versions get no listener, so padding there is set only at
        // startup and on keyboard hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View contentView = findViewById(android.R.id.content);
            contentView.setOnApplyWindowInsetsListener((v, insets) -> {
                // 获取当前系统栏底部高度
                Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                int currentHeight = systemBarInsets.bottom;
                
                // 如果高度发生变化，更新布局
                if (lastNavigationBarHeight != -1 && lastNavigationBarHeight != currentHeight) {
                    Log.d("MainActivity", "检测到导航栏高度变化: " + lastNavigationBarHeight + "px -> " + currentHeight + "px");
                    runOnUiThread(() -> {
                        setNavigationBarPadding();
                        Log.d("MainActivity", "已重新调整导航栏适配");
                    });
                }
                
                lastNavigationBarHeight = currentHeight;
                
                // 键盘未弹出时记录当前导航模式
                if (webView != null && ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin == 0) {
                    // Mode is re-evaluated only while the keyboard margin from onKeyboardShown is
                    // zero; the result here feeds only the log lines below.
                    boolean isGestureMode = isGestureNavigationEnabled();
                    boolean hasNavigationBar = systemBarInsets.bottom > 0;
                    
                    if (isGestureMode && hasNavigationBar) {
                        Log.d("MainActivity", "WindowInsets检测到手势导航模式，应用适配");
                    } else if (!isGestureMode) {
                        Log.d("MainActivity", "WindowInsets检测到三键导航模式，不应用适配");
                    }
                }
                
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
            Log.d("MainActivity", "已设置WindowInsets监听器 (Android 11+) 支持动态检测");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 为Android 10使用旧的监听方式
            View contentView = findViewById(android.R.id.content);
            // Same change detection as above, using the pre-R inset getter.
            contentView.setOnApplyWindowInsetsListener((v, insets) -> {
                // 在Android 10上获取导航栏高度
                int currentHeight = insets.getSystemWindowInsetBottom();
                
                // 如果高度发生变化，更新布局
                if (lastNavigationBarHeight != -1 && lastNavigationBarHeight != currentHeight) {
                    Log.d("MainActivity", "检测到导航栏高度变化: " + lastNavigationBarHeight + "px -> " + currentHeight + "px");
                    runOnUiThread(() -> {
                        setNavigationBarPadding();
                        Log.d("MainActivity", "已重新调整导航栏适配");
                    });
                }
                
                lastNavigationBarHeight = currentHeight;
                
                // 键盘未弹出时记录当前导航模式
                if (webView != null && ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin == 0) {
                    boolean isGestureMode = isGestureNavigationEnabled();
                    boolean hasNavigationBar = currentHeight > 0;
                    
                    if (isGestureMode && hasNavigationBar) {
                        Log.d("MainActivity", "WindowInsets (兼容)检测到手势导航模式，应用适配");
                    } else if (!isGestureMode) {
                        Log.d("MainActivity", "WindowInsets (兼容)检测到三键导航模式，不应用适配");
                    }
                }
                
                return insets;
            });
            Log.d("MainActivity", "已设置WindowInsets监听器 (Android 10 兼容模式) 支持动态检测");
        }
    }
    
    /**
     * 检查文件访问权限
     */
    private boolean hasFilePermissions() {
        // The permission set depends on API level: the three media read permissions from TIRAMISU,
        // storage read from Q, storage read and write below. All listed permissions must be
        // granted; onShowFileChooser uses this to decide whether to open the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要具体的媒体权限
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用作用域存储
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 9及以下需要传统存储权限
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Requests the same per-version set that hasFilePermissions checks, but only when at least one
     * is missing; the answer arrives in onRequestPermissionsResult. This no-argument method
     * overloads, not overrides, the Activity method taking an array and a request code.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要具体的媒体权限
            String[] permissions = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            };
            
            boolean needPermission = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                    break;
                }
            }
            
            if (needPermission) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用作用域存储
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        } else {
            // Android 9及以下需要传统存储权限
            String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            
            boolean needPermission = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                    break;
                }
            }
            
            if (needPermission) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Looks up the views, sizes the bars, attaches inset and keyboard listeners, then configures
     * settings, the bridge and both clients. No URL is loaded here; a route choice loads the first
     * page later.
     */
    private void initWebView() {
        Log.d("MainActivity", "===== 开始初始化 WebView =====");
        
        // Views come from activity_main, which onCreate has already set; the status and navigation
        // placeholders are checked for null wherever they are used.
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        statusBarView = findViewById(R.id.status_bar);
        navigationBarView = findViewById(R.id.navigation_bar_placeholder);

        Log.d("MainActivity", "WebView 控件: " + (webView != null ? "✅ 已找到" : "❌ null"));
        Log.d("MainActivity", "ProgressBar 控件: " + (progressBar != null ? "✅ 已找到" : "❌ null"));
        
        // 设置状态栏高度
        setStatusBarHeight();
        
        // 为状态栏添加长按监听器
        if (statusBarView != null) {
            // A long press on the status bar placeholder opens the menu for re-selecting a route
            // or backing up data; returning true consumes the press.
            statusBarView.setOnLongClickListener(v -> {
                showStatusBarMenu();
                return true;
            });
        }
        
        // 初始化导航栏占位视图
        if (navigationBarView != null) {
            // The navigation placeholder starts white; updateStatusBar switches it with the page's
            // dark mode.
            navigationBarView.setBackgroundColor(Color.WHITE); // 白色、不透明
        }
        
        // 设置WindowInsets监听器以支持动态导航栏变化检测
        setupWindowInsetsListener();
        
        // 设置键盘监听器
        setupKeyboardListener();
        
        WebSettings webSettings = webView.getSettings();
        
        // ============ 关键：启用 IndexedDB 持久化存储 ============
        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);
        
        // 启用 DOM Storage
        webSettings.setDomStorageEnabled(true);
        
        // 允许文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        
        // 启用缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        // 设置文本缩放为100%
        webSettings.setTextZoom(100);
        
        // 启用 DOM 存储 (IndexedDB)
        webSettings.setDomStorageEnabled(true);
        
        // 设置数据库路径（新版本可能不支持）
        try {
            // setDatabasePath is wrapped in try/catch so a failure only logs a warning and setup
            // continues.
            String dbPath = getApplicationContext().getDir("webview_databases", MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(dbPath);
        } catch (Exception e) {
            Log.w("MainActivity", "设置数据库路径失败（新版本API可能不支持）: " + e.getMessage());
        }
        
        // 使用默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        Log.i("MainActivity", "========================================");
        Log.i("MainActivity", "✅ IndexedDB 持久化配置完成！");
        Log.i("MainActivity", "📁 数据存储位置: 应用私有目录");
        Log.i("MainActivity", "   /data/user/0/com.zalbebex.chat/app_webview/");
        Log.i("MainActivity", "🔒 DOM Storage已启用: " + webSettings.getDomStorageEnabled());
        Log.i("MainActivity", "🛡️ 数据不会被系统自动清理");
        Log.i("MainActivity", "ℹ️ 只有用户手动「清除应用数据」才会删除");
        Log.i("MainActivity", "========================================");

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // With multiple windows supported, window.open and target=_blank navigations reach
        // onCreateWindow below instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);

        // 在用户代理末尾追加应用标识
        String userAgent = webSettings.getUserAgentString();
        // The suffix is appended to whatever default user agent the WebView reports, so requests
        // from this app can be recognized by the server.
        webSettings.setUserAgentString(userAgent  + " ZalbeBexChat/1.0");

        // 添加JavaScript接口支持文件处理
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        
        // 记录数据存储路径（IndexedDB、SQLite等）
        logWebViewDataPaths();

        // 设置下载监听器
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Every download goes to handleDownload, which ignores blob: and data: URLs
                // because the injected createObjectURL hook already sends that data through the
                // bridge.
                Log.d("MainActivity", "下载请求: " + url + ", MIME: " + mimeType);
                
                // 处理各种类型的URL，包括blob:和data:
                handleDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Main-frame navigations to a host other than the saved route's host are sent to
                // an external app and cancelled; subframes and same-host navigations stay in the
                // WebView. Example: route on host a, link to host b opens externally. With no
                // saved route the url is empty and its host null, so every main-frame navigation
                // with a host opens externally.
                String url = request.getUrl().toString();
                Log.d("MainActivity", "shouldOverrideUrlLoading: " + url);
                
                // 只有当前线路的站点在 WebView 内加载，其他站点在外部浏览器打开
                String routeUrl = getSharedPreferences("RoutePrefs", MODE_PRIVATE).getString("selected_route_url", "");
                if (request.isForMainFrame() && !Objects.equals(request.getUrl().getHost(), Uri.parse(routeUrl).getHost())) {
                    // A new bridge instance works here because the inner class reaches the
                    // activity's state, and openExternalLink posts its work to the UI thread.
                    new WebAppInterface().openExternalLink(url);
                    return true;
                }
                Log.d("MainActivity", "在 WebView 内加载: " + url);
                return false; // 返回 false 表示由 WebView 自己处理
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("MainActivity", "");
                Log.i("MainActivity", "🔄 页面开始加载: " + url);
                Log.i("MainActivity", "📊 显示进度条...");
                // Shown at every page start and hidden on finish or error.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After every finished load: hide the progress bar, stop treating errors as
                // first-load errors, start dark-mode polling, and inject the link and download
                // scripts again, since a new document does not keep script state from the previous
                // one.
                super.onPageFinished(view, url);
                Log.i("MainActivity", "");
                Log.i("MainActivity", "✅ 页面加载完成: " + url);
                Log.i("MainActivity", "📊 隐藏进度条...");
                progressBar.setVisibility(View.GONE);
                isFirstPageLoad = false; // 页面已加载过，之后的加载错误只提示Toast
                
                // 检查暗色模式并更新状态栏和导航栏
                Log.d("MainActivity", "注入 JavaScript...");
                // The shared Runnable instance is what onDestroy removes with removeCallbacks;
                // checkDarkMode reposts the same instance every second after this first 500 ms
                // delay.
                view.postDelayed(darkModeCheckTask, 500);
                
                // 注入链接处理器，确保外部链接在浏览器中打开
                injectLinkHandling(view);
                
                // 注入数据拦截器
                injectDownloadListener(view);
                
                Log.i("MainActivity", "✅ 所有初始化完成！");
                Log.i("MainActivity", "");
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This is the older error callback with an integer code. The progress bar is
                // hidden, and whether the user sees the backup dialog or a toast depends on
                // isFirstPageLoad.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("MainActivity", "");
                Log.e("MainActivity", "❌ 页面加载错误！");
                Log.e("MainActivity", "  错误代码: " + errorCode);
                Log.e("MainActivity", "  错误描述: " + description);
                Log.e("MainActivity", "  失败 URL: " + failingUrl);
                Log.e("MainActivity", "");
                
                progressBar.setVisibility(View.GONE);
                
                // 如果是第一次加载失败，显示错误对话框
                if (isFirstPageLoad) {
                    // Cleared before posting the dialog so a second error in the same load only
                    // gets a toast.
                    isFirstPageLoad = false;
                    runOnUiThread(() -> showPageLoadErrorDialog());
                } else {
                    // 不是第一次加载，显示简单Toast
                    Toast.makeText(MainActivity.this, "页面加载出错: " + description, Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                           FileChooserParams fileChooserParams) {
                // Flow: answer any previous callback with null, store the new one, check
                // permissions, then launch the picker; the launcher result delivers the URIs.
                Log.d("MainActivity", "文件选择器被触发");
                
                // 清理之前的回调
                if (MainActivity.this.filePathCallback != null) {
                    // A still-pending callback, e.g. one kept after a permission request, is
                    // answered with null so the WebView is not left waiting on it.
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                try {
                    // 检查文件访问权限
                    if (!hasFilePermissions()) {
                        Log.w("MainActivity", "缺少文件访问权限，请求权限");
                        // The callback stays stored and unanswered here; it is answered with null
                        // when the next chooser request arrives.
                        requestPermissions();
                        // 权限请求后，用户需要重新点击文件选择按钮
                        return true; // 返回true表示已处理
                    }
                    
                    // 创建文件选择器Intent
                    Intent intent = fileChooserParams.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*"); // 允许所有文件类型
                    
                    // 支持多文件选择（如果WebView请求的话）
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        Log.d("MainActivity", "启用多文件选择模式");
                    }

                    fileChooserLauncher.launch(intent);
                    Log.d("MainActivity", "文件选择器已启动");
                    return true;
                } catch (Exception e) {
                    // On failure the callback gets null and is cleared, and the toast is posted to
                    // the main thread.
                    Log.e("MainActivity", "启动文件选择器失败: " + e.getMessage(), e);
                    filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;
                    
                    // 在主线程显示错误消息
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "无法打开文件选择器，请检查应用权限", Toast.LENGTH_LONG).show();
                    });
                    return false;
                }
            }
            
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Only gesture-initiated windows are handled: the focused element's href, or the
                // current location, is read by script and opened externally. No window is created,
                // since false is returned on every path.
                Log.d("MainActivity", "WebChromeClient.onCreateWindow 被调用, isUserGesture: " + isUserGesture);
                
                // 如果用户手势触发的新窗口，尝试获取URL并在外部浏览器打开
                if (isUserGesture) {
                    // 使用JavaScript获取即将点击的链接URL
                    view.evaluateJavascript(
                        "document.activeElement ? document.activeElement.href : window.location.href",
                        result -> {
                            // evaluateJavascript returns a JSON-encoded value: a string comes back
                            // wrapped in quotes, which are stripped, and a null or undefined
                            // result comes back as the literal null, which is skipped.
                            if (result != null && !result.equals("null")) {
                                // 去掉引号
                                String url = result.replace("\"", "");
                                Log.d("MainActivity", "onCreateWindow获取到URL: " + url);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.e("MainActivity", "onCreateWindow打开链接失败: " + e.getMessage());
                                }
                            }
                        }
                    );
                }
                return false; // 返回false，不创建新窗口
            }
        });

        // 页面在 fetchAndShowRouteSelector() 中选择线路后加载
        
        Log.i("MainActivity", "");
        Log.i("MainActivity", "✅ WebView 初始化完成！");
        Log.i("MainActivity", "  - WebSettings 配置完成");
        Log.i("MainActivity", "  - WebViewClient 已设置");
        Log.i("MainActivity", "  - WebChromeClient 已设置");
        Log.i("MainActivity", "  - JavaScript 接口已添加");
        Log.i("MainActivity", "  - 下载监听器已设置");
        Log.i("MainActivity", "WebView 准备就绪，等待加载URL...");
        Log.i("MainActivity", "");
    }
    
    /**
     * 处理下载请求：blob/data URL 由 JavaScript 拦截器处理，其余交给 DownloadManager
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // blob: and data: URLs are left alone here because the injected createObjectURL hook
        // already handles them; every other URL goes to DownloadManager. Exceptions, such as a URL
        // DownloadManager rejects, end in a toast.
        try {
            // 检查是否为 blob 或 data URL
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                Log.d("MainActivity", "检测到blob下载请求，已由拦截器处理: " + url);
                // 不需要额外处理，已由JavaScript拦截器处理
            } else {
                // 普通下载处理
                handleRegularDownload(url, userAgent, contentDisposition, mimeType);
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "下载处理失败: " + e.getMessage());
            Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 处理blob URL下载
     */
    private void handleBlobDownload(String blobUrl, String mimeType, String contentDisposition) {
        String fileName = getFileName(contentDisposition, mimeType);
        Log.d("MainActivity", "开始处理blob下载: " + blobUrl + " -> " + fileName);
        
        String js = "javascript:(function() {" +
                   "console.log('开始处理blob URL:', '" + blobUrl + "');" +
                   "try {" +
                   "var blobUrl = '" + blobUrl + "';" +
                   "if (window.downloadBlob) {" +
                   "console.log('找到全局blob引用');" +
                   "var reader = new FileReader();" +
                   "reader.onload = function() {" +
                   "var base64 = reader.result.split(',')[1];" +
                   "console.log('base64转换完成，长度:', base64.length);" +
                   "Android.saveBlobData(base64, '" + fileName + "');" +
                   "};" +
                   "reader.onerror = function() {" +
                   "console.error('FileReader错误:', reader.error);" +
                   "Android.showError('文件读取失败');" +
                   "};" +
                   "reader.readAsDataURL(window.downloadBlob);" +
                   "} else {" +
                   "console.log('尝试fetch方式');" +
                   "fetch(blobUrl).then(function(response) {" +
                   "if (!response.ok) {" +
                   "throw new Error('Network response was not ok: ' + response.status);" +
                   "}" +
                   "return response.blob();" +
                   "}).then(function(blob) {" +
                   "console.log('blob获取成功，大小:', blob.size);" +
                   "var reader = new FileReader();" +
                   "reader.onload = function() {" +
                   "var base64 = reader.result.split(',')[1];" +
                   "console.log('base64转换完成，长度:', base64.length);" +
                   "Android.saveBlobData(base64, '" + fileName + "');" +
                   "};" +
                   "reader.onerror = function() {" +
                   "console.error('FileReader错误:', reader.error);" +
                   "Android.showError('文件读取失败');" +
                   "};" +
                   "reader.readAsDataURL(blob);" +
                   "}).catch(function(error) {" +
                   "console.error('fetch失败:', error);" +
                   "console.log('尝试创建下载链接');" +
                   "var link = document.createElement('a');" +
                   "link.href = blobUrl;" +
                   "link.download = '" + fileName + "';" +
                   "link.style.display = 'none';" +
                   "document.body.appendChild(link);" +
                   "link.click();" +
                   "document.body.removeChild(link);" +
                   "Android.showError('已尝试触发浏览器下载');" +
                   "});" +
                   "}" +
                   "} catch(e) {" +
                   "console.error('blob处理异常:', e);" +
                   "Android.showError('blob处理异常: ' + e.message);" +
                   "}" +
                   "})()";
        
        webView.evaluateJavascript(js, null);
    }
    
    /**
     * 处理普通文件下载
     */
    private void handleRegularDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // URLUtil.guessFileName derives the name from Content-Disposition, the URL path or the
        // MIME type; e.g. a URL ending in report.pdf with no disposition yields report.pdf. The
        // file lands in the public Downloads directory and the notification stays after
        // completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("下载文件");
        request.setDescription("正在下载: " + fileName);
        
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
        
        Toast.makeText(this, "开始下载: " + fileName, Toast.LENGTH_SHORT).show();
        Log.d("MainActivity", "开始普通下载: " + fileName);
    }
    
    /**
     * 根据Content-Disposition和MIME类型获取文件名
     */
    private String getFileName(String contentDisposition, String mimeType) {
        String fileName = "export_data";
        
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            String[] parts = contentDisposition.split("filename=");
            if (parts.length > 1) {
                fileName = parts[1].replaceAll("[\"']", "").trim();
            }
        }
        
        if (mimeType != null) {
            if (mimeType.contains("json")) {
                fileName += fileName.endsWith(".json") ? "" : ".json";
            } else if (mimeType.contains("text")) {
                fileName += fileName.endsWith(".txt") ? "" : ".txt";
            } else if (mimeType.contains("csv")) {
                fileName += fileName.endsWith(".csv") ? "" : ".csv";
            }
        } else {
            fileName += ".json"; // 默认JSON格式
        }
        
        return fileName;
    }
    
    /**
     * 将blob数据保存到文件
     */
    private void saveBlobToFile(String base64Data, String fileName) throws IOException {
        // Decodes base64 with DEFAULT flags, then picks the MediaStore writer from API level Q
        // upward or a direct file write below it.
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        
        Log.d("MainActivity", "开始保存文件: " + fileName + ", 数据大小: " + data.length + " bytes");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用 MediaStore API
            saveFileWithMediaStore(data, fileName);
        } else {
            // Android 9 及以下使用传统文件方式
            saveFileTraditional(data, fileName);
        }
    }
    
    /**
     * 使用 MediaStore API 保存文件 (Android 10+)
     */
    private void saveFileWithMediaStore(byte[] data, String fileName) throws IOException {
        // Creates a Downloads entry named with a timestamp suffix and a MIME type from the
        // extension, then writes all bytes at once. A null insert or null stream becomes an
        // IOException that the callers turn into a failure toast.
        ContentResolver resolver = getContentResolver();
        
        // 为新文件添加时间戳，避免重名
        String uniqueFileName = getUniqueFileName(fileName);
        
        // 准备文件信息
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Downloads.DISPLAY_NAME, uniqueFileName);
        contentValues.put(MediaStore.Downloads.MIME_TYPE, getMimeType(uniqueFileName));
        contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        
        // 插入文件条目
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        
        if (uri != null) {
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                if (outputStream != null) {
                    outputStream.write(data);
                    outputStream.flush();
                    Log.d("MainActivity", "文件已通过MediaStore保存: " + uniqueFileName + " -> " + uri.toString());
                } else {
                    throw new IOException("无法打开输出流");
                }
            }
        } else {
            throw new IOException("无法创建MediaStore条目");
        }
    }
    
    /**
     * 生成唯一的文件名（使用时间戳）
     */
    private String getUniqueFileName(String fileName) {
        // 使用时间戳确保文件名唯一
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Example: export_data.json with timestamp 123 becomes export_data_123.json. A name whose
        // only dot is the first character, like .json, gets the suffix at the end: .json_123. The
        // millisecond timestamp is what separates two saves of the same name.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            String nameWithoutExt = fileName.substring(0, lastDotIndex);
            String extension = fileName.substring(lastDotIndex);
            return nameWithoutExt + "_" + timestamp + extension;
        } else {
            return fileName + "_" + timestamp;
        }
    }
    
    /**
     * 传统文件保存方式 (Android 9 及以下)
     */
    private void saveFileTraditional(byte[] data, String fileName) throws IOException {
        // 获取Downloads目录
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates Downloads if needed, resolves a timestamped name inside it, writes the bytes,
        // and broadcasts a media scan so the file shows up for other apps.
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        
        // 处理重复文件名
        String uniqueFileName = getUniqueFileName(fileName);
        // resolveInDirectory rejects names that would resolve outside the Downloads directory.
        File file = resolveInDirectory(downloadsDir, uniqueFileName);
        
        // 写入文件
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
        }
        
        // 通知媒体库更新
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
        
        Log.d("MainActivity", "文件已传统方式保存到: " + file.getAbsolutePath());
    }
    
    /**
     * 在指定目录下解析文件，文件必须位于该目录之内
     */
    private File resolveInDirectory(File directory, String name) throws IOException {
        // Canonical paths resolve .. segments and links, so a name like ../a.txt resolves to the
        // parent directory and fails the prefix check. The separator is appended to the base so a
        // sibling such as Downloads2 does not pass as being inside Downloads.
        File file = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("无效的文件名: " + name);
        }
        return file;
    }

    /**
     * 根据文件名获取MIME类型
     */
    private String getMimeType(String fileName) {
        // Everything after the last dot, lowercased; e.g. DATA.JSON maps to application/json. A
        // name with no dot uses the whole name as extension, and anything unrecognized, including
        // .dat from the download hook, becomes application/octet-stream.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        switch (extension) {
            case "json": return "application/json";
            case "txt": return "text/plain";
            case "csv": return "text/csv";
            default: return "application/octet-stream";
        }
    }
    
    /**
     * 注入链接处理器，确保外部链接在外部浏览器打开
     */
    private void injectLinkHandling(WebView view) {
        // Overrides window.open so every call goes to openExternalLink and returns null to the
        // page, and adds a capture-phase mousedown listener that walks up to the nearest anchor;
        // anchors with target _blank open externally and the event is stopped. The script returns
        // early if the Android bridge is missing. Other anchors are left to the WebView and
        // shouldOverrideUrlLoading.
        String js = "javascript:(function() {" +
                   // 检查Android接口是否可用
                   "if (typeof Android === 'undefined') {" +
                   "console.error('[CyChat] Android接口不可用！');" +
                   "return;" +
                   "}" +
                   // 重写window.open方法
                   "var originalWindowOpen = window.open;" +
                   "window.open = function(url, target, features) {" +
                   "try {" +
                   "Android.openExternalLink(url);" +
                   "} catch(e) {" +
                   "console.error('[CyChat] 调用Android接口失败:', e);" +
                   "}" +
                   "return null;" +
                   "};" +
                   
                   // 处理点击事件 - 更早的捕获阶段
                   "document.addEventListener('mousedown', function(e) {" +
                   "var target = e.target;" +
                   "var clickedElement = target;" +
                   
                   // 向上查找最近的a标签
                   "while(target && target.tagName !== 'A') {" +
                   "target = target.parentNode;" +
                   "if (target === document.body) break;" +
                   "}" +
                   
                   // 如果找到了a标签
                   "if(target && target.tagName === 'A') {" +
                   "var href = target.href;" +
                   "var targetAttr = target.target;" +
                   
                   // 只检查是否是 target='_blank'，如果是则在外部浏览器打开
                   "var isBlank = targetAttr === '_blank';" +
                   "if (href && isBlank) {" +
                   // 立即阻止默认行为和事件冒泡
                   "e.preventDefault();" +
                   "e.stopPropagation();" +
                   "e.stopImmediatePropagation();" +
                   "try {" +
                   "Android.openExternalLink(href);" +
                   "} catch(err) {" +
                   "console.error('[CyChat] Android调用失败:', err);" +
                   "}" +
                   "return false;" +
                   "}" +
                   "}" +
                   "}, true);" + // 使用捕获阶段
                   "})()";
        
        // The script affects only the current document, which is why onPageFinished calls this
        // after each load.
        view.evaluateJavascript(js, null);
        Log.d("MainActivity", "已注入链接处理器");
    }
    
    /**
     * 注入数据下载拦截器，确保所有导出文件都能保存
     */
    private void injectDownloadListener(WebView view) {
        // Wraps URL.createObjectURL. Non-empty blobs other than images under 50 MB are copied out:
        // a repeat of the same size and type within 2 seconds is skipped, the name gets .json,
        // .csv, .txt or .dat by checking the type in that order, so text/csv gives
        // export_data.csv, and the real object URL is still returned so the page continues
        // normally. A click listener on elements whose text or class mentions export or download
        // saves, 500 ms later, the first data-export or data-download attribute found as
        // export_data.json.
        String js = "javascript:(function() {" +
            // 重写URL.createObjectURL来确保blob能被正确处理
            // 但排除表情包相关的blob，避免影响表情包功能
            "var originalCreateObjectURL = URL.createObjectURL;" +
            "var lastBlobHash = '';" +  // 记录上次处理的blob哈希，避免重复处理
            "var lastBlobTime = 0;" +   // 记录上次处理的时间
            "URL.createObjectURL = function(obj) {" +
                "if (obj instanceof Blob && obj.size > 0) {" +
                    // 检查是否可能是表情包Blob（图片类型且大小适中）
                    "var isImageBlob = obj.type && (obj.type.startsWith('image/') || " +
                                        "obj.type.includes('png') || " +
                                        "obj.type.includes('jpg') || " +
                                        "obj.type.includes('jpeg') || " +
                                        "obj.type.includes('gif') || " +
                                        "obj.type.includes('webp'));" +
                    "var isSmallBlob = obj.size < 50 * 1024 * 1024;" +  // 50MB以下
                    
                    // 如果是图片且不是太大，可能是表情包，直接返回原始URL
                    "if (isImageBlob && isSmallBlob) {" +
                        "return originalCreateObjectURL.call(this, obj);" +
                    "}" +
                    
                    // 检查是否是重复的blob（避免多次处理同一个blob）
                    "var currentTime = Date.now();" +
                    "var blobHash = obj.size + '_' + obj.type;" +
                    
                    // 如果是相同的blob且在2秒内，跳过处理
                    "if (blobHash === lastBlobHash && (currentTime - lastBlobTime) < 2000) {" +
                        "return originalCreateObjectURL.call(this, obj);" +
                    "}" +
                    
                    "lastBlobHash = blobHash;" +
                    "lastBlobTime = currentTime;" +
                    
                    // 根据MIME类型确定文件扩展名
                    "var fileName = 'export_data';" +
                    "if (obj.type.includes('json')) fileName += '.json';" +
                    "else if (obj.type.includes('csv')) fileName += '.csv';" +
                    "else if (obj.type.includes('text')) fileName += '.txt';" +
                    "else fileName += '.dat';" +
                    
                    // 开始传输：大于2MB分块传输
                    "if (obj.size > 2 * 1024 * 1024) {" +
                        "Android.startLargeFileTransfer(fileName, obj.size);" +
                        "var chunkSize = 2 * 1024 * 1024;" +
                        "var chunks = Math.ceil(obj.size / chunkSize);" +
                        "var currentChunk = 0;" +
                        "var processedChunks = new Set();" +  // 跟踪已处理的分块
                        "function readChunk() {" +
                            "if (currentChunk >= chunks) {" +
                                "Android.finishLargeFileTransfer();" +
                                "return;" +
                            "}" +
                            
                            // 检查是否已经处理过这个分块
                            "if (processedChunks.has(currentChunk)) {" +
                                "currentChunk++;" +
                                "setTimeout(readChunk, 10);" +
                                "return;" +
                            "}" +
                            "processedChunks.add(currentChunk);" +
                            
                            "var start = currentChunk * chunkSize;" +
                            "var end = Math.min(start + chunkSize, obj.size);" +
                            "var chunk = obj.slice(start, end);" +
                            
                            "var reader = new FileReader();" +
                            "reader.onload = function() {" +
                                "var base64 = reader.result.split(',')[1];" +
                                "Android.appendLargeFileChunk(base64, currentChunk, chunks);" +
                                "currentChunk++;" +
                                "setTimeout(readChunk, 100);" +
                            "};" +
                            "reader.readAsDataURL(chunk);" +
                        "}" +
                        "readChunk();" +
                    "} else {" +
                        "Android.startSmallFileTransfer(fileName, obj.size);" +
                        "setTimeout(function() {" +
                            "var reader = new FileReader();" +
                            "reader.onload = function() {" +
                                "var base64 = reader.result.split(',')[1];" +
                                "Android.saveBlobData(base64, fileName);" +
                            "};" +
                            "reader.readAsDataURL(obj);" +
                        "}, 200);" +
                    "}" +
                "}" +
                "return originalCreateObjectURL.call(this, obj);" +
            "};" +
            
            // 拦截下载按钮点击
            "document.addEventListener('click', function(e) {" +
                "var target = e.target;" +
                "if (target && (target.textContent.includes('导出') || " +
                    "target.textContent.includes('下载') || " +
                    "target.textContent.includes('export') || " +
                    "target.textContent.includes('download') || " +
                    "target.className.includes('download') || " +
                    "target.className.includes('export'))) {" +
                    "setTimeout(function() {" +
                        "var dataElements = document.querySelectorAll('[data-export], [data-download]');" +
                        "for (var i = 0; i < dataElements.length; i++) {" +
                            "var data = dataElements[i].dataset.export || dataElements[i].dataset.download;" +
                            "if (data) {" +
                                "Android.saveTextData(data, 'export_data.json');" +
                                "return;" +
                            "}" +
                        "}" +
                    "}, 500);" +
                "}" +
            "}, true);" +
            
        "})()";
        
        // Blobs over 2 MiB use the chunked path: startLargeFileTransfer, then 2 MiB slices read
        // one at a time with 100 ms between them and sent to appendLargeFileChunk with index and
        // count, then finishLargeFileTransfer. Example: a 5 MiB blob gives 3 chunks of 2, 2 and 1
        // MiB. The slice size must equal the 2 MiB offset in appendLargeFileChunk's seek, and the
        // threshold matches showProgressDialog's. Smaller blobs open the progress dialog and reach
        // saveBlobData 200 ms later.
        view.evaluateJavascript(js, null);
        Log.d("MainActivity", "已注入数据拦截器");
    }
    
    /**
     * 键盘监听器 - 根据可见区域高度变化检测键盘弹出/收起
     */
    private void setupKeyboardListener() {
        // Detects the keyboard from changes in the visible display frame height: a drop of more
        // than 200 px is a show with that difference as height, a rise of more than 200 px is a
        // hide. Example: 2200 to 1400 px calls onKeyboardShown(800).
        final View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousHeight = 0;
            
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int currentHeight = r.bottom - r.top;
                
                // Zero means no measurement yet, so the first layout pass only records a height.
                if (previousHeight != 0) {
                    int heightDiff = previousHeight - currentHeight;
                    
                    // 高度变化超过200px时触发
                    if (heightDiff > 200) {
                        Log.d("MainActivity", "键盘弹出，高度差: " + heightDiff);
                        onKeyboardShown(heightDiff);
                    } else if (heightDiff < -200) {
                        Log.d("MainActivity", "键盘收起，高度差: " + heightDiff);
                        onKeyboardHidden();
                    }
                }
                
                previousHeight = currentHeight;
            }
        });
    }
    
    /**
     * 键盘弹出时的处理
     */
    private void onKeyboardShown(int keyboardHeight) {
        // 调整WebView大小，为键盘留出空间
        if (webView != null) {
            // The cast assumes the WebView sits in a parent that gives it MarginLayoutParams; the
            // bottom margin equals the measured height drop, and the insets listener reads a
            // nonzero margin as the keyboard being up.
            ViewGroup.MarginLayoutParams params = 
                (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            params.bottomMargin = keyboardHeight;
            webView.setLayoutParams(params);
            
            // 隐藏导航栏占位视图，避免双重适配
            if (navigationBarView != null) {
                navigationBarView.setVisibility(View.GONE);
            }
        }
        // 清除WebView底部内边距，避免输入框上方空白
        if (webView != null) {
            webView.setPadding(webView.getPaddingLeft(), webView.getPaddingTop(),
                             webView.getPaddingRight(), 0);
        }
    }
    
    /**
     * 键盘收起时的处理
     */
    private void onKeyboardHidden() {
        // Reverses onKeyboardShown: margin back to 0, placeholder visible, and padding recomputed
        // through setNavigationBarPadding rather than restored from a saved value.
        if (webView != null) {
            ViewGroup.MarginLayoutParams params = 
                (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            params.bottomMargin = 0;
            webView.setLayoutParams(params);
            
            // 显示导航栏占位视图
            if (navigationBarView != null) {
                navigationBarView.setVisibility(View.VISIBLE);
            }
            
            // 重新设置导航栏适配，而不是强制使用固定值
            setNavigationBarPadding();
        }
    }
    
    /**
     * 检查暗色模式并更新系统栏颜色
     */
    private void checkDarkMode() {
        // Asks the page whether the root element has the dark class. Colors are updated only on a
        // change, and the same Runnable is reposted every second, making this a polling loop that
        // ends when onDestroy removes the pending post.
        webView.evaluateJavascript(
            "javascript:(function() {" +
            "return document.documentElement.classList.contains('dark');" +
            "})()",
            result -> {
                // The result arrives as the text true or false; null, the literal null, or any
                // other text parses as false, so a page that cannot answer counts as light.
                boolean isDark = Boolean.parseBoolean(result != null ? result.replace("\"", "") : "false");
                
                if (isDark != lastDarkMode) {
                    Log.d("MainActivity", "深色模式切换: " + (isDark ? "深色" : "浅色"));
                    updateStatusBar(isDark);
                    lastDarkMode = isDark;
                }
                
                // 继续监控
                webView.postDelayed(darkModeCheckTask, 1000);
            }
        );
    }
    
    /**
     * 更新状态栏和导航栏颜色
     */
    private void updateStatusBar(boolean isDark) {
        // Dark pages get the dark placeholder color and the light-status-bar flag cleared, so
        // icons draw light; light pages get white and the flag set, so icons draw dark. Posting to
        // the UI thread is harmless here since the evaluateJavascript callback already runs there.
        runOnUiThread(() -> {
            // 更新状态栏
            if (statusBarView != null) {
                if (isDark) {
                    statusBarView.setBackgroundColor(Color.parseColor("#1f2937"));
                    // 深色背景使用浅色文字图标
                    getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() & 
                        ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    );
                } else {
                    statusBarView.setBackgroundColor(Color.WHITE);
                    // 浅色背景使用深色文字图标
                    getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() | 
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    );
                }
            }
            
            // 更新导航栏占位视图
            if (navigationBarView != null) {
                if (isDark) {
                    navigationBarView.setBackgroundColor(Color.parseColor("#1f2937"));
                } else {
                    navigationBarView.setBackgroundColor(Color.WHITE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查权限结果
            boolean allGranted = true;
            // An empty results array, which happens when the request is interrupted, leaves
            // allGranted true and shows no toast.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (!allGranted) {
                Toast.makeText(this, "需要文件访问权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 显示进度弹窗
     */
    private void showProgressDialog(String fileName, long totalBytes) {
        // 如果已经显示，先关闭它
        if (progressDialog != null && progressDialog.isShowing()) {
            // Only one progress dialog exists at a time; a visible one is dismissed, and its view
            // fields cleared, before the new one is built.
            dismissProgressDialog();
        }
        
        // 创建弹窗 - 使用自定义布局
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // 加载自定义布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);
        
        // 设置弹窗为不可取消
        builder.setCancelable(false);
        
        // 获取弹窗中的控件
        pbProgress = dialogView.findViewById(R.id.pb_progress);
        tvProgressTitle = dialogView.findViewById(R.id.tv_progress_title);
        tvProgressPercentage = dialogView.findViewById(R.id.tv_progress_percentage);
        tvProgressDetails = dialogView.findViewById(R.id.tv_progress_details);
        tvFileName = dialogView.findViewById(R.id.tv_file_name);
        tvSaveLocation = dialogView.findViewById(R.id.tv_save_location);
        btnCancelTransfer = dialogView.findViewById(R.id.btn_cancel_transfer);
        
        // 初始化进度
        pbProgress.setProgress(0);
        tvProgressPercentage.setText("0%");
        
        // 根据是大文件传输还是普通导出显示不同内容
        if (totalBytes > 2 * 1024 * 1024) {
            // 大文件传输 - 显示分块信息和取消按钮
            tvProgressTitle.setText("分块传输中...");
            // Over 2 MiB counts as a chunked transfer, the same threshold the injected script
            // uses, so only those get the cancel button: a 3 MiB export shows it, a 1 MiB export
            // does not.
            tvProgressDetails.setText("0/0 分块 (0MB)");
            isLargeFileTransfer = true;
            btnCancelTransfer.setVisibility(View.VISIBLE);
            // Cancel discards the temporary file; chunks still coming from the page are then
            // ignored because the writer is null.
            btnCancelTransfer.setOnClickListener(v -> cancelLargeFileTransfer());
        } else {
            // 普通导出 - 显示保存进度
            tvProgressTitle.setText("文件保存中...");
            tvProgressDetails.setText("准备保存 (" + formatFileSize(totalBytes) + ")");
            isLargeFileTransfer = false;
            btnCancelTransfer.setVisibility(View.GONE);
        }
        
        // 设置文件名和保存位置
        tvFileName.setText(fileName);
        tvSaveLocation.setText("保存到: Downloads");
        
        progressDialog = builder.create();
        progressDialog.show();
        
        // The MB figure in the log is integer division, so 1.5 MB logs as 1.
        Log.d("MainActivity", "显示进度弹窗: " + fileName + " (" + (totalBytes/1024/1024) + "MB)");
    }

    /**
     * 更新进度弹窗
     */
    private void updateProgressDialog(int percentage, int chunks, int totalChunks, long totalBytes) {
        // Details text: chunk counts when totalChunks is above 1, a completed message at 100
        // percent, otherwise the preparing message; startSmallFileTransfer passes totalChunks 1 at
        // 0 percent, and saveBlobData passes 100 and 1.
        if (progressDialog != null && progressDialog.isShowing() 
            && pbProgress != null && tvProgressPercentage != null && tvProgressDetails != null) {
            // 更新进度条和百分比
            pbProgress.setProgress(percentage);
            tvProgressPercentage.setText(percentage + "%");
            
            // 根据传输类型更新详细信息
            if (totalChunks > 1) {
                // 分块传输 - 显示分块进度
                tvProgressDetails.setText(chunks + "/" + totalChunks + " 分块 (" + formatFileSize(totalBytes) + ")");
            } else if (percentage == 100) {
                // 保存完成
                tvProgressDetails.setText("保存完成 (" + formatFileSize(totalBytes) + ")");
            } else {
                // 准备保存
                tvProgressDetails.setText("准备保存 (" + formatFileSize(totalBytes) + ")");
            }
        }
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long bytes) {
        // Examples: 512 gives 512B, 1536 gives 1.5KB, 3145728 gives 3.0MB. String.format uses the
        // default locale, so the decimal separator follows it.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        } else {
            return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
        }
    }

    /**
     * 清理临时文件
     */
    private void cleanupTempFile() {
        // Resets the chunked-transfer state and dismisses the dialog. It is also called at the
        // start of every large transfer and from onDestroy, so the null checks let it run when
        // nothing is in flight.
        try {
            if (currentFileWriter != null) {
                currentFileWriter.close();
                currentFileWriter = null;
            }
            if (currentTempFile != null && currentTempFile.exists()) {
                currentTempFile.delete();
                currentTempFile = null;
            }
            currentFileName = "";
            receivedChunkFlags = null; // 清理分块标记
            receivedChunks = 0;
            expectedChunks = 0;
            dismissProgressDialog(); // 关闭进度弹窗
        } catch (Exception e) {
            Log.e("MainActivity", "清理临时文件失败: " + e.getMessage());
        }
    }

    /**
     * 取消大文件传输
     */
    private void cancelLargeFileTransfer() {
        // After this, appendLargeFileChunk ignores further chunks because the writer is null, and
        // finishLargeFileTransfer only dismisses, so a page that keeps sending after cancel
        // produces no file.
        Log.d("MainActivity", "用户取消大文件传输");
        
        try {
            // 清理临时文件
            cleanupTempFile();
            
            // 显示取消提示
            Toast.makeText(this, "传输已取消", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Log.e("MainActivity", "取消传输时出错: " + e.getMessage(), e);
        }
    }

    /**
     * 关闭进度弹窗
     */
    private void dismissProgressDialog() {
        // Does nothing when no dialog exists, so the error paths may call it more than once;
        // nulling the views makes updateProgressDialog skip any late progress.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            pbProgress = null;
            tvProgressTitle = null;
            tvProgressPercentage = null;
            tvProgressDetails = null;
            tvFileName = null;
            tvSaveLocation = null;
            btnCancelTransfer = null;
            isLargeFileTransfer = false;
            Log.d("MainActivity", "关闭进度弹窗");
        }
    }

    /**
     * JavaScript接口，供WebView调用
     */
    private class WebAppInterface {
        /**
         * 开始小文件传输（不分块）
         */
        @JavascriptInterface
        public void startSmallFileTransfer(final String fileName, final long totalSize) {
            // Bridge methods are called on a WebView background thread, not the main thread, so
            // dialog and file work is posted with runOnUiThread. This opens the small-file dialog
            // at 0 percent; saveBlobData completes it.
            Log.d("MainActivity", "开始小文件传输: " + fileName + ", 大小: " + totalSize + " bytes");
            runOnUiThread(() -> {
                showProgressDialog(fileName, totalSize);
                updateProgressDialog(0, 0, 1, totalSize);
            });
        }
        
        /**
         * 接收blob数据并保存到文件
         */
        @JavascriptInterface
        public void saveBlobData(final String base64Data, final String fileName) {
            // 简单的防重复机制
            String dataHash = String.valueOf(base64Data.hashCode());
            // Duplicate filter: compares String.hashCode of the whole base64 text with the last
            // saved payload, and equal hashes within 3000 ms are skipped.
            long currentTime = System.currentTimeMillis();
            
            // 如果数据相同且时间接近（3秒内），跳过保存
            if (dataHash.equals(lastSavedHash) && (currentTime - lastSaveTime) < 3000) {
                Log.d("MainActivity", "检测到重复数据，跳过保存: " + fileName);
                // The page already opened a progress dialog for this export via
                // startSmallFileTransfer, so a skipped save still has to close it.
                runOnUiThread(MainActivity.this::dismissProgressDialog); // 关闭页面为这次导出打开的进度弹窗
                return;
            }
            
            lastSavedHash = dataHash;
            lastSaveTime = currentTime;
            
            Log.d("MainActivity", "接收到blob数据，文件名: " + fileName + ", base64长度: " + base64Data.length());
            
            runOnUiThread(() -> {
                try {
                    // 先更新进度为100%
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // The base64 is decoded here only to show the byte count, and decoded
                        // again in saveBlobToFile for writing.
                        updateProgressDialog(100, 1, 1, Base64.decode(base64Data, Base64.DEFAULT).length);
                    }
                    
                    saveBlobToFile(base64Data, fileName);
                    
                    // 延迟一下再关闭弹窗，让用户看到完成状态
                    new Handler().postDelayed(() -> {
                        // The Handler is created inside the UI runnable, so it binds to the main
                        // looper; the 800 ms delay leaves the 100 percent state visible before the
                        // dialog closes.
                        dismissProgressDialog();
                        Toast.makeText(MainActivity.this, "导出成功: " + fileName, Toast.LENGTH_SHORT).show();
                    }, 800);
                    
                } catch (Exception e) {
                    // A save failure closes the dialog at once and shows the exception message in
                    // a long toast.
                    Log.e("MainActivity", "保存blob数据失败: " + e.getMessage(), e);
                    dismissProgressDialog(); // 出错时也关闭弹窗
                    Toast.makeText(MainActivity.this, "导出失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        
        /**
         * 显示错误信息
         */
        @JavascriptInterface
        public void showError(final String error) {
            // Messages containing either filtered word are only logged; all others show a generic
            // failure toast rather than the message itself.
            Log.e("MainActivity", "JavaScript错误: " + error);
            runOnUiThread(() -> {
                // 过滤一些不重要的错误信息
                if (!error.contains("网络") && !error.contains("已取消")) {
                    Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * 在外部浏览器打开链接
         */
        @JavascriptInterface
        public void openExternalLink(final String url) {
            // ACTION_VIEW lets the system pick an app for the URL; when none can handle it,
            // startActivity throws and the user gets a toast instead.
            Log.d("MainActivity", "打开外部链接: " + url);
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivity", "打开外部链接失败: " + e.getMessage());
                    Toast.makeText(MainActivity.this, "无法打开链接: " + url, Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * 保存文本数据到文件
         */
        @JavascriptInterface
        public void saveTextData(final String data, final String fileName) {
            // 简单的防重复机制
            String dataHash = String.valueOf(data.hashCode());
            // Shares lastSavedHash and lastSaveTime with saveBlobData, so the 3000 ms duplicate
            // window spans both methods. Unlike blob saves, no progress dialog is involved.
            long currentTime = System.currentTimeMillis();
            
            // 如果数据相同且时间接近（3秒内），跳过保存
            if (dataHash.equals(lastSavedHash) && (currentTime - lastSaveTime) < 3000) {
                Log.d("MainActivity", "检测到重复文本数据，跳过保存: " + fileName);
                return;
            }
            
            lastSavedHash = dataHash;
            lastSaveTime = currentTime;
            
            Log.d("MainActivity", "接收到文本数据，文件名: " + fileName + ", 数据长度: " + data.length());
            
            runOnUiThread(() -> {
                try {
                    // Text is encoded as UTF-8 and saved through the same per-version writers as
                    // blob data, so it also gets a timestamped name.
                    byte[] bytes = data.getBytes("UTF-8");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveFileWithMediaStore(bytes, fileName);
                    } else {
                        saveFileTraditional(bytes, fileName);
                    }
                    Toast.makeText(MainActivity.this, "导出成功: " + fileName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("MainActivity", "保存文本数据失败: " + e.getMessage(), e);
                    Toast.makeText(MainActivity.this, "导出失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * 开始大文件传输
         */
        @JavascriptInterface
        public void startLargeFileTransfer(final String fileName, final long totalSize) {
            // Everything after the log runs on the main thread, in the same queue as the later
            // chunk calls, so the writer exists before the first chunk is handled.
            Log.d("MainActivity", "开始大文件传输: " + fileName + ", 大小: " + (totalSize/1024/1024) + "MB");
            
            runOnUiThread(() -> {
                try {
                    // 清理之前的临时文件
                    cleanupTempFile();
                    
                    // 初始化新的传输
                    currentFileName = fileName;
                    expectedFileSize = totalSize;
                    receivedChunks = 0;
                    expectedChunks = 0;
                    receivedChunkFlags = null; // 清理分块标记
                    
                    // 创建临时文件
                    currentTempFile = resolveInDirectory(getCacheDir(), "temp_" + fileName);
                    // The temp file lives in the cache directory as temp_ plus the page's name,
                    // checked to stay inside that directory; opening it in rw mode creates it if
                    // missing.
                    currentFileWriter = new RandomAccessFile(currentTempFile, "rw");
                    
                    // 显示进度弹窗
                    showProgressDialog(fileName, totalSize);
                    
                } catch (Exception e) {
                    Log.e("MainActivity", "创建临时文件失败: " + e.getMessage(), e);
                    dismissProgressDialog(); // 出错时关闭弹窗
                    Toast.makeText(MainActivity.this, "创建临时文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * 接收并写入分块数据
         */
        @JavascriptInterface
        public void appendLargeFileChunk(final String base64Data, final int chunkIndex, final int totalChunks) {
            // Each chunk is handled on the main thread in arrival order. It is ignored without a
            // writer (cancelled or failed start), when out of range, or when already received;
            // otherwise it is written at its own offset, so chunks arriving in any order still
            // land in place.
            runOnUiThread(() -> {
                try {
                    if (currentFileWriter == null) {
                        Log.w("MainActivity", "文件写入器未初始化，忽略分块 " + chunkIndex);
                        return;
                    }
                    
                    // 初始化分块标记数组
                    if (receivedChunkFlags == null) {
                        // The first chunk fixes the expected count for the whole transfer.
                        receivedChunkFlags = new boolean[totalChunks];
                        expectedChunks = totalChunks;
                    }
                    
                    // 检查索引有效性
                    if (chunkIndex < 0 || chunkIndex >= receivedChunkFlags.length) {
                        Log.w("MainActivity", "无效的分块索引: " + chunkIndex);
                        return;
                    }
                    
                    // 防止重复写入同一分块
                    if (receivedChunkFlags[chunkIndex]) {
                        Log.d("MainActivity", "分块 " + (chunkIndex + 1) + "/" + totalChunks + " 已接收，跳过");
                        return;
                    }
                    
                    receivedChunkFlags[chunkIndex] = true;
                    
                    Log.d("MainActivity", "写入分块 " + (chunkIndex + 1) + "/" + totalChunks + 
                          ", base64长度: " + base64Data.length());
                    
                    // 解码base64数据
                    byte[] chunkData = Base64.decode(base64Data, Base64.DEFAULT);
                    
                    // 定位到正确的位置并写入
                    long position = (long) chunkIndex * (2 * 1024 * 1024);
                    // The offset is index times 2 MiB, matching the script's slice size; e.g.
                    // index 2 starts at 4194304. The long cast keeps indexes of 1024 and above
                    // from overflowing int.
                    currentFileWriter.seek(position);
                    currentFileWriter.write(chunkData);
                    
                    // 更新接收分块数（计算实际接收的数量）
                    receivedChunks = 0;
                    // The received count is recomputed from the flags rather than incremented, so
                    // it always equals the number of distinct chunks written.
                    for (boolean received : receivedChunkFlags) {
                        if (received) receivedChunks++;
                    }
                    
                    // 更新进度
                    int percentage = (receivedChunks * 100) / totalChunks;
                    // length() is the end of the highest chunk written so far, not the bytes
                    // received: for a 5 MiB file, chunks 0 and 2 give 5 MiB at 66 percent.
                    long currentSize = currentFileWriter.length();
                    
                    // 每完成5个分块记录一次进度
                    if (receivedChunks % 5 == 0 || receivedChunks == totalChunks) {
                        // Logged every fifth chunk and on the last one; the dialog is updated on
                        // every chunk.
                        Log.d("MainActivity", "传输进度: " + percentage + "% (" + receivedChunks + 
                              "/" + totalChunks + ") 文件大小: " + (currentSize/1024/1024) + "MB");
                    }
                    
                    // 更新进度条
                    updateProgressDialog(percentage, receivedChunks, totalChunks, currentSize);
                        
                } catch (Exception e) {
                    // A failure closes the dialog; only messages mentioning the temp-file or write
                    // keywords are shown to the user.
                    Log.e("MainActivity", "写入分块数据失败: " + e.getMessage(), e);
                    dismissProgressDialog(); // 出错时关闭弹窗
                    
                    // 只对临时文件或写入相关的错误提示用户
                    if (e.getMessage().contains("临时文件") || e.getMessage().contains("写入")) {
                        Toast.makeText(MainActivity.this, "传输失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        
        /**
         * 完成大文件传输
         */
        @JavascriptInterface
        public void finishLargeFileTransfer() {
            runOnUiThread(() -> {
                try {
                    // A missing writer or file means the transfer was cancelled or cleaned up, so
                    // the call just closes any dialog.
                    if (currentFileWriter == null || currentTempFile == null) {
                        Log.w("MainActivity", "完成传输时临时文件未初始化，可能已被清理或传输被取消");
                        dismissProgressDialog(); // 关闭弹窗
                        return; // 不抛异常，静默处理
                    }
                    
                    // 验证接收的分块数量
                    if (receivedChunks != expectedChunks) {
                        // Compares the distinct chunks received with the count fixed by the first
                        // chunk. Example: 3 expected and 2 received throws, and the catch below
                        // deletes the temp file.
                        throw new Exception("分块数量不匹配: 期望" + expectedChunks + ", 实际" + receivedChunks);
                    }
                    
                    // 关闭文件写入器
                    currentFileWriter.close();
                    
                    // The writer was closed before the copy or rename below; cleanupTempFile
                    // closes it again later, which has no effect on an already closed
                    // RandomAccessFile.
                    Log.d("MainActivity", "完成大文件传输，最终文件大小: " + (currentTempFile.length()/1024/1024) + "MB");
                    
                    // 将临时文件移动到Downloads目录
                    moveTempFileToDownloads();
                    
                    // 关闭进度弹窗
                    dismissProgressDialog();
                    
                } catch (Exception e) {
                    // Any failure here also deletes the temp file and resets the transfer.
                    Log.e("MainActivity", "完成大文件传输失败: " + e.getMessage(), e);
                    dismissProgressDialog(); // 出错时关闭弹窗
                    cleanupTempFile();
                    Toast.makeText(MainActivity.this, "传输失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * 将临时文件移动到Downloads目录
         */
        private void moveTempFileToDownloads() {
            // From API level Q the temp file is streamed into a new Downloads entry under the
            // page's name without a timestamp; below Q it is renamed into public Downloads and a
            // media scan is broadcast. Success or failure, the finally block deletes the temp file
            // and resets state.
            try {
                if (currentTempFile == null || !currentTempFile.exists()) {
                    throw new Exception("临时文件不存在");
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ 使用MediaStore API
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Downloads.DISPLAY_NAME, currentFileName);
                    contentValues.put(MediaStore.Downloads.MIME_TYPE, getMimeType(currentFileName));
                    contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    
                    // A null insert becomes an exception, handled by the catch below like any
                    // other copy failure.
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    
                    if (uri != null) {
                        try (OutputStream outputStream = resolver.openOutputStream(uri);
                             FileInputStream inputStream = new FileInputStream(currentTempFile)) {
                            
                            // Copied in 8 KiB blocks so the whole file never sits in memory,
                            // unlike the single-call small saves.
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            outputStream.flush();
                        }
                    } else {
                        throw new Exception("无法创建MediaStore条目");
                    }
                } else {
                    // Android 9及以下直接移动文件
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!downloadsDir.exists()) {
                        downloadsDir.mkdirs();
                    }
                    
                    // The final name is checked to stay inside Downloads, as for other saves, but
                    // gets no timestamp.
                    File targetFile = resolveInDirectory(downloadsDir, currentFileName);
                    
                    // renameTo reports failure by returning false rather than throwing, so false
                    // is turned into an exception here.
                    if (currentTempFile.renameTo(targetFile)) {
                        // 通知媒体库更新
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(targetFile));
                        sendBroadcast(mediaScanIntent);
                        
                    } else {
                        throw new Exception("文件移动失败");
                    }
                }
                
                // The toast reads currentFileName before the finally block clears it; placed after
                // cleanup it would show an empty name.
                Toast.makeText(MainActivity.this, "导出成功: " + currentFileName, Toast.LENGTH_SHORT).show();
                
            } catch (Exception e) {
                Log.e("MainActivity", "移动文件到Downloads失败: " + e.getMessage(), e);
                dismissProgressDialog(); // 出错时关闭弹窗
                Toast.makeText(MainActivity.this, "保存到Downloads失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // 无论成功还是失败都清理临时文件
                cleanupTempFile();
            }
        }
    }
    
    /**
     * 记录WebView的数据存储路径信息
     */
    private void logWebViewDataPaths() {
        // Diagnostics only: logs the data, database and cache paths and the recursive size of each
        // candidate WebView directory that exists.
        try {
            File appDataDir = getApplicationContext().getDataDir();
            Log.i("MainActivity", "=== WebView 数据存储路径信息 ===");
            Log.i("MainActivity", "应用数据根目录: " + appDataDir.getAbsolutePath());
            
            // WebView 数据目录
            File webViewDatabaseDir = getApplicationContext().getDir("webview_databases", MODE_PRIVATE);
            Log.i("MainActivity", "WebView 数据库目录: " + webViewDatabaseDir.getAbsolutePath());
            Log.i("MainActivity", "数据库目录存在: " + webViewDatabaseDir.exists());
            
            // 其他 WebView 存储路径
            Log.i("MainActivity", "WebView 默认存储目录: " + new File(appDataDir, "app_webview").getAbsolutePath());
            Log.i("MainActivity", "应用缓存目录: " + getApplicationContext().getCacheDir().getAbsolutePath());
            
            // 尝试列出一些常见的存储位置
            File[] possibleDirs = {
                new File(appDataDir, "app_webview"),
                new File(appDataDir, "databases"),
                new File(appDataDir, "app_webview_databases"),
                webViewDatabaseDir
            };
            
            for (File dir : possibleDirs) {
                if (dir.exists()) {
                    long size = calculateDirectorySize(dir);
                    Log.i("MainActivity", "目录 " + dir.getName() + " 存在，大小: " + formatFileSize(size));
                }
            }
            
            Log.i("MainActivity", "=== IndexedDB 数据将被持久化保存，不会被系统清理 ===");
            
        } catch (Exception e) {
            Log.e("MainActivity", "获取数据路径失败: " + e.getMessage());
        }
    }
    
    /**
     * 计算目录大小（非目录返回0）
     */
    private long calculateDirectorySize(File directory) {
        // Recursive sum of file lengths; a path that is missing or not a directory yields 0, and a
        // listFiles result of null, as for an unreadable directory, adds nothing.
        long size = 0;
        if (!directory.exists() || !directory.isDirectory()) {
            return 0;
        }
        
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    size += child.length();
                } else if (child.isDirectory()) {
                    size += calculateDirectorySize(child);
                }
            }
        }
        return size;
    }
    
    @Override
    protected void onDestroy() {
        // Removes the pending dark-mode post before destroying the WebView, which works because
        // the same Runnable instance was posted; then cleanupTempFile closes any open transfer
        // file and dialog so neither outlives the activity. super.onDestroy runs last.
        if (webView != null) {
            webView.removeCallbacks(darkModeCheckTask); // 移除未执行的任务
            webView.destroy();
        }
        
        // 清理临时文件和进度弹窗
        cleanupTempFile();
        
        super.onDestroy();
    }
}
