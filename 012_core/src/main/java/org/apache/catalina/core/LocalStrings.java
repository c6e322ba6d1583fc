package org.apache.catalina.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The message bundle of this package: the keys StandardEngineValve adds, over Tomcat's own
 * LocalStrings.properties, which stays readable beside them (a class bundle is found before a
 * properties file of the same name).
 */
public class LocalStrings extends ResourceBundle {

    private final Hashtable<String, Object> added = new Hashtable<String, Object>();

    public LocalStrings() throws IOException {
        added.put("standardEngine.noHostHeader.noID", "HTTP/1.1 request with no Host: header");
        added.put("standardEngine.noHost.noID", "No Host matches server name {0}");
        InputStream in = LocalStrings.class.getResourceAsStream("LocalStrings.properties");
        if (in != null) {
            try {
                setParent(new PropertyResourceBundle(in));
            } finally {
                in.close();
            }
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        return added.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return added.keys();
    }
}
