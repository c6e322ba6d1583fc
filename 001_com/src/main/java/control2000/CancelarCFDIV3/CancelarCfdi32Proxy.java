package control2000.CancelarCFDIV3;

import java.rmi.RemoteException;

import com.c2k.wsdls.ClienteSOAP;

/**
 * Proxy del Servicio Web CancelarCfdi32 (cancelación de comprobantes).
 */
public class CancelarCfdi32Proxy extends ClienteSOAP {

    private static final String[] PARAMETROS = {"signature", "uuid", "usuario", "password", "rfcEmisor", "pem", "certificados",
            "jsonCancelacion", "version"};

    public CancelarCfdi32Proxy() {
        super("urn:CancelarCfdi32", "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/CancelarCfdi32");
    }

    public String cancelaCfdi(String signature, String uuid, String usuario, String password, String rfcEmisor, String pem,
            String certificados, String jsonCancelacion, String version) throws RemoteException {
        return invocar("cancelaCfdi", PARAMETROS, signature, uuid, usuario, password, rfcEmisor, pem, certificados, jsonCancelacion, version);
    }

    public String cancelaCfdiTest(String signature, String uuid, String usuario, String password, String rfcEmisor, String pem,
            String certificados, String jsonCancelacion, String version) throws RemoteException {
        return invocar("cancelaCfdiTest", PARAMETROS, signature, uuid, usuario, password, rfcEmisor, pem, certificados, jsonCancelacion, version);
    }
}
