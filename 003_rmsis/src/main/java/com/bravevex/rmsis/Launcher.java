/*
 * Starts an embedded Tomcat server from command-line arguments: home directory, execution
 * directory, public port and context path, plus an optional proxy scheme, host and port. It
 * empties the Tomcat log file and attaches it to log4j, then reads the scheme and internal host
 * and port from conf/server.properties under the home directory. It then sets up the public
 * connector and a second internal connector and deploys base/rm.war with both directories as
 * context parameters. Finally it starts Tomcat and blocks until the server stops. Every failure is
 * caught and logged rather than thrown out of main.
 */
package com.bravevex.rmsis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Launcher {
    private static final Logger LOG = Logger.getLogger("com.bravevex.rmsis");

    public static void main(String[] args) {
        try {
            // Fewer than four arguments throws into the outer catch, so the only trace of the
            // error is the log entry.
            if (args.length < 4) {
                LOG.error("Not enough parameters ...");
                throw new Exception("Not enough parameters ...");
            }
            String rmsisHome = args[0];
            String rmsisExecutionHome = args[1];

            //clear previous log file of tomcat
            String serverLogFilePath = rmsisExecutionHome + File.separator + "logs" + File.separator + "rmsis-tomcat.log";
            // Opening without append truncates any existing file to zero length; if the logs
            // directory is missing this throws and startup ends in the outer catch.
            FileOutputStream out = new FileOutputStream(serverLogFilePath);
            out.write("".getBytes());
            out.close();

            //set the file appender to log4j
            try {
                // The appender opens the just-emptied file in append mode, so each launch starts a
                // fresh log that rolls at about 10 MB and keeps five backups; a failure here is
                // only logged and startup goes on.
                RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%d %5p [%t] (%F:%L) - %m%n"), serverLogFilePath, true);
                appender.setMaxFileSize("10000KB");
                appender.setMaxBackupIndex(5);
                LOG.addAppender(appender);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

            LOG.debug("RMsis Home Path : " + rmsisHome);
            LOG.debug("RMsis Execution Path : " + rmsisExecutionHome);

            String portStr = args[2];
            String contextPath = args[3];
            String baseDir = rmsisExecutionHome + File.separator + "base";
            String appBase = baseDir + File.separator + "rm.war";
            String scheme = "http";            
            Integer internalPort = null;
            String internalHost = null;
            
            Properties prs = new Properties();
            FileInputStream fin = null;
            
            try {
                // A missing or unreadable file is only logged, which leaves internalPort null, so
                // startup then stops at the check below.
                fin = new FileInputStream(rmsisHome + File.separator + "conf"+ File.separator + "server.properties");
                prs.load(fin);
                
                scheme = prs.getProperty("scheme", "http");
                String property = prs.getProperty("internal.port");
                internalHost = prs.getProperty("internal.host");
                
                LOG.info("Internal port read : "+property);
                LOG.info("Internal host read: "+internalHost);
                if (property != null) {
                    try{
                        // Trimming lets a value such as " 8090 " parse; a non-numeric value leaves
                        // internalPort null.
                        internalPort = Integer.parseInt(property.trim());
                    }catch(NumberFormatException nfe) {
                        LOG.error("NFE" + nfe.getMessage(), nfe);
                    }
                }
                LOG.info("Internal port read : "+internalPort);
            } catch (IOException ioe) {
                LOG.error(ioe.getMessage(), ioe);
            } finally {
                if (fin != null) {
                    fin.close();
                }
            }
            
            if(scheme == null){
                scheme = "http";
            }
            
            if(null == internalPort) {
                LOG.error("Internal RMsis port not defined in server.properties file");
                throw new Exception("Internal RMsis port not defined in server.properties file");
            }

            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(baseDir);
            tomcat.setSilent(false);

            // A non-numeric public port throws NumberFormatException, which the outer catch logs.
            int port = Integer.parseInt(portStr);
            tomcat.setPort(port);
            
            Connector connector = tomcat.getConnector();
            connector.setURIEncoding("UTF-8");
            
            // The comparison is case-sensitive, so "HTTPS" leaves the public connector as plain
            // HTTP.
            if(scheme.equals("https")) {
                connector.setSecure(true);
                
                Enumeration<String> keys = (Enumeration<String>) prs.propertyNames();
                while(keys.hasMoreElements()) {
                    final String key = keys.nextElement();
                    
                    // Every property in server.properties but scheme and the port keys is
                    // passed to the HTTPS connector as an attribute.
                    if(key != null && (!key.equals("scheme") && !key.equals("port") && !key.equals("min.internal.port") && !key.equals("internal.port"))) {
                        connector.setAttribute(key, prs.getProperty(key));
                    }
                }
                
            }
            // Only arguments four to six are read, and only when all three are present; with five
            // or six arguments the extras are ignored. These values go to the public connector, so
            // the application sees the proxy's scheme, host and port instead of the local ones.
            if (args.length >= 7) {        //If proxy parameters are passed
                String proxyScheme = args[4];
                String proxyHostName = args[5];
                int proxyPort = Integer.parseInt(args[6]);
                connector.setScheme(proxyScheme);
                connector.setProxyName(proxyHostName);
                connector.setProxyPort(proxyPort);
            }

            LOG.debug("Port Number : " + port);
            LOG.debug("Context Path : " + contextPath);
            LOG.info("Adding internal connector to server");
            
            // This connector gets none of the HTTPS attributes, so it serves plain HTTP whatever
            // the scheme is.
            Connector internalConnector = new Connector();
            internalConnector.setPort(internalPort);
            internalConnector.setAttribute("address", internalHost);
            internalConnector.setURIEncoding("UTF-8");
           
            // Adding it to the default service lets it serve the same web application as the
            // public connector.
            tomcat.getService().addConnector(internalConnector);            
                       
            tomcat.getServer().addLifecycleListener(new AprLifecycleListener());

            Context context = tomcat.addWebapp(contextPath, appBase);
            // Backslashes become forward slashes, so C:\rmsis is passed as C:/rmsis.
            context.addParameter("rmsisHome", rmsisHome.replace('\\', '/'));
            context.addParameter("rmsisExec", rmsisExecutionHome.replace('\\', '/'));
            try {
	            LOG.debug("Starting tomcat server ...");
	            tomcat.start();
	            
	            // getLocalPort gives the port actually bound after start, which may differ from
	            // the configured value.
	            LOG.debug("Internal connector port: " + internalConnector.getLocalPort());
	
	            LOG.debug("Tomcat server started.");
            } catch (Exception e) {
                LOG.error("Error : " + e.getMessage(), e);
                // No server is working, so main returns instead of waiting for a shutdown.
                return;
            }

            //set Shutdown Hook for releasing resources used by the JVM
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					// The hook is registered only after a successful start, so Tomcat is stopped
					// when the JVM exits, for example on Ctrl+C.
					tomcat.stop();
					Runtime.getRuntime().runFinalization();
				} catch (LifecycleException e1) {
					LOG.error("Life Cycle Exception : " + e1.getMessage(), e1);					
				}								
			}));
            // This blocks the main thread until the server stops waiting for a shutdown command.
            tomcat.getServer().await();
            
        } catch (Exception e) {
            // This catch takes every exception that reaches main, including bad arguments and
            // startup errors, so none propagate to the caller.
            LOG.error("Error : " + e.getMessage(), e);
        }
    }
    
}
