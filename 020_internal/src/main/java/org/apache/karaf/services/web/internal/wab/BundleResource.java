package org.apache.karaf.services.web.internal.wab;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * A {@code WebResource} backed by a bundle entry. The entry's length is
 * resolved lazily, opening the URL connection only when the container asks
 * for it and only for file entries.
 */
class BundleResource extends AbstractResource {

    private static final Log LOG = LogFactory.getLog(BundleResource.class);

    private final URL url;
    private final boolean directory;
    private final long bundleLastModified;

    /**
     * Both attributes are read once by {@code readAttributes}, which sets
     * {@code lastModified} <em>before</em> {@code contentLength}; -2 means
     * not read yet.
     */
    private volatile long contentLength = -2;
    private volatile long lastModified = -2;

    BundleResource(WebResourceRoot root, String webAppPath, URL url, boolean directory, long bundleLastModified) {
        super(root, webAppPath);
        this.url = url;
        this.directory = directory;
        this.bundleLastModified = bundleLastModified;
    }

    /**
     * Probe the bundle entry once and cache both its length and last-modified
     * timestamp. {@code lastModified} is written before {@code contentLength},
     * so any reader who sees {@code contentLength != -2} also sees the matching
     * {@code lastModified} value.
     */
    private void readAttributes() {
        // Concurrent first callers may each probe the entry; they write the same values, so a race
        // only repeats the work.
        if (contentLength != -2) {
            return;
        }
        // -1 stands for an unknown length, used when the probe fails or the connection reports
        // none.
        long length = -1;
        long modified = 0;
        if (!directory && url != null) {
            try {
                URLConnection connection = url.openConnection();
                length = connection.getContentLengthLong();
                modified = connection.getLastModified();
                // The stream is opened only to be closed again; its content is not read here.
                connection.getInputStream().close();
            } catch (IOException e) {
                LOG.debug("Unable to read the attributes of " + url, e);
            }
        }
        // write lastModified first so the volatile write of contentLength
        // (the last assignment) ensures both are visible to any reader of contentLength
        lastModified = modified > 0 ? modified : bundleLastModified;
        // Directories always report length 0.
        contentLength = directory ? 0 : length;
    }

    @Override
    public long getLastModified() {
        readAttributes();
        return lastModified;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return !directory;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public String getName() {
        String path = getWebappPath();
        // Examples: "/a/b/" gives "b", "/a/c.txt" gives "c.txt", and "/" gives "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public long getContentLength() {
        readAttributes();
        return contentLength;
    }

    @Override
    public String getCanonicalPath() {
        return null;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    protected InputStream doGetInputStream() {
        // Directories and entries with no URL have no content stream.
        if (directory || url == null) {
            return null;
        }
        try {
            return url.openStream();
        } catch (IOException e) {
            LOG.debug("Unable to read " + url, e);
            return null;
        }
    }

    @Override
    public byte[] getContent() {
        // an entry too large for an array is not loaded in memory
        if (directory || getContentLength() > Integer.MAX_VALUE) {
            return null;
        }
        try (InputStream is = doGetInputStream()) {
            return is == null ? null : is.readAllBytes();
        } catch (IOException e) {
            LOG.debug("Unable to read " + url, e);
            return null;
        }
    }

    @Override
    public long getCreation() {
        // No creation time is available, so the last-modified time stands in for it.
        return getLastModified();
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public URL getCodeBase() {
        return null;
    }

    @Override
    public Certificate[] getCertificates() {
        return null;
    }

    @Override
    public Manifest getManifest() {
        return null;
    }

    @Override
    protected Log getLog() {
        return LOG;
    }

}
