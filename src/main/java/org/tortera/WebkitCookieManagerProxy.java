/*
 * java.net cookie handler that keeps its cookies in WebKit's CookieManager. put copies each
 * Set-Cookie or Set-Cookie2 value into it under the response URI, and get returns WebKit's cookies
 * for the URI as one Cookie header.
 */
package org.tortera;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The java.net cookie handler of Volley's requests, keeping the cookies in WebKit's CookieManager:
 *  the WebViews and the menu requests share one session. */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names match case-insensitively; every other response header is ignored.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookie = webkitCookieManager.getCookie(uri.toString());
        // No cookie gives an empty map, so the request gets no Cookie header; otherwise WebKit's
        // string, e.g. "a=1; b=2", is sent as is.
        return cookie == null ? Collections.emptyMap() : Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
