package com.minerex.j2e.tomcat7;

import javax.naming.directory.DirContext;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;

public class Jar2ExeStandardContext 
	extends StandardContext 
	implements Context {

    /**
     * Sets the resources for this application. When a document base is
     * set, a Jar2ExeWARDirContext is used instead of the given resources.
     * @param resources a directory context containing the resources for 
     * this application.
     */
    @Override
    public synchronized void setResources(DirContext resources) {
    	// Checked at call time, so a document base set afterwards leaves earlier resources in
    	// place.
    	if (this.getDocBase() != null) {
    		// The argument is discarded here, and each call builds a new Jar2ExeWARDirContext.
    		super.setResources(new Jar2ExeWARDirContext());
    	} else {
    		super.setResources(resources);
    	}
    }

}
