package org.apache.karaf.services.web.internal.wab;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.util.LifecycleBase;
import org.apache.catalina.webresources.EmptyResource;
import org.osgi.framework.Bundle;

/**
 * Read-only {@code WebResourceSet} exposing the entries of a bundle at the
 * root of a web application. The entry listing is built lazily and cached;
 * write-oriented operations are not supported.
 */
public class BundleResourceSet extends LifecycleBase implements WebResourceSet {

    private WebResourceRoot root;

    private final Bundle bundle;

    /** Built lazily and cached, to avoid enumerating a bundle nobody asks for. */
    private volatile Entries entries;

    private boolean classLoaderOnly;

    private boolean staticOnly;

    public BundleResourceSet(WebResourceRoot root, Bundle bundle) {
        this.root = root;
        this.bundle = bundle;
    }

    @Override
    public WebResource getResource(String path) {
        // The root is answered without building the entry listing.
        if ("/".equals(path)) {
            return new BundleResource(root, path, bundle.getEntry("/"), true, bundle.getLastModified());
        }
        Entries current = entries();
        // Assumes path starts with "/"; the index keys have no leading slash.
        String entryPath = path.substring(1);
        String name = entryPath.endsWith("/") ? entryPath.substring(0, entryPath.length() - 1) : entryPath;
        // A directory may have a null URL when it exists only as the parent of other entries.
        if (current.directories.containsKey(name)) {
            return new BundleResource(root, path, current.directories.get(name), true, bundle.getLastModified());
        }
        // A path ending in "/" names a directory, so it never resolves to a file entry.
        URL url = entryPath.endsWith("/") ? null : current.files.get(name);
        if (url != null) {
            return new BundleResource(root, path, url, false, bundle.getLastModified());
        }
        return new EmptyResource(root, path);
    }

    @Override
    public String[] list(String path) {
        List<String> names = new ArrayList<>();
        for (String child : children(path)) {
            // Children are stored as full paths with directories ending in "/"; for example "a/b/"
            // is listed as "b".
            String name = child.endsWith("/") ? child.substring(0, child.length() - 1) : child;
            names.add(name.substring(name.lastIndexOf('/') + 1));
        }
        return names.toArray(new String[0]);
    }

    @Override
    public Set<String> listWebAppPaths(String path) {
        Set<String> paths = new LinkedHashSet<>();
        for (String child : children(path)) {
            // For example the child "a/b/" becomes "/a/b/", keeping the trailing slash of
            // directories.
            paths.add("/" + child);
        }
        return paths;
    }

    /** The web application paths of the children of the directory {@code path}. */
    private List<String> children(String path) {
        // Both "/a/" and "a" address the same directory key "a".
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        Set<String> children = entries().children.get(name);
        // A copy is returned so callers never see the cached set; an unknown or file path has no
        // children.
        return children == null ? List.of() : new ArrayList<>(children);
    }

    private Entries entries() {
        // Double-checked locking: the volatile field publishes the fully built index, and the
        // bundle is enumerated at most once.
        Entries current = entries;
        if (current == null) {
            synchronized (this) {
                current = entries;
                if (current == null) {
                    current = Entries.read(bundle);
                    entries = current;
                }
            }
        }
        return current;
    }

    /**
     * The entries of the bundle, indexed by their web application path
     * (without the leading slash). A bundle may contain both a file and a
     * directory entry with the same path: they are merged as a single
     * directory node, directories always shadowing the file.
     */
    static final class Entries {

        /** File entries, with path. */
        private final Map<String, URL> files = new HashMap<>();

        /** Directory entries, with path. The root directory has the empty path. */
        private final Map<String, URL> directories = new HashMap<>();

        /** The web application paths of the children of each directory. */
        private final Map<String, Set<String>> children = new HashMap<>();

        static Entries read(Bundle bundle) {
            Entries entries = new Entries();
            // the root directory always exists, even when empty
            entries.directories.put("", null);
            entries.children.put("", new LinkedHashSet<>());
            // findEntries may return null when nothing matches.
            Enumeration<URL> urls = bundle.findEntries("/", "*", true);
            while (urls != null && urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String path = url.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (path.isEmpty()) {
                    continue;
                }
                if (path.endsWith("/")) {
                    String name = path.substring(0, path.length() - 1);
                    // Replaces the null placeholder that add() puts in for a parent directory seen
                    // before its own entry.
                    if (entries.directories.get(name) == null) {
                        entries.directories.put(name, url);
                    }
                    // Directory entries are indexed even when already seen; the child sets ignore
                    // the duplicate.
                    entries.add(name, true);
                } else if (!entries.files.containsKey(path)) {
                    // the first of duplicate entries wins
                    entries.files.put(path, url);
                    entries.add(path, false);
                }
            }
            // a directory with the same path as a file entry shadows the file
            for (String name : entries.directories.keySet()) {
                if (entries.files.remove(name) != null) {
                    // Only the file child (no trailing slash) is dropped; the directory child
                    // "name/" stays listed.
                    entries.children.get(parent(name)).remove(name);
                }
            }
            return entries;
        }

        /** Index a path and all its ancestors, and add it to its directory. */
        private void add(String name, boolean directory) {
            // For "a/b/c" with neither "a" nor "a/b" seen yet, this creates both as directories
            // and lists "a/" under the root and "a/b/" under "a".
            String parent = parent(name);
            Set<String> siblings = children.get(parent);
            if (siblings == null) {
                siblings = new LinkedHashSet<>();
                children.put(parent, siblings);
                // the parent directory may have no entry of its own
                directories.putIfAbsent(parent, null);
                // The recursion stops at the root, whose child set exists from the start.
                add(parent, true);
            }
            siblings.add(directory ? name + "/" : name);
            if (directory) {
                // Keeps an existing child set, so a directory listed earlier through its children
                // is not emptied.
                children.putIfAbsent(name, new LinkedHashSet<>());
            }
        }

        private static String parent(String name) {
            // Top-level names have the root "" as parent.
            int slash = name.lastIndexOf('/');
            return slash < 0 ? "" : name.substring(0, slash);
        }

    }

    @Override
    public boolean mkdir(String path) {
        return false;
    }

    @Override
    public boolean write(String path, InputStream is, boolean overwrite) {
        return false;
    }

    @Override
    public void setRoot(WebResourceRoot root) {
        this.root = root;
    }

    @Override
    public boolean getClassLoaderOnly() {
        return classLoaderOnly;
    }

    @Override
    public void setClassLoaderOnly(boolean classLoaderOnly) {
        this.classLoaderOnly = classLoaderOnly;
    }

    @Override
    public boolean getStaticOnly() {
        return staticOnly;
    }

    @Override
    public void setStaticOnly(boolean staticOnly) {
        this.staticOnly = staticOnly;
    }

    @Override
    public URL getBaseUrl() {
        return bundle.getEntry("/");
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // always read-only
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void gc() {
        // does not cache resources
    }

    @Override
    public void setAllowLinking(boolean allowLinking) {
        // linking is never allowed
    }

    @Override
    public boolean getAllowLinking() {
        return false;
    }

    @Override
    protected void initInternal() throws LifecycleException {
        // nothing to do
    }

    @Override
    protected void startInternal() throws LifecycleException {
        // LifecycleBase requires startInternal to move the state to STARTING, or start() fails.
        setState(LifecycleState.STARTING);
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        // LifecycleBase requires stopInternal to move the state to STOPPING, or stop() fails.
        setState(LifecycleState.STOPPING);
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // nothing to do
    }

}
