package com.minerex.j2e.tomcat7;

import org.apache.naming.resources.WARDirContext;

/**
 * The resources of a web application served from its WAR, which Jar2ExeStandardContext
 * installs when a document base is set. Tomcat's WARDirContext reads the WAR named by the
 * document base.
 */
public class Jar2ExeWARDirContext extends WARDirContext {
}
