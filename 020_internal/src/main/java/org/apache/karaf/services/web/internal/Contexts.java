package org.apache.karaf.services.web.internal;

/**
 * Servlet context path helpers.
 */
public final class Contexts {

    private Contexts() {
    }

    /**
     * Normalizes a context path: the root is "/", other paths start with "/" and do not end with
     * one. Returns null for an invalid path (missing, blank, with empty, "." or ".." segments, or
     * characters a URL path can not hold).
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty() || trimmed.equals("/")) {
            return trimmed.isEmpty() ? null : "/";
        }
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        for (String segment : trimmed.substring(1).split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || !segment.matches("[A-Za-z0-9._~!$&'()+,;=:@%-]+")) {
                return null;
            }
        }
        return trimmed;
    }

    /** The Tomcat path of a context path: "" for the root. */
    public static String tomcatPath(String path) {
        return "/".equals(path) ? "" : path;
    }
}
