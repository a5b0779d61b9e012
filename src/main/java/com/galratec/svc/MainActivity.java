/*
 * Hosts the site in one WebView and exposes its state through public static fields that
 * CustomWebViewClient, CustomWebChromeClient and PushService read and write. onCreate starts
 * PushService when it is not running and restores the cached login. It then configures the
 * WebView, seeds the back stack with the login page at depth 1 and loads it. Back presses walk
 * backUrl down by deepIndex instead of using WebView history, and onResume opens a pending push
 * page named by seq.
 */
package com.galratec.svc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    // Main Page URL
    public static final String APIBase = "http://mobile.example/API/";
    /**
     * Every page name is appended to SiteUrl, and CustomWebViewClient sends any URL not starting
     * with it, ignoring case, to other apps.
     */
    public static String SiteUrl = "http://mobile.example/";
    public static String loginUrl = "MOB0001_000";
    /**
     * Set in onCreate and used by the other classes as context for dialogs and preferences; null
     * until the first onCreate.
     */
    public static MainActivity CurrentActivity;
    public static WebView mWeb;
    public static SwipeRefreshLayout swipeLayout;
    /**
     * Login fields are filled from preferences in onCreate and from loginID navigations;
     * PushService polls only after id becomes non-empty.
     */
    public static String id = "";
    public static String pw = "";
    public static String url = "";
    /**
     * The push key from seq is appended straight after "param=".
     */
    public static String pushpageUrl = "MOB1300_004?param=";
    /**
     * Pending push key; a non-empty value is loaded and cleared by the next onResume.
     */
    public static String seq = "";

    /**
     * Maps depth to a page path under SiteUrl; deepIndex is the current depth, 1 being the top,
     * where back asks to exit.
     */
    public static HashMap<Integer, String> backUrl = new HashMap<Integer, String>();
    public static int deepIndex = 0;

    /**
     * Reads through CurrentActivity, so it must be set first; missing keys become empty strings.
     */
    public void GetLoginCache(){
        SharedPreferences pref = MainActivity.CurrentActivity.getSharedPreferences("login", MODE_PRIVATE);

        if(pref != null){
            id = pref.getString("id", "");
            pw = pref.getString("pw", "");
            url = pref.getString("url", "");
        }
    }

    public void SetLoginCache(){
        SharedPreferences.Editor editor = MainActivity.CurrentActivity.getSharedPreferences("login", MODE_PRIVATE).edit();
        editor.putString("id", id);
        editor.putString("pw", pw);
        editor.putString("url", url);
        // apply writes in the background without blocking the caller.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //푸시서비스 시작
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isService = false;

        // Scans running services for PushService's class name and starts it only when absent.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                isService = true;
            }
        }

        if(!isService) {
            Intent _service = new Intent(this, PushService.class);
            startService(_service);
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_main);
        // Assigned before GetLoginCache, which reads preferences through this field.
        CurrentActivity = this;
        GetLoginCache();

        // Before Lollipop, cookie syncing needs a CookieSyncManager instance created first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  {
            CookieSyncManager.createInstance(this);
        }

        mWeb = findViewById(R.id.webView);
        mWeb.setWebViewClient(new CustomWebViewClient());
        mWeb.setWebChromeClient(new CustomWebChromeClient());

        //웹 하드웨러 가속 추가
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // chromium, enable hardware acceleration
            mWeb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            // older android version, disable hardware acceleration
            mWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings w = mWeb.getSettings();
        w.setJavaScriptEnabled(true);
        w.setLoadWithOverviewMode(true);
        w.setUseWideViewPort(true);
        w.setSupportZoom(false);
        w.setTextZoom(100);
        w.setBuiltInZoomControls(false);
        // 메소드로 호출해야 하는 새 창을 열수있게
        w.setJavaScriptCanOpenWindowsAutomatically(true);
        // 캐쉬, 쿠키
        w.setDatabaseEnabled(true);
        w.setAllowFileAccess(true);
        w.setDomStorageEnabled(true);

        w.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Every load goes to the network and ignores the cache.
        w.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //scroll bar
        mWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWeb.setScrollbarFadingEnabled(true);

        // The map is static and can keep entries from an earlier instance; depth 1 is overwritten
        // with the login page, upper-cased.
        deepIndex = 1;
        backUrl.put(deepIndex, loginUrl.toUpperCase());

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setNestedScrollingEnabled(false);
        swipeLayout.setRefreshing(false);
        // Disabled, so the pull gesture does not refresh; the listener below runs only while the
        // layout is enabled.
        swipeLayout.setEnabled(false);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                mWeb.reload();
            }
        });

        mWeb.loadUrl(SiteUrl + loginUrl);
        // getStringExtra gives null without a "PushKey" extra; onResume, which follows onCreate,
        // loads the push page over the login page when a key is present.
        seq = getIntent().getStringExtra("PushKey");
    }

    /**
     * From depth 1 it asks before finishing. Deeper, it drops one level and loads the page stored
     * there: depth 3 becomes 2 and SiteUrl + backUrl[2] loads. The super call is skipped, so
     * WebView history is not used.
     */
    @Override
    public void onBackPressed() {
        if(deepIndex == 1) {
            AlertDialog.Builder ad = new AlertDialog.Builder(CurrentActivity);

            // 제목셋팅
            ad.setTitle("종료").setMessage("종료 하시겠습니까?");

            // 확인 버튼 설정
            ad.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 확인 버튼 클릭시 설정
                    finish();
                }
            });


            // 취소 버튼 설정
            ad.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 취소 버튼 클릭시 설정
                }
            });

            AlertDialog alert = ad.create();
            alert.show();
        }
        else {
            deepIndex--;
            // A depth with no entry yields a URL ending in "null"; if that load fails,
            // CustomWebViewClient's error handlers match it through "/NULL" and answer with
            // goBack.
            mWeb.loadUrl(SiteUrl + backUrl.get(deepIndex));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Clearing seq after the load keeps later resumes from reopening the same push page.
        if(seq != null && !seq.equals("")) {
            mWeb.loadUrl(SiteUrl + pushpageUrl + seq);
            seq = "";
        }
    }

    /**
     * Static so the WebView client can call it; CurrentActivity must be set, and the OK button
     * only dismisses.
     */
    public static void ShowMessage(String title, String Message){
            AlertDialog.Builder msgBuilder = new AlertDialog.Builder(CurrentActivity);
            msgBuilder.setTitle(title).setMessage(Message);
            msgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            msgBuilder.create().show();
    }
}
