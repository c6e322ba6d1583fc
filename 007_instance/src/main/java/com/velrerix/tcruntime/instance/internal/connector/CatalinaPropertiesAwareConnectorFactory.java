/*
 * Lists each Connector element of conf/server.xml as a map of its attributes, with ${name}
 * placeholders replaced from conf/catalina.properties. If server.xml is missing, the list is
 * empty. If catalina.properties is missing, no placeholder gets replaced. Read or parse failures
 * become an IllegalStateException that carries the cause.
 */
package com.velrerix.tcruntime.instance.internal.connector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;

/**
 * Reads the Connectors of conf/server.xml with their {@code ${...}} attributes resolved from
 * conf/catalina.properties, as Tomcat resolves them.
 */
public final class CatalinaPropertiesAwareConnectorFactory implements ConnectorFactory {

    /**
     * Captures the name between ${ and }. A name cannot contain }.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    @Override
    public List<Map<String, String>> getConnectors(File instanceDirectory) {
        List<Map<String, String>> connectors = new ArrayList<Map<String, String>>();
        File serverXml = new File(instanceDirectory, "conf/server.xml");
        if (!serverXml.isFile()) {
            return connectors;
        }
        try {
            File catalinaProperties = new File(instanceDirectory, "conf/catalina.properties");
            Properties properties = catalinaProperties.isFile() ? PropertiesUtils.loadProperties(catalinaProperties) : new Properties();
            // getElementsByTagName finds Connector elements at any depth, in document order.
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");
            for (int i = 0; i < elements.getLength(); i++) {
                NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
                Map<String, String> connector = new LinkedHashMap<String, String>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    connector.put(attributes.item(j).getNodeName(), resolve(attributes.item(j).getNodeValue(), properties));
                }
                connectors.add(connector);
            }
        } catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException("Unable to read the connectors of " + serverXml + ": " + e.getMessage(), e);
        }
        return connectors;
    }

    private static String resolve(String value, Properties properties) {
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // A name that is not a property keeps its placeholder text. With port="${http.port}"
            // and http.port=8080 the value becomes 8080, and without that property it stays
            // ${http.port}. quoteReplacement stops $ or \ in a property value from being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(properties.getProperty(matcher.group(1), matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
