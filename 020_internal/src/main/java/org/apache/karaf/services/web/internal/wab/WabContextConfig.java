package org.apache.karaf.services.web.internal.wab;

import jakarta.servlet.ServletSecurityElement;
import jakarta.servlet.annotation.ServletSecurity;

import java.io.IOException;
import java.net.URL;

import org.apache.catalina.Container;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.ApplicationServletRegistration;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.util.Introspection;
import org.apache.karaf.services.web.internal.ContextClassLoader;
import org.apache.tomcat.util.digester.Digester;
import org.xml.sax.InputSource;

/**
 * {@code ContextConfig} for a web application bundle. The global
 * {@code web.xml} is read from {@value #DEFAULT_WEB_XML} next to this class;
 * {@code context.xml} and the host-level {@code web.xml} are not used.
 */
class WabContextConfig extends ContextConfig {

    private static final String DEFAULT_WEB_XML = "default-web.xml";

    @Override
    protected void webConfig() {
        // configure with this class's class loader as the thread context class loader
        try (ContextClassLoader ignored = ContextClassLoader.use(WabContextConfig.class.getClassLoader())) {
            super.webConfig();
        }
        // ok is false when the parent configuration failed; security constraints are then not
        // added.
        if (ok) {
            servletSecurityConfig();
        }
    }

    /** Applies the {@code @ServletSecurity} annotations of the servlet classes, unless the metadata is complete. */
    private void servletSecurityConfig() {
        if (context.getMetadataComplete()) {
            return;
        }
        for (Container child : context.findChildren()) {
            // The children of a Context are Wrappers, one per servlet.
            Wrapper wrapper = (Wrapper) child;
            if (wrapper.getServletClass() == null) {
                continue;
            }
            // A class that cannot be loaded yields null and is skipped.
            Class<?> clazz = Introspection.loadClass(context, wrapper.getServletClass());
            ServletSecurity annotation = clazz == null ? null : clazz.getAnnotation(ServletSecurity.class);
            if (annotation != null) {
                context.addServletSecurity(new ApplicationServletRegistration(wrapper, context),
                        new ServletSecurityElement(annotation));
            }
        }
    }

    @Override
    protected void contextConfig(Digester digester) {
        // context.xml is not used
    }

    @Override
    protected void fixDocBase() {
        // the doc base is left as it is
    }

    @Override
    protected void antiLocking() {
        // no anti-locking
    }

    @Override
    protected InputSource getGlobalWebXmlSource() {
        URL url = WabContextConfig.class.getResource(DEFAULT_WEB_XML);
        // Without the resource, no global defaults are applied.
        if (url == null) {
            return null;
        }
        try {
            // The system id lets relative references in the file resolve against its URL.
            InputSource source = new InputSource(url.toExternalForm());
            source.setByteStream(url.openStream());
            return source;
        } catch (IOException e) {
            // A resource that exists but cannot be read fails the configuration instead of
            // silently dropping the defaults.
            throw new IllegalStateException("Unable to read " + url, e);
        }
    }

    @Override
    protected InputSource getHostWebXmlSource() {
        return null;
    }

}
