package org.apache.catalina.realm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

/**
 *  LDAPRealmSSLSocketFactory - a socket factory for SSL connections
 *
 *
 */
public class LDAPRealmSSLSocketFactory extends SSLSocketFactory implements LDAPSocketFactory {
  /**
   *The actual SSLSocketFactory
   */      

    private SSLSocketFactory factory;
  /**
   *The constructor
   */      
    public LDAPRealmSSLSocketFactory(){
        System.out.println("LDAPRealmSSLSocketFactory instantiated");
        try{
           SSLContext sslcontext = SSLContext.getInstance("TLS");
           sslcontext.init(null, new TrustManager[]{new LDAPRealmTrustManager()}, new SecureRandom());
           factory =sslcontext.getSocketFactory();

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
  /**
   *Returns the default socket factory
   */      
    public static SocketFactory getDefault() {
        System.out.println("In LDAPRealmSSLSocketFactory.getDefault()");
        return new LDAPRealmSSLSocketFactory();
    }
  /**
   *Creates an SSLized socket
   *@param socket the underlying socket
   *@param host the hostname to create the connection to
   *@param port the port to connect to
   *@param autoClose close underlying socket when this socket closed
   */      
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException{
        System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
        return factory.createSocket(socket, host, port, autoClose);
    }
  /**
   *Creates an SSLized socket
   *@param address the address to create the socket to
   *@param port the port to create the socket to
   *@param localHost the local address to use
   *@param localPort the local port to use
   */      
    public Socket createSocket(InetAddress address, int port, InetAddress localHost, int localPort)  throws IOException{
        System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
       return factory.createSocket(address, port, localHost, localPort);
    }
  /**
   *Creates an SSLized socket
   *@param address the address to create the socket to
   *@param port the port to connect to
   */     
    public Socket createSocket(InetAddress address, int port) throws IOException{
        System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
        return factory.createSocket(address, port);
    }
  /**
   *Creates an SSLized socket
   *@param hostname the hostname to create the connection to
   *@param port the port to create the socket to
   *@param localHost the local address to use
   *@param localPort the local port to use
   */      
    public Socket createSocket(String hostname, int port, InetAddress localHost, int localPort)  throws IOException{
        System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
        return factory.createSocket(hostname, port, localHost, localPort);
    }
  /**
   *Creates an SSLized socket
   *@param hostname the hostname to create the connection to
   *@param port the port to create the socket to
   */      
    public Socket createSocket(String hostname, int port)  throws IOException{
        System.out.println("LDAPRealmSSLSocketFactory.createSocket()");
        return factory.createSocket(hostname, port);
    }
  /**
   *Gets the default cipher suites
   */      
    public String[] getDefaultCipherSuites(){
        System.out.println("LDAPRealmSSLSocketFactory.getDefaultCipherSuites()");
        return factory.getDefaultCipherSuites();
    }
  /**
   *Gets the list of supported cipher suites
   */      
    public String[] getSupportedCipherSuites(){
        System.out.println("LDAPRealmSSLSocketFactory.getSupportedCipherSuites()");
        return factory.getSupportedCipherSuites();
    }
  /**
   *Creates an SSLized socket for the LDAP SDK
   *@param host the hostname to create the connection to
   *@param port the port to connect to
   */
    public Socket makeSocket(String host, int port) throws LDAPException{
        try{
            return createSocket(host, port);
        }catch(IOException ex){
            throw new LDAPException(ex.toString(), LDAPException.CONNECT_ERROR);
        }
    }
}
