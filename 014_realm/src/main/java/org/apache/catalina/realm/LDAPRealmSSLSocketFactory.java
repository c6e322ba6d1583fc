package org.apache.catalina.realm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** This class is used to provide a secure socket layer factory.
  * It checks server certificates with an LDAPRealmTrustManager.
  */

public class LDAPRealmSSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory factory;

    public LDAPRealmSSLSocketFactory() {
	System.out.println("LDAPRealmSSLSocketFactory instantiated");
	SSLContext ctx;
	try {
	    ctx = SSLContext.getInstance("TLS");
	    ctx.init(null, new TrustManager[]{new LDAPRealmTrustManager()}, new SecureRandom()); 
	    factory = ctx.getSocketFactory();
	} catch (Exception e) { e.printStackTrace(); }
    }

    public static SocketFactory getDefault() {
	System.out.println("In LDAPRealmSSLSocketFactory.getDefault()");
	return new LDAPRealmSSLSocketFactory();
    }

    public Socket createSocket(Socket socket,
		String s, int i, boolean flag) throws IOException {
	System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
	return factory.createSocket(socket, s, i, flag);
    }
    public Socket createSocket(InetAddress inaddr, int i,
		InetAddress inaddr1, int j) throws IOException {
	System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
	return factory.createSocket(inaddr, i, inaddr1, j);
    }

    public Socket createSocket(InetAddress inaddr, int i)
	throws IOException {
	System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
	return factory.createSocket(inaddr, i);
    }

    public Socket createSocket(String s, int i,
	InetAddress inaddr, int j) throws IOException {
	System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
	return factory.createSocket(s, i, inaddr, j);
    }

    public Socket createSocket(String s, int i) throws IOException {
	System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
	return factory.createSocket(s, i);
    }

    public String[] getDefaultCipherSuites() {
	System.out.println("LDAPRealmSSLSocketFactory.getDefaultCipherSuites()");
	return factory.getSupportedCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
	System.out.println("LDAPRealmSSLSocketFactory.getSupportedCipherSuites()");
	return factory.getSupportedCipherSuites();
    }
}
