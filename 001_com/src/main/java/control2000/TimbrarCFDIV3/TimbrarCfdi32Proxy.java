package control2000.TimbrarCFDIV3;

import java.rmi.RemoteException;

import com.c2k.wsdls.ClienteSOAP;

/**
 * Proxy del Servicio Web TimbrarCfdi32 (timbrado de comprobantes).
 */
public class TimbrarCfdi32Proxy extends ClienteSOAP {

    private static final String[] PARAMETROS = {"preCfdi", "usuario", "password", "pac", "clvC2K", "version"};

    public TimbrarCfdi32Proxy() {
        super("urn:TimbrarCfdi32", "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/TimbrarCfdi32");
    }

    public String timbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version)
            throws RemoteException {
        return invocar("timbraCFDI", PARAMETROS, preCfdi, usuario, password, pac, clvC2K, version);
    }

    public String testTimbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version)
            throws RemoteException {
        return invocar("testTimbraCFDI", PARAMETROS, preCfdi, usuario, password, pac, clvC2K, version);
    }

    public String consultaSaldoDeTimbres(String usuario, String password) throws RemoteException {
        return invocar("consultaSaldoDeTimbres", new String[] {"usuario", "password"}, usuario, password);
    }
}
