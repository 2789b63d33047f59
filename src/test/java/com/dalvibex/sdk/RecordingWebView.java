package com.dalvibex.sdk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: a WebView that keeps every URL it is told to load or post to.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    static final List<String> loaded = new ArrayList<>();
    static final List<String> posted = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(url);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posted.add(url + " " + new String(postData));
    }
}
