package com.adventnet.authentication.internal;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the served application's authentication manager, which can't be had here: it
 * keeps the request being authenticated for the current thread.
 */
public class WebClientAuthenticationManager {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static void setRequestInThreadLocal(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static HttpServletRequest getRequestInThreadLocal() {
        return REQUEST.get();
    }
}
