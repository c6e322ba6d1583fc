package quadrum.wsdl.timbrado;

import java.rmi.RemoteException;

import com.c2k.wsdls.ClienteSOAP;

/**
 * Proxy del Servicio Web TimbrarCfdi32 (timbrado de comprobantes).
 */
public class TimbrarCfdi32Proxy extends ClienteSOAP {

    private static final String[] PARAMETROS = {"preCfdi", "usuario", "password", "pac", "clvC2K", "version"};

    public TimbrarCfdi32Proxy() {
        super("urn:TimbrarCfdi32", "http://quadrum.timbrado.example:8080/timbradoQuadrum/TimbrarCfdi32");
    }

    public String timbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version)
            throws RemoteException {
        return invocar("timbraCFDI", PARAMETROS, preCfdi, usuario, password, pac, clvC2K, version);
    }

    public String testTimbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version)
            throws RemoteException {
        return invocar("testTimbraCFDI", PARAMETROS, preCfdi, usuario, password, pac, clvC2K, version);
    }
}
