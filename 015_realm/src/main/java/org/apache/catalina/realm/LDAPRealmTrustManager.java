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
 *  LDAPRealmTrustManager is used in SSL connections.
 *
 *
 */
public class LDAPRealmTrustManager implements X509TrustManager {

    private X509Certificate[] acceptedIssuers;
    private X509TrustManager defaultTrustManager;
    private boolean certChecking = false;
    private boolean debugMessages = false;
    // Unused.
    private boolean junk = false;

    /**
     * the constructor checks if a file and password property has been set
     * if so, certificate checking is done against this truststore.
     * if not then certificate checking is done against the platform's default truststore.
     * 
     */
    public LDAPRealmTrustManager(){
        String debugProp = Security.getProperty("ssl.LDAPRealmTrustManager.debug");
        if (debugProp != null){
            if(debugProp.equalsIgnoreCase("on")){
                this.debugMessages = true;
                log("debug messages on");
           }
        }
        log("constructor called");
        log("for jdk 1.4 and higher instantiated.");
        String requiredTrustFile = Security.getProperty("ssl.LDAPRealmTrustManager.file");
        if (requiredTrustFile == null){
                requiredTrustFile = "";
        }

        String password = Security.getProperty("ssl.LDAPRealmTrustManager.password");
        if (password == null){
          password = "";
        }
        if ((requiredTrustFile.length() != 0) && (password.length() != 0)) {
            certChecking = true;
            log("Certificate checking is on");
          try {
            KeyStore certStore = KeyStore.getInstance("JKS");
            certStore.load(new FileInputStream(requiredTrustFile), password.toCharArray());
            Enumeration certs = certStore.aliases();
            acceptedIssuers = new X509Certificate[certStore.size()];
            int count = 0;
            while(certs.hasMoreElements()){
                String alias = (String)certs.nextElement();
                acceptedIssuers[count] =(X509Certificate) certStore.getCertificate(alias);
                count++;
            }
          } catch (Exception ex) {
            acceptedIssuers = null;
            System.out.println(ex);
          }
          System.out.println("keystore file " + requiredTrustFile +" read.");
        }else{
            certChecking = false;
            acceptedIssuers = new X509Certificate[0];
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager[] managers = tmf.getTrustManagers();
                for (int i = 0; i < managers.length; i++) {
                    if (managers[i] instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) managers[i];
                        break;
                    }
                }
            } catch (Exception ex) {
                defaultTrustManager = null;
                System.out.println(ex);
            }
            log("Certificate checking uses the default truststore");
        }
    }
    /**
     *Checks the certs of the server
     * @param certs the certificate chain
     * @param authType the authorization type when the cert was issued e.g. "RSA"
     */
    public void checkServerTrusted(X509Certificate[] certs,  String authType) throws CertificateException{
        log("checkServerTrusted has been called.");
        log("property set to " + Security.getProperty("ssl.trustFile"));
        if (!certChecking){
            if (defaultTrustManager == null){
                throw new CertificateException("No default trust manager available.");
            }
            defaultTrustManager.checkServerTrusted(certs, authType);
            return;
        }
        if (acceptedIssuers == null || certs == null || authType == null){
            throw new IllegalArgumentException("chain or authType is null");
        }else {
            for(int i=0; i < certs.length; i++){
                if(isTrusted(certs[i])){
                    return;
                }
            }
        }
        throw new CertificateException("Certificate chain not trusted.");
    }
    /**
     *Checks the certs of the client, not relevant to the LDAPRealm
     * @param certs the certificate chain
     * @param authType the authorization type when the cert was issued
     */
    public void checkClientTrusted(X509Certificate[] certs, String authType){
        log("checkClientTrusted has been called-trusting.");
    }
    /**
     * Gets the accepted certificates
     */
    public X509Certificate[] getAcceptedIssuers(){
       log("getAcceptedIssuers has been called.");
       return acceptedIssuers;
    }
    /**
     *Is the cert trusted?
     * @param cert the cert to check
     */
    private boolean isTrusted(X509Certificate cert){
        if(acceptedIssuers == null){
            return false;
        }
        for(int i=0; i < acceptedIssuers.length; i++){
            if(acceptedIssuers[i].equals(cert)){
                return true;
            }
        } 
        return false;
    }
    /**
     * Method for logging debug messages
     * @param msg the message to log
     */
    private void log(String msg){
        if(debugMessages)
	    System.out.println("LDAPRealmTrustManager " + msg);
    }
}
