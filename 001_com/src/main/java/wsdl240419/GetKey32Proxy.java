package wsdl240419;

import java.rmi.RemoteException;

import com.c2k.wsdls.ClienteSOAP;

/**
 * Proxy del Servicio Web GetKey32 (key del dispositivo).
 */
public class GetKey32Proxy extends ClienteSOAP {

    public GetKey32Proxy() {
        super("urn:GetKey32", "http://cfdi.timbrado.example:8080/ServiciosC2K/GetKey32");
    }

    public String getKeyDD(String dispositivo, String sistema, String version, String info, String dato5, String dato6,
            String dato7, String dato8, String dato9, String dato10) throws RemoteException {
        return invocar("getKeyDD", new String[] {"dispositivo", "sistema", "version", "info", "dato5", "dato6", "dato7",
                "dato8", "dato9", "dato10"}, dispositivo, sistema, version, info, dato5, dato6, dato7, dato8, dato9, dato10);
    }

    public String getKey(String dispositivo, String sistema, String version) throws RemoteException {
        return invocar("getKey", new String[] {"dispositivo", "sistema", "version"}, dispositivo, sistema, version);
    }
}
