/*
 * Shows either a publication page served from a local HTTP server or an external web page in a
 * WebView that is built at runtime. onCreate reads the extras and finishes the URL, then calls
 * initUI, which creates the WebView, loads the URL and adds it to the container. On Chrome OS,
 * external URLs first go through up to five redirects on a background thread, which writes the url
 * field before initUI runs on the UI thread. Configuration changes collapse the WebView and use
 * the single-thread scheduler to poll until the width matches, then restore full size.
 */
package com.evvoza.qbooks.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.NanoHTTPDDecrypt;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WebViewActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys: the publication id for the local server, the page URL, and whether the
     * URL is external.
     */
    public static String PUBLICATION_ID = "publicationId";
    public static String WEB_URL = "url";


    private WebView webView;
    private RelativeLayout webViewContainer;
    public static String WEB_EXTERNAL = "external";

    private String url;
    private String publicationId;
    private ProgressBar progressBar;
    private boolean isChromeOS = false;
    private int oldWidth = 0;
    /**
     * Runs only the resize polling task; onConfigurationChanged cancels the previous task before
     * it schedules a new one, so at most one poll is active.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    private ScheduledFuture resizeHandle;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        // The theme is applied before setContentView so that the inflated layout uses it.
        int theme = LibraryAct.CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);
        /** Sets up the UI Theme */
        switch(theme)
        {
            case 1:
                setTheme(R.style.BaseThemeBlue);
                break;
            case 2:
                setTheme(R.style.BaseThemeGreen);
                break;
            case 3:
                setTheme(R.style.BaseThemeYellow);
                break;
            default:
                setTheme(R.style.BaseTheme);
                break;
        }

        isChromeOS = SupportUtils.isChromeOS(this);

        setContentView(R.layout.web_view);
        webViewContainer = (RelativeLayout) findViewById(R.id.webcontainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final Button btnTryAgain = (Button) findViewById(R.id.btnRetry);
        btnTryAgain.setOnClickListener(this);
        final ImageView btnCloseWeb = (ImageView) findViewById(R.id.btn_close);
        btnCloseWeb.setOnClickListener(this);

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null){
            url = intentBundle.getString(WEB_URL);

            boolean external = intentBundle.getBoolean(WEB_EXTERNAL, false);
            if(!external){
                // Cuts from the last ".zip" to the end and adds the entry page, e.g.
                // "books/abc.zip" becomes "books/abc/index.html"; a URL with no ".zip" keeps its
                // full length, so "page" becomes "page/index.html".
                int end = url.lastIndexOf(".zip");
                url = url.substring(0, end == -1? url.length():end) + "/index.html";
                publicationId = intentBundle.getString(PUBLICATION_ID);
                url = "http://127.0.0.1:"+NanoHTTPDDecrypt.getInstance(this, publicationId).getPort()+"/" + url;
                initUI();
            }else if(isChromeOS){
                // Resolve up to 5 redirects manually before loading the page
                new Thread(new Runnable() {
                    public void run() {
                        URL mUrl;
                        // Each pass opens the current URL without automatic redirects; a 301 or
                        // 302 with a Location header replaces url and loops again, anything else
                        // or an exception stops the loop, and after five hops the last Location is
                        // used as is.
                        for(int i = 0; i < 5; i++) {
                            try {
                                mUrl = new URL(url);
                                HttpURLConnection ucon = (HttpURLConnection) mUrl.openConnection();
                                ucon.setInstanceFollowRedirects(false);
                                if (ucon.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || ucon.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    String newUrl = ucon.getHeaderField("Location");
                                    if (newUrl != null) {
                                        url = newUrl;
                                        ucon.disconnect();
                                        continue;
                                    }
                                }
                                ucon.disconnect();
                            } catch (Exception e) {
                            }
                            break;
                        }
                        // The WebView must be created on the UI thread, so initUI is posted there
                        // once url is final.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                initUI();
                            }
                        });
                    }
                }).start();
            }else{
                initUI();
            }
        }

    }

    protected void initUI(){
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        s.setBuiltInZoomControls(true);
        webView.loadUrl(url);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webViewContainer.addView(webView);
        // Stores the starting display width as the baseline for resize polling.
        oldWidth = getCurrentWidth();

    }

    @Override public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Back first steps through the WebView history; only when there is none does the activity
        // take the default back action.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            // Swaps the current page for a blank one after the default back action.
            webView.loadUrl("about:blank");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any resize poll that is still pending, so it cannot touch the WebView after it has
        // been destroyed.
        scheduler.shutdownNow();
        if (webView == null) {
            return;
        }
        // The WebView is detached from its container before destroy is called.
        webViewContainer.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnRetry:
                // Without a network the retry tap does nothing and the retry layout stays visible.
                if (!SupportUtils.isNetworkAvailable(this)) { return; }

                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.retryLayout).setVisibility(View.GONE);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                webView.loadUrl(url);
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    /**
     * Reads the current display width in pixels.
     */
    private int getCurrentWidth(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // No WebView yet: there were no extras, or the redirect thread is still running.
        if (webView == null) return;
        // Collapses the WebView to 0×0 until the new display size has settled.
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        llParams.width = 0;
        llParams.height = 0;

        webView.setLayoutParams(llParams);
        webViewContainer.updateViewLayout(webView, llParams);
        // Cancels any earlier poll so that several quick changes leave only one task running.
        if(this.resizeHandle != null){
            resizeHandle.cancel(true);
            this.resizeHandle = null;
        }
        oldWidth = getCurrentWidth();
        // Restore the full-size layout once the display width has settled
        final Runnable resize = new Runnable() {
            public void run() {
                int newSize = getCurrentWidth();
                // Runs on the scheduler thread; restores the layout on the first tick where the
                // width still equals the one read when the change arrived, e.g. 1080 then 1080
                // after 100 ms.
                if(oldWidth == newSize && resizeHandle != null){
                    runOnUiThread(new Runnable(){
                        public void run() {
                            RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            webView.setLayoutParams(llParams);
                            webViewContainer.updateViewLayout(webView, llParams);

                            // Several ticks can post this block before the handle is cleared, so
                            // later runs find it null and skip the cancel.
                            if(resizeHandle != null){
                                resizeHandle.cancel(true);
                                resizeHandle = null;
                            }
                        }
                    });
                }
            }
        };
        // The first check runs 100 ms after the change, and further checks follow every 100 ms
        // until the task is cancelled.
        this.resizeHandle = scheduler.scheduleAtFixedRate(resize, 100, 100, TimeUnit.MILLISECONDS);
    }

    private class CustomWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            // Returning false lets the WebView load the new URL itself, with the progress bar
            // shown until onPageFinished hides it.
            return false;
        }


        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }


        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }
}
