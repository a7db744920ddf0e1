/*
 * Shows one URL, taken from the launching intent, in a full-screen WebView with an up arrow,
 * pull-to-refresh and a loading image. MainActivity starts it, and so do its own pop-up windows,
 * so several tabs can stack up in the back stack. Page callbacks drive the loading image and the
 * title, and downloads are handed to an outside browser. Back steps through the page history
 * before it leaves, while up always closes the tab. Pausing and resuming keep the WebView's timers
 * in step with the activity.
 */
package com.zendanix.forza77;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

public class TabActivity extends AppCompatActivity {
    WebView tabView; ImageView imgView;
    SwipeRefreshLayout swipeRefresh;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        // requireNonNull throws if the theme gives no action bar, so this screen needs a theme
        // that has one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupView();
        // imgView has to be found before loading("stop") runs, because loading dereferences it.
        imgView = findViewById(R.id.imageView);
        loading("stop");
        String url = getIntent().getStringExtra("url");
        Log.i("Tab.OpenUrl", "onCreate: " + url);
        tabView.loadUrl(url);
        // onPageFinished uses swipeRefresh, so it must be assigned before the first page callback
        // arrives; the loadUrl call above is asynchronous, so the callback comes later.
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Reloads the current URL; onPageFinished then clears the spinner by calling
                // setRefreshing(false).
                tabView.loadUrl(tabView.getUrl());
            }
        });
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first and only leaves the tab when there is no
        // earlier page.
        if (tabView.canGoBack()){
            tabView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void setupView() {
        tabView = findViewById(R.id.tabView);
        WebSettings settings = tabView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);
        // setting Zoom
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(true);
        settings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        // The mixed-content setting and its constant exist only from API 21, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        tabView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        tabView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        tabView.setBackgroundColor(Color.BLACK);
        tabView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Popup windows are opened in another TabActivity
                WebView popupView = new WebView(getApplicationContext());
                popupView.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request){
                        webView.stopLoading();
                        openTab(request.getUrl().toString());
                        return false;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every console message is logged at error level, whatever its own level is.
                Log.e("JSConsole", "onConsoleMessage: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onCloseWindow(WebView window) {
                finish();
                super.onCloseWindow(window);
            }
        });
        tabView.setWebViewClient(new WebViewClient(){
            // Between onPageStarted and onPageFinished, imgView serves as the loading indicator.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading("start");
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                loading("stop");
                // The page's title becomes the action bar title once the page finishes loading.
                setTitle(view.getTitle());
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                Log.d("Redirect", request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        tabView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String disposition, String contentType, long length) {
                Log.d("Download", "onDownloadStart: " + url);
                openChrome(url);
            }
        });
    }

    public void openTab(String url){
        Intent i = new Intent(this, TabActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, including
        // MainActivity's, which is why that screen resumes them in its own onResume.
        tabView.onPause();
        tabView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tabView.onResume();
        tabView.resumeTimers();
    }

    /**
     * Only "start" shows the image and only "stop" hides it; any other string does nothing, and
     * null throws at s.equals.
     */
    public void loading(String s){
        if(s.equals("start")){
            imgView.setVisibility(View.VISIBLE);
        } else if(s.equals("stop")) {
            imgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same fallback chain as MainActivity.openChrome: first the pinned browser package, then any
     * app that handles the URI, then a toast.
     */
    public void openChrome(String url){
        Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chromeIntent.setPackage("com.android.chrome");
        try {
            startActivity(chromeIntent);
        } catch(ActivityNotFoundException ex) {
            chromeIntent.setPackage(null);
            try {
                startActivity(chromeIntent);
            } catch(ActivityNotFoundException e) {
                Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
