/*
 * Drives MainActivity under Robolectric and checks the JavaScript bridge it exposes to its page
 * under the name app. Each test calls bridge jobs directly, then reads the activities they started
 * from the shadow activity's queue of started intents. Every assert helper takes one intent off
 * that queue, so the order of assertions must match the order of the jobs. The install helper
 * registers resolve info, so with activity checking on only the intents it installed can start.
 * The request, popup and assertTab helpers are static so TabActivityTest can reuse them.
 */
package com.zendanix.forza77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView mainView;
    MainActivity.JsInterface app;

    @Before
    public void setUp() {
        // setUp runs before every test, so each test gets a fresh, fully set-up activity, web view
        // and bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainView = activity.findViewById(R.id.mainView);
        // The bridge is looked up by the name it was added under on the shadow web view; if no
        // interface named app was added it is null, which the first test checks.
        app = (MainActivity.JsInterface) shadowOf(mainView).getJavascriptInterface("app");
    }

    /** A request for url, as a web view hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer;
        // a method with another return type, such as isForMainFrame, would fail with a cast error.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Opens a popup of the page through view's WebChromeClient and gives the popup's web view. */
    static WebView popup(WebView view) {
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The message needs a target handler so that, following the WebViewTransport contract, the
        // client can send it once it has put the new web view into the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // onCreateWindow must return true; otherwise no popup was made and getWebView below would
        // give null.
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        return transport.getWebView();
    }

    /** Lets the package manager answer for intent, as when an app that takes it is installed. */
    static void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // An intent with no package is answered under the package name browser; otherwise it is
        // answered under its own package, so a package-limited intent resolves only for that
        // package.
        info.activityInfo.packageName = intent.getPackage() == null ? "browser" : intent.getPackage();
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    Intent next() {
        // This removes the intent from the queue and gives null once no started activity is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertTab(String url) {
        assertTab(activity, url);
    }

    /** The next activity that from started is a TabActivity for url. */
    static void assertTab(Activity from, String url) {
        // A missing intent fails here with a NullPointerException rather than with an assertion
        // message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(new ComponentName(from, TabActivity.class), intent.getComponent());
        assertEquals(url, intent.getStringExtra("url"));
    }

    void assertView(String pkg, String url) {
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(pkg, intent.getPackage());
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void startLoadsItsPageWithTheBridge() throws Exception {
        // The page must come from the assets and must itself call app.getVersion(), which ties the
        // asset to the bridge name checked in setUp.
        assertEquals("file:///android_asset/view/main.html", shadowOf(mainView).getLastLoadedUrl());
        assertNotNull(app);
        try (InputStream page = activity.getAssets().open("view/main.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("app.getVersion()"));
        }
    }

    @Test
    public void backTwiceWithinASecondExits() {
        activity.onBackPressed();
        // The first press only warns and leaves the activity running; a second press before the
        // clock moves finishes it.
        assertEquals("Pressed again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterMoreThanASecondWarnsAgain() {
        activity.onBackPressed();
        // Moving the clock 1001 ms, just past one second, lets the first press expire, so the
        // second press warns again and the toast count reaches 2.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tabJobsOpenTheirUrlInTabActivity() {
        app.loginTab();
        assertTab("https://login.example/");
        app.regisTab();
        assertTab("https://register.example/");
        app.openTab("https://page.example/a");
        assertTab("https://page.example/a");
        app.spin();
        // spin is expected to open a tab with an empty url extra.
        assertTab("");
        app.livechat();
        assertTab("https://direct.lc.chat/00000000/");
    }

    @Test
    public void chromeJobsPreferChromeThenAnyBrowser() {
        // With activity checking on, startActivity only reaches intents the package manager
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the package-limited intent is installed here, so loginChrome must target that
        // package; the page url is then installed with no package, so openChrome must start it
        // without one.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.example/")).setPackage("com.android.chrome"));
        app.loginChrome();
        assertView("com.android.chrome", "https://login.example/");
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://page.example/b")));
        app.openChrome("https://page.example/b");
        assertView(null, "https://page.example/b");
    }

    @Test
    public void shareUsSendsAChooserWithTheShareText() {
        app.shareUs();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Download dan Menang bersama GameHub. Buruan daftar https://login.example/",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialChannelsOpenTheirAppElseTheBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The three arrays match by index: job i views urls[i], opened in packages[i] when that
        // app resolves; an empty url means the job views an empty Uri.
        Runnable[] jobs = {app::whatsapp, app::facebook, app::youtube, app::instagram, app::telegram, app::line, app::wechat};
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.google.android.youtube",
                "com.instagram.android", "org.telegram.messenger", "jp.naver.line.android", "com.tencent.mm"};
        String[] urls = {"https://wa.me/620000000000", "https://social.example/page", "", "",
                "https://t.me/ExampleChannel", "", ""};
        for (int i = 0; i < jobs.length; i++) {
            // Installing the plain intent first checks the fallback with no package; installing
            // the package-limited one next checks that the app is preferred once it resolves.
            install(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[i])));
            jobs[i].run();
            assertView(null, urls[i]);
            install(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[i])).setPackage(packages[i]));
            jobs[i].run();
            assertView(packages[i], urls[i]);
        }
    }

    @Test
    public void linkThatNoAppOpensIsToldInsteadOfCrashing() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Nothing is installed, so line has no target and must show a toast instead of throwing.
        app.line();
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    /** Keeps the web views' timers paused or running for all of them, as WebView does. */
    @Implements(WebView.class)
    public static class ShadowTimersWebView extends ShadowWebView {
        /**
         * The flag is static so every web view, in any activity, shares one state, as the real
         * timers are shared across web views.
         */
        static boolean paused;
        @Implementation protected void pauseTimers() { paused = true; }
        @Implementation protected void resumeTimers() { paused = false; }
    }

    @Test
    @Config(shadows = ShadowTimersWebView.class)
    public void closingATabLeavesThePageTimersRunning() {
        // The main screen pauses while a tab opens; the tab then pauses and the main screen
        // resumes, and at the end the shared timers must not be left paused.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("url", "https://tab.example/")).setup();
        tab.pause();
        main.resume();
        assertFalse(ShadowTimersWebView.paused);
    }

    @Test
    public void getVersionGivesTheVersionText() {
        assertEquals("Copyright&copy;gamehub<br>Version 1.0", app.getVersion());
    }

    @Test
    public void pagePopupOpensInTabActivity() {
        WebView popup = popup(mainView);
        // The url the popup is asked to load must go to a TabActivity, and no further activity may
        // be started.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://popup.example/"));
        assertTab("https://popup.example/");
        assertNull(next());
    }
}
