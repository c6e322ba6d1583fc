package org.apache.karaf.services.web.internal;

import java.io.File;
import java.util.Arrays;
import java.util.Dictionary;

/**
 * The {@code org.apache.karaf.services.web} PID configuration.
 */
public class WebConfig {

    public static final String PID = "org.apache.karaf.services.web";

    /** The address connections are accepted on. */
    String host = "0.0.0.0";

    boolean httpEnabled = true;

    int httpPort = 8181;

    boolean httpsEnabled = false;

    int httpsPort = 8443;

    /** The path of the keystore. */
    String keystore = "${karaf.etc}/keystore";

    /** The keystore password. */
    String keystorePassword;

    /** The keystore type. */
    String keystoreType = "PKCS12";

    /** The alias of the private key in the keystore. */
    String keyAlias;

    /** The password of the private key. */
    String keyPassword;

    /** How many requests the Web Container can handle concurrently. */
    int maxThreads = 200;

    /** The default HTTP session timeout. */
    int sessionTimeout = 30;

    /** The name of the {@code Realm} used for authentication. */
    String realm = "karaf";

    /** How long in milliseconds an undeployment is waited for. */
    long undeployTimeout = 30000L;

    /**
     * Builds a configuration from the PID properties. A null dictionary gives all defaults. A
     * missing or blank key keeps its default, and a malformed number throws
     * IllegalArgumentException naming the key.
     */
    public static WebConfig from(Dictionary<String, ?> properties) {
        WebConfig config = new WebConfig();
        if (properties == null) {
            return config;
        }
        config.host = getString(properties, "host", config.host);
        config.httpEnabled = getBoolean(properties, "http.enabled", config.httpEnabled);
        config.httpPort = getInt(properties, "http.port", config.httpPort);
        config.httpsEnabled = getBoolean(properties, "https.enabled", config.httpsEnabled);
        config.httpsPort = getInt(properties, "https.port", config.httpsPort);
        config.keystore = getString(properties, "https.keystore", config.keystore);
        config.keystorePassword = getString(properties, "https.keystore.password", config.keystorePassword);
        config.keystoreType = getString(properties, "https.keystore.type", config.keystoreType);
        config.keyAlias = getString(properties, "https.key.alias", config.keyAlias);
        config.keyPassword = getString(properties, "https.key.password", config.keyPassword);
        config.maxThreads = getInt(properties, "max.threads", config.maxThreads);
        config.sessionTimeout = getInt(properties, "session.timeout", config.sessionTimeout);
        config.realm = getString(properties, "realm", config.realm);
        config.undeployTimeout = getLong(properties, "undeploy.timeout", config.undeployTimeout);
        return config;
    }

    public String getRealm() {
        return realm;
    }

    /** The default HTTP session timeout, in minutes. */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /** How long in milliseconds an undeployment is waited for. */
    public long getUndeployTimeout() {
        return undeployTimeout;
    }

    /**
     * Resolves the keystore path, expanding Karaf's {@code ${karaf.etc}} and making relative paths absolute.
     */
    String getKeystorePath() {
        // ${karaf.etc} falls back to "etc" and a relative result is resolved against karaf.base,
        // or "." when that is unset. For example, the default path with only karaf.base=/opt/k set
        // gives "/opt/k/etc/keystore".
        String path = keystore.replace("${karaf.etc}", System.getProperty("karaf.etc", "etc"));
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("karaf.base", "."), path);
        }
        return file.getAbsolutePath();
    }

    /**
     * equals and hashCode compare exactly these fields in this order. A new field must be added
     * here, or two configurations differing only in it compare equal.
     */
    private Object[] values() {
        return new Object[] {host, httpEnabled, httpPort, httpsEnabled, httpsPort, keystore, keystorePassword,
                             keystoreType, keyAlias, keyPassword, maxThreads, sessionTimeout, realm, undeployTimeout};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WebConfig && Arrays.equals(values(), ((WebConfig) other).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private static String getString(Dictionary<String, ?> properties, String key, String def) {
        Object value = properties.get(key);
        // Values are trimmed, and a blank value counts as absent, so "  " keeps the default.
        return value != null && !value.toString().trim().isEmpty() ? value.toString().trim() : def;
    }

    private static int getInt(Dictionary<String, ?> properties, String key, int def) {
        String value = getString(properties, key, null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value for " + key + ": " + value, e);
        }
    }

    private static long getLong(Dictionary<String, ?> properties, String key, long def) {
        String value = getString(properties, key, null);
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value for " + key + ": " + value, e);
        }
    }

    private static boolean getBoolean(Dictionary<String, ?> properties, String key, boolean def) {
        String value = getString(properties, key, null);
        // Unlike the numeric getters, this never fails: anything other than "true" (any case)
        // gives false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

}
