/*
 * Answers as a main-frame, user-initiated, non-redirect GET with no headers, so tests can pass a
 * parsed URL to the client's request-based callbacks; an anonymous subclass overrides
 * isForMainFrame to stand for a subresource.
 */
package com.galratec.svc;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

// A main-frame navigation, as the WebView hands it to its client.
class Navigation implements WebResourceRequest {
    private final Uri url;

    Navigation(String url) {
        this.url = Uri.parse(url);
    }

    public Uri getUrl() { return url; }
    public boolean isForMainFrame() { return true; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return true; }
    public String getMethod() { return "GET"; }
    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
