package com.appnexus.opensdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvibex.sdk.DalviBex;
import com.dalvibex.sdk.DownloadImageTask;

/**
 * Stand-in for another ad SDK's interstitial view, which is not rebuilt: g() shows the HTML given
 * to a(html, ...) in a WebView over the activity and hands that WebView to DalviBex; a page link
 * is a click, and with dismiss on click it also collapses the view.
 */
public class ar extends FrameLayout implements h {
    private final Activity activity;
    private final WebView webView;
    private String html;
    private String imgBeginUrl;
    private boolean dismissOnClick;
    private f listener;

    public ar(Activity activity) {
        super(activity);
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (listener != null) {
                    listener.c(ar.this);
                }
                if (dismissOnClick) {
                    collapse();
                }
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    public void setAdListener(f listener) {
        this.listener = listener;
    }

    public void setImgBeginUrl(String url) {
        imgBeginUrl = url;
    }

    /** Takes the HTML to show, at the given width and height weights. */
    public void a(String html, int width, int height) {
        this.html = html;
    }

    /** 1 is portrait, 2 landscape. */
    public void a(int orientation) {
        activity.setRequestedOrientation(orientation == 2
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /** Shows the view over the activity. */
    public void g() {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        activity.addContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DalviBex.getInstance().attachWebView(webView);
        if (listener != null) {
            listener.a(this);
        }
    }

    /** Shows the start background image over the page. */
    public void h() {
        ImageView image = new ImageView(activity);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        new DownloadImageTask(image).execute(imgBeginUrl);
    }

    private void collapse() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            if (listener != null) {
                listener.b(this);
            }
        }
    }
}
