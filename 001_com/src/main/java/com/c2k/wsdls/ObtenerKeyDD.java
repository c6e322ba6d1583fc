package com.c2k.wsdls;

import com.c2k.exceptiones.ExceptionWSDL;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import wsdl240419.GetKey32Proxy;

/**
 * Clase encargada de obtener la key del dispositivo del Servicios Web de C2K.
 */

public class ObtenerKeyDD {
    /**
     * Identificadores del dispositivo y del sistema.
     */
    private String dispositivo = "";
    private String sistema = "";
    private String version = "";
    private String info = "";

    /**
     * Instancia del WSDL de C2K.
     */
    private GetKey32Proxy wsdlJava = new GetKey32Proxy();

    /**
     * Constructor de la clase. Aquí se realizan las configuraciones para el almacén de información de certificados.
     */
    public ObtenerKeyDD() {
        try {
            System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
        }
    }

    /**
     * Método encargado de realizar la invocación para obtener la key del dispositivo del Servicio Web.
     *
     * @param wsdl Obtiene el nombre del WSDL al cual se esta tratando de invocar.
     * @return Devuelve la key del dispositivo en una cadena de texto.
     */
    public String obtenerKey(String wsdl) throws ExceptionWSDL {
        String resp = "";
        String endPointHttp = "http://cfdi.timbrado.example:8080/ServiciosC2K/GetKey32";
        String endPointHttps = "";
        /**
         * Se asignan los endPoints con base al nombre que se le mandó, en caso de que fuera nulo, tomará los valores por default.*/
        if (wsdl != null) {
            switch (wsdl) {
                case "control2000": {
                    endPointHttp = "http://cfdi.timbrado.example:8080/ServiciosC2K/GetKey32";
                    break;
                }

                case "localhost": {
                    endPointHttp = "http://203.0.113.46:8080/ServiciosC2K/GetKey32";
                    break;
                }

                case "centos46": {
                    endPointHttp = "http://203.0.113.46:8080/ServiciosC2K/GetKey32";
                    break;
                }
            }
            endPointHttps = endPointHttp.replace("http:", "https:").replace("8080", "8443");
        }
        this.wsdlJava.setEndpoint(endPointHttp);
        try {
            resp = this.wsdlJava.getKeyDD(this.dispositivo, this.sistema, this.version, this.info,"","","","","","");
            /**Se atrapan todas las excepciones ocurridas y se lanza una exception genérica y las anidadas a ella, para que cuando se regrese el mensaje, se regrese completo.*/
        } catch (RemoteException e) {
            try {
                e.printStackTrace();
                /**Si el error fue de SSL, se vuelve a invocar por http y se avisa con una excepción que lleva la respuesta.*/
                if (e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException) {
                    this.wsdlJava.setEndpoint(endPointHttp);
                    resp = this.wsdlJava.getKey(this.dispositivo, this.sistema, this.version);
                    throw new ExceptionWSDL("Se ha tenido que conectar al Servicio de Proveedor Ejemplo con http y no https, debido a:" + e.getMessage(), e, resp);
                } else {
                    this.wsdlJava.setEndpoint(endPointHttp);
                    resp = this.wsdlJava.getKey(this.dispositivo, this.sistema, this.version);
                }
                /**Si surgió algún error durante la invocación, se atrapan todas las excepciones y se lanza una de las Excepciones propias a ex.*/
            } catch (RemoteException ex) {
                if (ex.getCause() instanceof ConnectException) {
                    throw new ExceptionWSDL(2001, "Error en la Conexion de Internet " + ((ConnectException) ex.getCause()).getMessage(), (ConnectException) ex.getCause());
                } else if (ex.getCause() instanceof SocketException) {
                    throw new ExceptionWSDL(2002, "Problemas en la red local " + ((SocketException) ex.getCause()).getMessage(), (SocketException) ex.getCause());
                } else if (ex.getCause() instanceof UnknownHostException) {
                    throw new ExceptionWSDL(2006, "Host Desconocido " + ((UnknownHostException) ex.getCause()).getMessage(), (UnknownHostException) ex.getCause());
                } else if (ex.getCause() instanceof SocketTimeoutException) {
                    throw new ExceptionWSDL(2003, "Tiempo de Espera Excedido " + ((SocketTimeoutException) ex.getCause()).getMessage(), (SocketTimeoutException) ex.getCause());
                } else {
                    throw new ExceptionWSDL(2004, "Remote Exception " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()), ex.getCause() == null ? ex : ex.getCause());
                }
                /**Se atrapan los errores o excepciones de otro tipo ocurridas durante la ejecución.*/
            } catch (Exception exc) {
                if (exc instanceof ExceptionWSDL) {
                    throw (ExceptionWSDL) exc;
                } else {
                    throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(wsdl=" + wsdl + ")(" + "dispositivo=" + dispositivo + ", sistema=" + sistema + ", version=" + version + ")", exc.getCause() == null ? exc : exc.getCause());
                }
            }
        } catch (Exception e) {
            throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(wsdl=" + wsdl + ")(" + "dispositivo=" + dispositivo + ", sistema=" + sistema + ", version=" + version + ")", e.getCause() == null ? e : e.getCause());
        }
        return resp;
    }

    /**
     * Getters & Setters
     */

    public String getDispositivo() {
        return dispositivo;
    }

    public void setDispositivo(String dispositivo) {
        this.dispositivo = dispositivo;
    }

    public String getSistema() {
        return sistema;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

}
