/*
 * Supplies server name, build and version strings from one properties set that the static
 * initializer picks once. The initializer merges the MeServerInfo bundle with prefixed system
 * properties, then tries to load Tomcat's own ServerInfo.properties through the context class
 * loader. The Tomcat set is chosen only when the merged info.type equals "tomcat", ignoring case,
 * and that load succeeded. The three public getters read the chosen set through getString, and
 * main logs their values together with OS and JVM details.
 */
package org.apache.catalina.util;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * ServerInfo, me overridden!
 */
public final class ServerInfo {

    private static final Logger LOG = Logger.getLogger(ServerInfo.class);
    /**
     * Assigned once during class initialization and read by every getter, so the chosen source
     * cannot change while the class is loaded.
     */
    private static final Properties PROPERTIES;

    static {

        final String prefix = "gsb.";
        final String serverInfoKey = "info.type";
        final String tomcat = "tomcat";

        Properties meProps = new Properties();

        ResourceBundle meBundle = ResourceBundle
            .getBundle("org.apache.catalina.util.MeServerInfo");
        for (String key : meBundle.keySet()) {
            meProps.put(key, String.valueOf(meBundle.getObject(key)));
        }

        // system properties with the prefix override the bundle values
        for (Map.Entry<?, ?> e : System.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            String value = String.valueOf(e.getValue());
            if (key.startsWith(prefix)) {
                // Stripping the prefix lets a system property such as gsb.server.number=9 replace
                // the bundle key server.number.
                key = key.substring(prefix.length());
                meProps.put(key, value);
            }
        }

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        boolean useMeOverride = false;
        Properties tomcatProps = new Properties();

        try {
            InputStream inStream = classLoader
                .getResourceAsStream("org/apache/catalina/util/ServerInfo.properties");
            // If the resource is absent, getResourceAsStream returns null and load throws, which
            // the catch below turns into a fallback to the merged properties.
            tomcatProps.load(inStream);
            inStream.close();
        } catch (Throwable exc) {
            LOG.warn("Could not locate default Tomcat 'ServerInfo'.", exc);
            useMeOverride = true;
        }

        // Tomcat's own properties are used only if requested and loadable
        String serverInfoValue = meProps.getProperty(serverInfoKey, "");
        // Example: info.type=TOMCAT with a loadable file selects tomcatProps, while a missing
        // info.type yields "" and selects meProps.
        PROPERTIES = (tomcat.equalsIgnoreCase(serverInfoValue) && !useMeOverride) ? tomcatProps
            : meProps;

    }

    // ---------------------------------------------------------- Public Methods

    /**
     * Get server information.
     */
    public static String getServerInfo() {
        return getString("server.info");
    }

    /**
     * Get server built information.
     */
    public static String getServerBuilt() {
        return getString("server.built");
    }

    /**
     * Get server's version number.
     */
    public static String getServerNumber() {
        return getString("server.number");
    }

    /**
     * Log server, OS and JVM properties.
     */
    public static void main(String... args) {
        LOG.info("Server version: " + ServerInfo.getServerInfo());
        LOG.info("Server built:   " + ServerInfo.getServerBuilt());
        LOG.info("Server number:  " + ServerInfo.getServerNumber());
        LOG.info("OS Name:        " + System.getProperty("os.name"));
        LOG.info("OS Version:     " + System.getProperty("os.version"));
        LOG.info("Architecture:   " + System.getProperty("os.arch"));
        LOG.info("JVM Version:    " + System.getProperty("java.runtime.version"));
        LOG.info("JVM Vendor:     " + System.getProperty("java.vm.vendor"));
    }

    // --------------------------------------------------------- Private Methods

    private static String getString(final String key) {
        // This default is also returned if the lookup throws, because the catch leaves it
        // unchanged.
        String value = "undefined";
        try {
            // A key absent from the chosen properties keeps the default, "undefined".
            value = PROPERTIES.getProperty(key, value);
        } catch (Exception exc) {
            // don't worry about it
        }
        return value;
    }

}
