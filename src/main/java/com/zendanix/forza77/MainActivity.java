/*
 * Hosts a full-screen WebView that shows a page bundled in the app's assets and hands links out to
 * other screens. The page calls into Java through the JsInterface object registered under the name
 * "app". Those calls either open a URL in a new TabActivity, send it to an outside browser or app,
 * or start a share sheet. Pop-up windows the page asks for are caught by a hidden WebView and
 * redirected into a TabActivity. The back key must be pressed twice within one second to close the
 * screen.
 */
package com.zendanix.forza77;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    WebView mainView;
    /**
     * Set by the first back press and cleared by a delayed task one second later; a second press
     * while it is still true closes the activity.
     */
    boolean backPressed = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cookie settings apply process-wide through the CookieManager singleton, so they also
        // cover the WebView in TabActivity.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptFileSchemeCookies(true);
        // setupView must run before loadUrl because it assigns mainView and enables JavaScript and
        // the "app" bridge that the asset page needs.
        setupView();
        mainView.loadUrl("file:///android_asset/view/main.html");
    }

    /**
     * Configures mainView's settings, bridge and clients; it is called once from onCreate.
     */
    private void setupView() {
        mainView = findViewById(R.id.mainView);
        WebSettings settings = mainView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setting Zoom
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        mainView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Exposes only the @JavascriptInterface methods of JsInterface to page scripts, as
        // window.app.
        mainView.addJavascriptInterface(new JsInterface(this), "app");
        mainView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mainView.setBackgroundColor(Color.BLACK);
        mainView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg){
                // Popup windows are opened in a new TabActivity instead
                WebView popupView = new WebView(getApplicationContext());
                popupView.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request){
                        webView.stopLoading();
                        openTab(request.getUrl().toString());
                        return false;
                    }
                    @Override public void onPageStarted(WebView webView, String url, Bitmap favicon) {}
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        mainView.setWebViewClient(new WebViewClient(){
            // Delegating to super lets every link in the main page load inside mainView itself.
            @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request){
                return super.shouldOverrideUrlLoading(webView, request);
            }
        });
    }
    /**
     * First press shows a toast and arms backPressed; a second press within 1000 ms calls finish,
     * otherwise the Handler task disarms it and the next press starts over.
     */
    @Override
    public void onBackPressed() {
        if (backPressed){
            finish();
            return;
        } backPressed = true;
        Toast.makeText(this, "Pressed again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressed = false;
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView timers are process-wide, so pauseTimers in TabActivity.onPause also stops this
        // view's timers; resuming them here restarts the main page's scripts on return.
        mainView.resumeTimers();
    }

    /**
     * Passes the URL to TabActivity through the "url" extra, which TabActivity.onCreate reads and
     * loads.
     */
    public void openTab(String url){
        Intent intent = new Intent(this, TabActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void shareUs(String text){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // The null title makes the system chooser use its default heading.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * Tries the browser package pinned below first. If that throws ActivityNotFoundException, the
     * package is cleared so any app that handles ACTION_VIEW for the URI can take it. If none can,
     * a toast is shown instead of crashing.
     */
    public void openChrome(String url){
        Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task rather than on top of this one.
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

    /**
     * Bridge object handed to the page; each method either forwards a fixed URL from the fields
     * below or forwards a page-supplied link to the activity's own helpers.
     */
    public class JsInterface {
        private final String _loginUrl, _regUrl, _facebook;
        private final String _line, _wechat, _whatsapp;
        private final String _telegram, _youtube, _instagram;
        private final String _livechat, _spin;
        /**
         * Held so the bridge can call the activity's openTab, openChrome and shareUs.
         */
        MainActivity activity;
        public JsInterface(MainActivity a) {
            _loginUrl = "https://login.example/";
            _regUrl = "https://register.example/";
            _facebook = "https://social.example/page";
            _line = "";
            _wechat = "";
            _whatsapp = "https://wa.me/620000000000";
            _telegram = "https://t.me/ExampleChannel";
            _youtube = "";
            _instagram = "";
            _livechat = "https://direct.lc.chat/00000000/";
            _spin = "";
            this.activity = a;
        }

        @JavascriptInterface
        public void loginChrome(){
            activity.openChrome(_loginUrl);
        }

        @JavascriptInterface
        public void loginTab(){
            activity.openTab(_loginUrl);
        }

        @JavascriptInterface
        public void regisTab() { activity.openTab(_regUrl); }

        @JavascriptInterface
        public void openTab(String link){
            activity.openTab(link);
        }

        @JavascriptInterface
        public void openChrome(String link){
            activity.openChrome(link);
        }

        @JavascriptInterface
        public void shareUs(){
            // The shared text appends _loginUrl, so changing that field also changes what is
            // shared.
            activity.shareUs("Download dan Menang bersama GameHub. Buruan daftar " + _loginUrl);
        }

        /**
         * The social-app methods below all follow one pattern: build an ACTION_VIEW intent pinned
         * to a single app package and start it. If that app is missing, startActivity throws, and
         * the catch sends the same URL to openChrome instead.
         */
        @JavascriptInterface
        public void whatsapp(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_whatsapp));
                intent.setPackage("com.whatsapp");
                // This is the outer MainActivity's startActivity, reached through the inner-class
                // reference, not through the activity field.
                startActivity(intent);
            }catch (Exception e){
                activity.openChrome(_whatsapp);
            }
        }

        @JavascriptInterface
        public void facebook(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_facebook));
                intent.setPackage("com.facebook.katana");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_facebook);
            }
        }

        @JavascriptInterface
        public void youtube(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_youtube));
                intent.setPackage("com.google.android.youtube");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_youtube);
            }
        }

        @JavascriptInterface
        public void instagram(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_instagram));
                intent.setPackage("com.instagram.android");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_instagram);
            }
        }

        @JavascriptInterface
        public void telegram(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_telegram));
                intent.setPackage("org.telegram.messenger");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_telegram);
            }
        }

        @JavascriptInterface
        public void line(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_line));
                intent.setPackage("jp.naver.line.android");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_line);
            }
        }

        @JavascriptInterface
        public void wechat(){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(_wechat));
                intent.setPackage("com.tencent.mm");
                startActivity(intent);
            } catch(Exception e){
                activity.openChrome(_wechat);
            }
        }

        @JavascriptInterface
        public void spin(){
            activity.openTab(_spin);
        }

        @JavascriptInterface
        public void livechat(){
            activity.openTab(_livechat);
        }

        /**
         * Returns HTML markup, an entity plus a <br>, rather than plain text, so the page must
         * insert it as HTML for it to show correctly.
         */
        @JavascriptInterface
        public String getVersion(){
            return "Copyright&copy;gamehub<br>Version 1.0";
        }
    }
}
