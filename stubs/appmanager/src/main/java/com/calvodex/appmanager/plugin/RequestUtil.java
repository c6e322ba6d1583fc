package com.calvodex.appmanager.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. It posts the properties as a form to the servlet on the opmhostname host (port -Dopm.port, 80). */
public class RequestUtil {

    public static String getURLResponse(String servletURL, Properties properties) throws Exception {
        StringBuilder form = new StringBuilder();
        for (String name : properties.stringPropertyNames()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(properties.getProperty(name), "UTF-8"));
        }
        URL url = new URL("http", properties.getProperty("opmhostname"), Integer.getInteger("opm.port", 80), servletURL);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
