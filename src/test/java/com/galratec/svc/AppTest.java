/*
 * Drives MainActivity, PushService and WebApi under Robolectric, with an ApiServer built from
 * stubs/messages.json before each test and stopped after it. Most tests launch the activity
 * through the package's launcher intent. They then reach the WebView through the static
 * MainActivity.mWeb and its shadow, and feed requests to the recorded WebViewClient or
 * WebChromeClient. Each checks the last URL loaded, the dialogs shown or whether the activity is
 * finishing. MainActivity keeps its login fields, back history and current activity in statics, so
 * knownState resets them before every test.
 */
package com.galratec.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

// Each test runs one of the app's tasks through the app as Android starts it, the API being the stand-in.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The shadow of this application records the services and activities that were started, and
     * the tests read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;

    @Before
    public void knownState() throws Exception {
        MainActivity.CurrentActivity = null;
        // These statics outlive each activity, so leaving them set would carry one test's login
        // and history into the next launch.
        MainActivity.id = MainActivity.pw = MainActivity.url = MainActivity.seq = "";
        MainActivity.backUrl.clear();
        api = new ApiServer(new File("stubs/messages.json"));
    }

    @After
    public void stopApi() {
        // Frees the port, so each test does not leave a listening server behind.
        api.stop();
    }

    private ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static WebViewClient client() {
        // Valid only after launch, because the client is read from the WebView that the activity
        // stored in the static field.
        return shadowOf(MainActivity.mWeb).getWebViewClient();
    }

    private static String loaded() {
        // Returns the last argument given to loadUrl, which the tests compare after each
        // navigation or back press.
        return shadowOf(MainActivity.mWeb).getLastLoadedUrl();
    }

    // button: android.R.id.button1 (positive) or button2 (negative), in either kind of AlertDialog
    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling the main looper runs the button's click handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheSiteAndStartsPushService() {
        MainActivity activity = launch().get();
        WebView web = activity.findViewById(R.id.webView);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        assertNotNull(activity.getSupportActionBar());
        assertSame(swipe, web.getParent());
        assertFalse(swipe.isEnabled());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals("http://mobile.example/MOB0001_000", shadowOf(web).getLastLoadedUrl());
        // Robolectric only records startService, so the test checks the requested component rather
        // than a running service.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Reporting PushService as already running makes the second launch skip starting it, so no
        // service is recorded.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loginIsKeptAndRestoredAtTheNextLaunch() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(MainActivity.mWeb,
                new Navigation("http://mobile.example/loginID?id=kim&pw=1&url=MOB0100_000")));
        assertEquals("http://mobile.example/MOB0100_000", loaded());
        SharedPreferences login = app.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertEquals("kim 1 MOB0100_000",
                login.getString("id", "") + " " + login.getString("pw", "") + " " + login.getString("url", ""));

        // Clearing the statics means the second launch can only get the values back from the
        // private preferences file named login.
        MainActivity.id = MainActivity.pw = MainActivity.url = "";
        launch();
        assertEquals("kim 1 MOB0100_000", MainActivity.id + " " + MainActivity.pw + " " + MainActivity.url);
    }

    @Test
    public void backClimbsTheRecordedPagesAndAsksToQuitAtDepthOne() {
        MainActivity activity = launch().get();
        WebViewClient client = client();
        // Site pages return false so the WebView loads them itself, and their DEEP or deep
        // parameter sets the depth recorded for back.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation("http://mobile.example/MOB0200_000?DEEP=2&no=7")));
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation("http://mobile.example/MOB0300_000?deep=3")));
        // The history is start page, depth 2, then depth 3, so the first back loads the depth-2
        // page and the second loads the start page.
        activity.onBackPressed();
        assertEquals("http://mobile.example/MOB0200_000?DEEP=2&no=7", loaded());
        activity.onBackPressed();
        assertEquals("http://mobile.example/MOB0001_000", loaded());

        // a page without DEEP is at depth 1
        client.shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation("http://mobile.example/MOB0200_000?DEEP=2"));
        // A page without DEEP counts as depth 1, so a single back returns to the start page and
        // skips the depth-2 page before it.
        client.shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation("http://mobile.example/MOB0500_000"));
        activity.onBackPressed();
        assertEquals("http://mobile.example/MOB0001_000", loaded());
        // That back also shows the quit dialog, and the negative button leaves the activity
        // running.
        click(ShadowDialog.getLatestDialog(), android.R.id.button2);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Another back shows the dialog again, and the positive button finishes the activity.
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOutsideTheSiteOpenInAnotherApp() {
        MainActivity activity = launch().get();
        // This covers the String overload too: a host other than mobile.example goes to an
        // ACTION_VIEW intent and the WebView keeps its page.
        assertTrue(client().shouldOverrideUrlLoading(MainActivity.mWeb, "https://maps.example/place?q=1"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/place?q=1", view.getDataString());
        assertEquals("http://mobile.example/MOB0001_000", loaded());
        assertFalse(client().shouldOverrideUrlLoading(MainActivity.mWeb, "http://mobile.example/MOB0100_000"));

        // a scheme that no installed app handles leaves the page as it is
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation("market://details?id=x")));
        assertEquals("http://mobile.example/MOB0001_000", loaded());
    }

    @Test
    public void loadErrorsOnSitePagesGoBackOrFinish() {
        // The cases are a site URL ending in null, an ordinary site page and a page on another
        // host.
        String[] pages = {"http://mobile.example/null", "http://mobile.example/MOB0100_000", "http://other.example/page"};
        // form picks the error callback: 0 is the code-and-description one, 1 the request one, 2
        // the HTTP-status one, and all three must behave alike.
        for (int form = 0; form < 3; form++) {
            for (String page : pages) {
                // Clearing the recorded dialogs makes getLatestDialog return null when a case
                // shows no dialog.
                ShadowDialog.reset();
                MainActivity activity = launch().get();
                WebView web = MainActivity.mWeb;
                web.loadUrl(page);
                // Allowing goBack lets the count below show whether the client chose to go back.
                shadowOf(web).setCanGoBack(true);
                if (form == 0)
                    client().onReceivedError(web, -2, "offline", page);
                else if (form == 1)
                    client().onReceivedError(web, new Navigation(page), null);
                else
                    client().onReceivedHttpError(web, new Navigation(page), null);

                // Names the form and page, so a failing assertion tells which case broke.
                String what = form + " " + page;
                Dialog shown = ShadowDialog.getLatestDialog();
                if (page.startsWith("http://other")) {
                    assertNull(what, shown);
                } else {
                    // Site pages show an AppCompat alert, and its title is read from the
                    // alertTitle view.
                    TextView title = shown.findViewById(androidx.appcompat.R.id.alertTitle);
                    assertEquals(what, "통신오류", title.getText().toString());
                }
                // Expected: the null page goes back once, MOB0100_000 finishes the activity, and
                // the other host does neither and shows no dialog.
                assertEquals(what, page.endsWith("null") ? 1 : 0, shadowOf(web).getGoBackInvocations());
                assertEquals(what, page.endsWith("MOB0100_000"), activity.isFinishing());
            }
        }

        // a failed image or script of a site page leaves the page as it is
        ShadowDialog.reset();
        MainActivity activity = launch().get();
        MainActivity.mWeb.loadUrl("http://mobile.example/MOB0100_000");
        // A subresource request overrides isForMainFrame to return false, and this must show no
        // dialog and must not finish the activity.
        client().onReceivedError(MainActivity.mWeb, new Navigation("http://mobile.example/img/logo.png") {
            public boolean isForMainFrame() { return false; }
        }, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void javaScriptDialogsAnswerThePage() {
        launch();
        WebChromeClient chrome = shadowOf(MainActivity.mWeb).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Robolectric's JsResult records cancel() without answering the page; confirm() answers it
        JsResult.ResultReceiver page = result -> answers.add(result.getResult());

        // Returning true means the app shows its own dialog; the test checks its title and message
        // before OK answers the page.
        assertTrue(chrome.onJsAlert(MainActivity.mWeb, loaded(), "Saved", new JsResult(page)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ACME-SVC", shadowOf(alert).getTitle().toString());
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        click(alert, android.R.id.button1);

        // OK on a confirm answers true, while the negative button on the second confirm only
        // cancels, so answers ends with two trues.
        assertTrue(chrome.onJsConfirm(MainActivity.mWeb, loaded(), "Delete?", new JsResult(page)));
        click(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        JsResult cancelled = new JsResult(page);
        chrome.onJsConfirm(MainActivity.mWeb, loaded(), "Delete?", cancelled);
        click(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button2);
        assertTrue(shadowOf(cancelled).wasCancelled());
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void pageFinishedStopsTheRefreshIndicator() {
        launch();
        // Turning the indicator on first shows that onPageFinished is what turns it off.
        MainActivity.swipeLayout.setRefreshing(true);
        client().onPageFinished(MainActivity.mWeb, loaded());
        assertFalse(MainActivity.swipeLayout.isRefreshing());
    }

    @Test
    public void pushServicePollsAndPostsEachMessageOnce() throws Exception {
        // The service polls with the static id, and the test expects lee's message with SEQ 201.
        MainActivity.id = "lee";
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        PushService service = controller.get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        try {
            // The foreground notification uses channel 1, while messages use channel 2 and are
            // posted with notification id 2.
            assertEquals("1", shadowOf(service).getLastForegroundNotification().getChannelId());
            assertNotNull(manager.getNotificationChannel("2"));
            // Polling runs off the main thread, so the test waits up to 50 × 100 ms = 5 s for the
            // first post.
            for (int wait = 0; wait < 50 && shadowOf(manager).getNotification(2) == null; wait++)
                Thread.sleep(100);
            Notification push = shadowOf(manager).getNotification(2);
            assertEquals("Welcome", push.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your account is active.", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // A tap opens MainActivity with the message's SEQ as the PushKey extra.
            Intent tap = shadowOf(push.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("201", tap.getStringExtra("PushKey"));

            // A second Check posts nothing new for lee, so id 2 still holds the same Notification
            // object.
            service.Check();
            assertSame(push, shadowOf(manager).getNotification(2));
        } finally {
            controller.destroy(); // so that it polls in no later test
        }
    }

    @Test
    public void pushKeyOpensThePushPageOnce() throws Exception {
        // Carries PushKey the way a notification tap delivers it.
        Intent tap = new Intent(app, MainActivity.class).putExtra("PushKey", "201");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The key becomes the param of MOB1300_004.
        assertEquals("http://mobile.example/MOB1300_004?param=201", loaded());
        MainActivity.mWeb.loadUrl("http://mobile.example/MOB0100_000");
        // After the page has changed, a pause and resume must not reopen the push page, so each
        // key is used once.
        activity.pause().resume();
        assertEquals("http://mobile.example/MOB0100_000", loaded());

        MainActivity.id = "kim";
        // A Check for kim supplies a new key without a new intent, and the next resume opens the
        // page with param 101.
        Robolectric.buildService(PushService.class).create().get().Check();
        activity.pause().resume();
        assertEquals("http://mobile.example/MOB1300_004?param=101", loaded());
    }

    @Test
    public void webApiHandsItsResultToTheCallBack() throws Exception {
        List<Object[]> results = new ArrayList<>();
        // Get_Push is answered by the server, while the unknown name gets a 404.
        for (String apiName : new String[] {WebApi.Get_Push, "NoSuchApi"}) {
            WebApi webApi = new WebApi();
            webApi.CallBack = (result, apiType, returnModel) -> results.add(new Object[] {result, apiType, returnModel});
            // get() waits for the background work, and idling the looper then delivers the
            // callback.
            webApi.execute(apiName, "{\"id\":\"lee\"}").get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The callback gets the success flag, the API name (Get_Push resolves to "Push") and the
        // parsed value array.
        assertEquals(true, results.get(0)[0]);
        assertEquals("Push", results.get(0)[1]);
        assertEquals("201", ((JSONArray) results.get(0)[2]).getJSONObject(0).getString("SEQ"));
        // An unknown API gives false and an Error entry that names the API.
        assertEquals(false, results.get(1)[0]);
        assertEquals("NoSuchApi", results.get(1)[1]);
        assertTrue(((JSONArray) results.get(1)[2]).getJSONObject(0).getString("Error").contains("NoSuchApi"));
    }
}
