package org.apache.karaf.services.web;

import java.util.List;

/**
 * The web container, as a service.
 */
public interface WebService {

    /** The URLs the container listens on. */
    List<String> getEndpoints();

    /** The servlet contexts, deployed or not. */
    List<WebElement> getContexts();

    /** The servlets and resources, deployed or not. */
    List<WebElement> getServlets();

    /** The filters, deployed or not. */
    List<WebElement> getFilters();
}
