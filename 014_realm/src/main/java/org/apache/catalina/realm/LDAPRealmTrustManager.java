package org.apache.catalina.realm;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509TrustManager;

/** This class acts as a SSL X509 Trust Manager. 
  * It checks certificates with a truststore file.
  * This file should be a Java keystore. The name of
  * the file and its access password are defined in
  * the java.security file with the ssl.LDAPRealmTrustManager.file 
  * and ssl.LDAPRealmTrustManager.password properties respectively.
  *
  * If these are not set, then certificate checking is bypassed.
  */

public class LDAPRealmTrustManager implements X509TrustManager {

    private boolean certChecking = false;
    private boolean debugMessages = false;
    private X509Certificate acceptedIssuers[];
    private boolean junk = false;

    public LDAPRealmTrustManager() {

	String s;
	s = Security.getProperty("ssl.LDAPRealmTrustManager.debug");
	if (s!=null) {
	    if (s.equalsIgnoreCase("on")) {
		debugMessages=true;
		log("debug messages on");
	    }
	}

	log("constructor called");

	log("for jdk 1.4 and higher instantiated.");
	
	String keyStoreName ;
	keyStoreName = Security.getProperty("ssl.LDAPRealmTrustManager.file");
	if (keyStoreName==null) {
		keyStoreName="";
	}
	String passwd;
	passwd = Security.getProperty("ssl.LDAPRealmTrustManager.password");
	if (passwd==null) {
		passwd="";
	}

	if ( (keyStoreName.length() == 0) || (passwd.length() == 0)) {
		certChecking = false;
		acceptedIssuers = new X509Certificate[0];
		log("Certificate checking is off");
	} else {
		// read keystore into acceptedIssuers
		certChecking = true;
		log("Certificate checking is on");
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(keyStoreName), passwd.toCharArray());
			Enumeration aliases = ks.aliases();
			acceptedIssuers = new X509Certificate[ks.size()];
			int i=0;
			while (aliases.hasMoreElements()) {
				acceptedIssuers[i++] = (X509Certificate) ks.getCertificate( (String)aliases.nextElement());
			}
		} catch (Exception e) {
			acceptedIssuers = null;
			System.out.println(e);
		}
		System.out.println("keystore file "+keyStoreName+" read.");
	}
    }

    /** Check if a certificate of the chain is on the list to trust.
      * Throws a CertificateException if none is.
      */

    public void checkServerTrusted(X509Certificate[] certchain, String authType)
	throws CertificateException {

	log("checkServerTrusted has been called.");
        log("property set to " + Security.getProperty("ssl.trustFile"));

	if (!certChecking) {
		return ;
	}

	if ((acceptedIssuers == null) ||
	    (certchain == null) || 
	    (authType == null)) {

		throw new IllegalArgumentException("chain or authType is null");
	}

	boolean trusted = false;
	for (int i=0; i<certchain.length; i++) {
 	    if (isTrusted(certchain[i])) {
		trusted = true;
		break;
	    } 
	}
	if (!trusted) {
	    throw new CertificateException("Certificate chain not trusted.");
	}
    }

    /** Client certificates are not checked.
      */

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	    log("checkClientTrusted has been called-trusting.");
    }

    public X509Certificate[] getAcceptedIssuers() {
	log("getAcceptedIssuers has been called.");
	return acceptedIssuers;
    }

    /** check if the certificate provided is included on the trustFile.
      */

    private boolean isTrusted(X509Certificate cert) {

	if (acceptedIssuers == null) {
		return false;
	}

	for (int i=0; i<acceptedIssuers.length; i++) {
	    if (acceptedIssuers[i].equals(cert)) {
		return true;
	    } 
	}
	return false;
    }

    private void log(String s) {
	if (debugMessages) {
		System.out.println("LDAPRealmTrustManager "+s);
	}
    }

}
