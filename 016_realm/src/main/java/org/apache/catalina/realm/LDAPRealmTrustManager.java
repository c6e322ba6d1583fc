package org.apache.catalina.realm;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager configured only through JVM Security properties set by LDAPRealm.start(). With
 * both a keystore file and a password it trusts a server chain only when it validates up to a
 * keystore certificate. Otherwise it delegates to the platform default trust manager.
 */
public class LDAPRealmTrustManager implements X509TrustManager
{

	/**
	 * a flag indicating whether certificate checking
	 * against the configured keystore is on.
	 */
	private boolean certChecking = false;

	/**
	 * the platform's default trust manager, used when no keystore
	 * is configured, or the one built on the configured keystore.
	 */
	private X509TrustManager defaultTrustManager = null;
	
	/*
	* a flag indicating whether debug messages should be logged
	*/
	private boolean debugMessages = false;

	/**
	 * a list of issuer certs to check connections against.
	 */
	private X509Certificate[] acceptedIssuers;

	private boolean junk = false;

	/**
	 * default contructor which reads the values set by the
	 * application.
	 */
	public LDAPRealmTrustManager()
	{
		String temp;
		// find out about debugging
		temp = Security.getProperty("ssl.LDAPRealmTrustManager.debug");
		if(temp != null)
		{
			if(temp.equalsIgnoreCase("on"))
			{
				debugMessages = true;
				log("debug messages on");
			}
		}
		log("constructor called");
		log("for jdk 1.4 and higher instantiated.");
		String fname = Security.getProperty("ssl.LDAPRealmTrustManager.file");
		if(fname == null)
			fname = "";

		String password = Security.getProperty("ssl.LDAPRealmTrustManager.password");
		if(password == null)
			password = "";

		// File and password are both required; if either is empty, the platform default is used.
		if(fname.length() != 0 && password.length() != 0)
		{
			certChecking = true;
			log("Certificate checking is on");
			try
			{
				KeyStore ks = KeyStore.getInstance("JKS");
				try(FileInputStream in = new FileInputStream(fname))
				{
					ks.load(in, password.toCharArray());
				}
				Enumeration<String> enumeration = ks.aliases();
				// One slot per keystore alias, filled in alias order.
				acceptedIssuers = new X509Certificate[ks.size()];
				int i = 0;
				while(enumeration.hasMoreElements())
				{
					acceptedIssuers[i] = (X509Certificate)ks.getCertificate(enumeration.nextElement());
					i++;
				}
				defaultTrustManager = platformTrustManager(ks);

			}
			catch(Exception exc)
			{
				// A load failure leaves certChecking on with no issuers, so checkServerTrusted
				// then rejects every chain.
				acceptedIssuers = null;
				System.out.println(exc);
			}
			System.out.println("keystore file "+fname+" read.");
		}
		else
		{
			certChecking = false;
			acceptedIssuers = new X509Certificate[0];
			defaultTrustManager = platformTrustManager(null);
			log("Certificate checking uses the platform default trust store");
		}


	}

	/**
	* checks to see if the certificate chain is trusted or not.
	* this is true if any of the certificates in the chain
	* are the same as one of the accepted issuers.
	 *
	 * @param cert the certificate chain
	 * @param authType -- the authentication type.
	 * @throws CertificateException thrown if the certificate is
	 * not trusted.
	*/
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
	{

		log("checkServerTrusted has been called.");
		log("property set to "+Security.getProperty("ssl.trustFile"));
		// With no keystore configured, the decision belongs entirely to the platform default.
		if(!certChecking)//no keystore -> use the platform default
		{
			// platformTrustManager returns null when no default could be built; every chain is
			// then refused.
			if(defaultTrustManager == null)
				throw new CertificateException("No default trust manager available.");
			defaultTrustManager.checkServerTrusted(cert, authType);
			return;
		}

		if(acceptedIssuers == null || cert == null || authType == null)
			throw new IllegalArgumentException("chain or authType is null");
		// The chain must validate, signatures and dates included, up to a keystore certificate
		// (which may be the server's own).
		try
		{
			defaultTrustManager.checkServerTrusted(cert, authType);
		}
		catch(CertificateException exc)
		{
			throw new CertificateException("Certificate chain not trusted.", exc);
		}
	}

	/**
	 * checks whether the certificate chain is for a trusted client
	 * @param chain -- the chain of certificates.
	 * @param authType -- the authentication type.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType){
		log("checkClientTrusted has been called-trusting.");
	}


	/**
	 * Return an array of certificate authority certificates which are
	 * trusted for authenticating peers.
	 *
	 * @return a list of issuer certificates which are accepted by this source
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		// Empty in default mode, and null when the keystore failed to load.
		log("getAcceptedIssuers has been called.");
		return acceptedIssuers;
	}

	private void log(String s){
		if(debugMessages)
			System.out.println("LDAPRealmTrustManager "+s);
	}

	/**
	 * Initialising with a null KeyStore selects the platform's default trust store, else the
	 * given one's certificates are the trust anchors; the first X509TrustManager is returned, or
	 * null if none is available or setup fails.
	 */
	private static X509TrustManager platformTrustManager(KeyStore ks)
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			TrustManager[] tms = tmf.getTrustManagers();
			for(int i = 0; i < tms.length; i++)
			{
				if(tms[i] instanceof X509TrustManager)
					return (X509TrustManager) tms[i];
			}
		}
		catch(Exception exc)
		{
			System.out.println(exc);
		}
		return null;
	}

}
