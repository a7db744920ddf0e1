/*
 * Runs TabActivity under Robolectric with a url extra and checks how it drives its web view:
 * loading, lifecycle pausing, the loading image, pull-to-refresh, back navigation, popups and
 * downloads. The tests call the installed WebViewClient, WebChromeClient, DownloadListener and
 * refresh listener directly in place of real page events. setUp stops before resume, so the first
 * test can show the web view is resumed only through the controller.
 */
package com.zendanix.forza77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
    static final String URL = "https://tab.example/";
    ActivityController<TabActivity> controller;
    TabActivity activity;
    WebView tabView;

    @Before
    public void setUp() {
        Intent intent = new Intent().putExtra("url", URL);
        // Resume is left out on purpose, so that wasOnResumeCalled is still false when the first
        // test starts.
        controller = Robolectric.buildActivity(TabActivity.class, intent).create().start().postCreate(null);
        activity = controller.get();
        tabView = activity.findViewById(R.id.tabView);
    }

    @Test
    public void loadsTheUrlWithUpAndPausesAndResumesTheWebView() {
        assertEquals(URL, shadowOf(tabView).getLastLoadedUrl());
        assertFalse(shadowOf(tabView).wasOnResumeCalled());
        controller.resume();
        assertTrue(shadowOf(tabView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(tabView).wasOnPauseCalled());

        ActionBar bar = activity.getSupportActionBar();
        // The display options bitmask must have the up flag set, and clicking the home item must
        // finish the activity.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingImageFollowsThePageAndTheTitleIsTaken() {
        View image = activity.findViewById(R.id.imageView);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        WebViewClient client = shadowOf(tabView).getWebViewClient();
        assertEquals(View.INVISIBLE, image.getVisibility());
        client.onPageStarted(tabView, URL, null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Refreshing is switched on by hand so that onPageFinished can be seen to switch it off.
        swipe.setRefreshing(true);
        client.onPageFinished(tabView, URL);
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(tabView.getTitle(), activity.getTitle());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentUrl() throws Exception {
        // A second history entry makes the current url differ from the intent's url, so the reload
        // is shown to use the current entry.
        shadowOf(tabView).pushEntryToHistory("https://tab.example/next");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // The refresh listener has no public getter, so it is read from the private mListener
        // field; if that library renames the field, this lookup throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("https://tab.example/next", shadowOf(tabView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        // With history available, back must call goBack once rather than finish the activity.
        shadowOf(tabView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(tabView).getGoBackInvocations());
    }

    @Test
    public void popupOpensAnotherTabAndClosingTheWindowFinishes() {
        WebView popup = MainActivityTest.popup(tabView);
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, MainActivityTest.request("https://popup.example/"));
        MainActivityTest.assertTab(activity, "https://popup.example/");
        // Closing the popup window through the chrome client must finish the tab.
        shadowOf(tabView).getWebChromeClient().onCloseWindow(popup);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsHandedToTheBrowser() {
        // Only the url is checked: the download must be opened with a view intent, whatever the
        // agent, disposition, mime type or length.
        shadowOf(tabView).getDownloadListener().onDownloadStart("https://tab.example/file.apk", "agent", "", "application/octet-stream", 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://tab.example/file.apk"), next.getData());
    }
}
