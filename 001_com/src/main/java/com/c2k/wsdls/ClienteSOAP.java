package com.c2k.wsdls;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * Base de los proxies de los Servicios Web (JAX-RPC sobre Axis 1.4): un endPoint y operaciones
 * RPC de cadenas que devuelven una cadena.
 */
public abstract class ClienteSOAP {

    private final String espacioNombres;
    private String endpoint;

    protected ClienteSOAP(String espacioNombres, String endpoint) {
        this.espacioNombres = espacioNombres;
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Invoca la operación con los parámetros de esos nombres; los errores llegan como RemoteException. */
    protected String invocar(String operacion, String[] nombres, String... valores) throws RemoteException {
        try {
            Call call = (Call) new Service().createCall();
            call.setTargetEndpointAddress(new URL(endpoint));
            call.setOperationName(new QName(espacioNombres, operacion));
            for (String nombre : nombres) {
                call.addParameter(nombre, XMLType.XSD_STRING, ParameterMode.IN);
            }
            call.setReturnType(XMLType.XSD_STRING);
            return (String) call.invoke(valores);
        } catch (ServiceException | MalformedURLException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
