// Stand-in for the WebView renderer and for the pages of the web app at webapp.example, neither of
// which can be had here: a Robolectric shadow, registered in robolectric.properties. Loading an
// http(s) URL or reload() makes that page current with empty form fields and reports the load to the
// clients later on the main looper; a javascript: URL runs, against those fields, the two statement
// forms that MainActivity writes. type() is a user typing into a field of the current page.
package com.drarara.ranalotry.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    static final long LOAD_MILLIS = 300;
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final String FIELD = "document\\.getElementById\\(" + QUOTED + "\\)\\.value";
    private static final Pattern SET = Pattern.compile(FIELD + "=" + QUOTED);
    private static final Pattern ALERT = Pattern.compile("alert\\(" + QUOTED + "\\+" + FIELD + "\\)");

    @RealObject private WebView view;
    private final Map<String, String> fields = new HashMap<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            run(url);
        } else {
            pushEntryToHistory(url);
            open();
        }
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        open();
    }

    public void type(String id, String value) {
        fields.put(id, value);
    }

    public String field(String id) {
        return fields.getOrDefault(id, "");
    }

    private void open() {
        fields.clear();
        String url = getUrl();
        Handler main = new Handler(Looper.getMainLooper());
        // Only progress and onPageFinished are reported, never onPageStarted as in a real WebView,
        // and a WebView without a WebChromeClient throws here.
        main.post(() -> getWebChromeClient().onProgressChanged(view, 10));
        main.postDelayed(() -> {
            getWebChromeClient().onProgressChanged(view, 100);
            getWebViewClient().onPageFinished(view, url);
        }, LOAD_MILLIS);
    }

    private void run(String script) {
        Matcher set = SET.matcher(script);
        while (set.find()) fields.put(unescape(set.group(1)), unescape(set.group(2)));
        Matcher alert = ALERT.matcher(script);
        while (alert.find()) {
            String message = unescape(alert.group(1)) + field(unescape(alert.group(2)));
            // The return of onJsAlert is ignored, so false shows no default dialog, unlike
            // WebView.
            getWebChromeClient().onJsAlert(view, getUrl(), message, new JsResult(result -> { }));
        }
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }
}
