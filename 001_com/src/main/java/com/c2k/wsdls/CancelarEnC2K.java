package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.firmar.CoreOpenSSL;
import com.c2k.utils.files.B64Converter;
import com.c2k.utils.log.Bitacora;
import com.google.gson.GsonBuilder;

import control2000.CancelarCFDIV3.CancelarCfdi32Proxy;

import java.io.File;
import java.rmi.RemoteException;

import quadrum.wsdl.pojos.CancelaJSON;

/**
 * Clase encargada de cancelar un comprobante en los servicios de C2K.
 */
public class CancelarEnC2K {
    /**
     * Valores necesarios para hacer la invocación a los Servicios Web.
     */
    private String signature = "";
    private String usuario = "";
    private String password = "";
    private String uuid = "";
    private String rfcEmisor = "";
    private String version = "";

    /**
     * Json de cancelación que se envía al Servicio Web.
     */
    private String jsoncancelacion;

    /**
     * Instancias de los WSDLs de C2K y QUADRUM.
     */
    private CancelarCfdi32Proxy wsdlJava = new CancelarCfdi32Proxy();
    private quadrum.wsdl.cancelacion.CancelarCfdi32Proxy quadrum = new quadrum.wsdl.cancelacion.CancelarCfdi32Proxy();

    /**
     * Rutas que pueden ser utilizadas para la invocación de los Servicios Web.
     */
    private String endPointHttp1 = "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/CancelarCfdi32";
    private String endPointHttp2 = "http://cfdi.timbrado.example:8080/TimbrarCFDIV3/services/CancelarCfdi32";
    private String endPointCfdiSSL1 = "https://servicios.timbrado.example:8443/TimbrarCFDIV3/services/CancelarCfdi32";
    private String endPointCfdiSSL2 = "https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/CancelarCfdi32";

    /**
     * Identificadores para la bitacora.
     */
    private String sistemalog;
    private String usuariolog;

    /**
     * Constructor de la clase. Aquí se realizan las configuraciones para el almacén de información de certificados y el Proxy para utilizar en la invocación de Servicios Web.
     */
    public CancelarEnC2K() {
        try {
            this.sistemalog = "";
            this.usuariolog = "";
            File f = new File("C2kTareas_lib" + File.separator + "cacerts.jks");
            System.out.println(f.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            if (DiccionarioSingleton.getUnicaInstancia().isUseProxy()) {
                System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp());
                System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método encargado de realizar la invocación para cancelar un comprobante a un Servicio Web de C2K.
     *
     * @param test               Obtiene la bandera que indica si se esta cancelando de prueba o no.
     * @param wsdl               Obtiene el nombre del WSDL al cual se esta tratando de invocar.
     * @param imprimirTraza      Obtiene la bandera de traza; no se utiliza en la cancelación.
     * @param cer                Obtiene el Certificado.
     * @param key                Obtiene la Llave Privada.
     * @param p                  Obtiene el Password de la Llave Privada.
     * @return Devuelve la respuesta de la cancelación en una cadena de texto.
     * @throws ExceptionWSDL
     */
    public String cancelarEnC2k(boolean test, String wsdl, boolean imprimirTraza, String cer, String key, String p) throws ExceptionWSDL {
        String timbre = "";
        String cancelacionc2k = "/TimbrarCFDIV3/services/CancelarCfdi32", cancelacionquadrum = "/timbradoQuadrum/CancelarCfdi32";
        boolean ispersonalizado = false;
        try {
            /* Se asignan los endPoints con base al nombre que se le mandó, en caso de que fuera nulo, tomará los valores por default. */
            if (wsdl != null) {
                switch (wsdl) {
                    case "control2000": {
                        this.endPointHttp1 = "http://cfdi.timbrado.example:8080" + cancelacionc2k;
                        break;
                    }
                    case "servicios2000": {
                        this.endPointHttp1 = "http://servicios.timbrado.example:8080" + cancelacionc2k;
                        break;
                    }

                    case "centos46": {
                        this.endPointHttp1 = "http://203.0.113.46:8080" + cancelacionc2k;
                        break;
                    }

                    case "quadrum": {
                        this.endPointHttp1 = "http://fiel.timbrado.example:8080" + cancelacionquadrum;
                        break;
                    }

                    case "quadrumlocal": {
                        this.endPointHttp1 = "http://localhost:8080" + cancelacionquadrum;
                        break;
                    }

                    case "variostests": {
                        this.endPointHttp1 = "http://respaldos.timbrado.example:8080" + cancelacionc2k;
                        break;
                    }

                    case "localhost": {
                        this.endPointHttp1 = "http://pruebas.timbrado.example:8080" + cancelacionc2k;
                        break;
                    }
                }
                ispersonalizado = true;
            } else {
                this.endPointHttp1 = "http://servicios.timbrado.example:8080" + cancelacionc2k;
                this.endPointHttp2 = "http://cfdi.timbrado.example:8080" + cancelacionc2k;
            }
            /* Se generan las variables de https y se asigna el endPoint SSL a los WSDLs. */
            this.endPointCfdiSSL1 = this.endPointHttp1.replace("http", "https").replace("8080", "8443");
            this.endPointCfdiSSL2 = this.endPointHttp2.replace("http", "https").replace("8080", "8443");
            this.wsdlJava.setEndpoint(this.endPointCfdiSSL1);
            this.quadrum.setEndpoint(this.endPointCfdiSSL1);
            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelarEnC2k (%s - %s) -> WSDL al que esta intentando entrar - %s -", this.sistemalog, this.usuariolog, this.endPointCfdiSSL1));
            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelarEnC2k (%s - %s) -> Es prueba: %s", this.sistemalog, this.usuariolog, String.valueOf(test)));
            /* Si el WSDL se trata del de Quadrum, se manda a llamar al método de cancelación de QUADRUM.*/
            if (wsdl != null && wsdl.contains("quadrum")) {
                Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelarEnC2k (%s - %s) -> Entro a cancelar con el WS de QUADRUM", this.sistemalog, this.usuariolog));
                timbre = cancelacionQuadrum(test, imprimirTraza,cer, key, p, ispersonalizado);
            } else {  //De lo contrario, es tradicional y se manda a llamar ese método.
                Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelarEnC2k (%s - %s) -> Entro a cancelar con el WS de C2K", this.sistemalog, this.usuariolog));
                timbre = cancelacionTradicional(test, imprimirTraza, cer, key, p, ispersonalizado);
            }
            return timbre;
            /* Se atrapan todas las excepciones ocurridas y se lanza una exception genérica y las anidadas a ella, para que cuando se regrese el mensaje, se regrese completo. */
        } catch (Exception e) {
            Bitacora.escribeError(String.format("[CancelarEnC2K] cancelarEnC2k (%s - %s) -> Ocurrio un error al cancelar el comprobante. Detalle:", this.sistemalog, this.usuariolog));
            Bitacora.escribeError(e.toString());
            throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(boolean=" + test + ")(signature=" + signature + ", usuario=" + usuario + ", password=" + "****" + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", e.getCause() == null ? e : e.getCause());
        }
    }

    /**
     * Método encargado de realizar la invocación para cancelar un comprobante a un Servicio Web por medio de un proceso tradicional (No por Fiel), esto es, se convierten a PEM el CER y la KEY y se invoca al Servicio Web de C2K, reintentando con los demás endPoints si ocurre un error remoto.
     *
     * @param test               Obtiene la bandera que indica si se cancelará de prueba o no
     * @param imprimirTraza      Obtiene la bandera de traza; no se utiliza en la cancelación tradicional.
     * @param ispersonalizado    Obtiene la bandera que indica si se mandó el nombre de un WSDL específico; en ese caso no se reintenta.
     * @return Devuelve la respuesta de la cancelación en una cadena de texto.
     * @throws ExceptionWSDL
     */
    public String cancelacionTradicional(boolean test, boolean imprimirTraza, String cer, String key, String p, boolean ispersonalizado) throws ExceptionWSDL {
        String timbre = "";
        int intento = 1;
        Exception ex = null;
        Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionTradicional (%s - %s) -> Intento 1 - %s -", this.sistemalog, this.usuariolog, this.endPointCfdiSSL1));
        do {
            try {
                /** Con base al numero de intento, se asigna el endPoint que se usará para conectarse a éste.*/
                switch (intento) {
                    /** Si es el segundo intento, se le asigna el endPoint HTTPS del WSDL por default 2.*/
                    case 2: {
                        Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionTradicional (%s - %s) -> Intento 2 - %s -", this.sistemalog, this.usuariolog, this.endPointCfdiSSL2));
                        this.wsdlJava.setEndpoint(this.endPointCfdiSSL2);
                        break;
                    }
                }
                String cer_pem = generarCerPem(cer);
                String key_pem = generarKeyPem(key, p);
                CancelaJSON obj = new CancelaJSON();
                obj.setCer(cer_pem);
                obj.setKey(key_pem);
                String json = new GsonBuilder().create().toJson(obj);
                Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionTradicional (%s - %s) -> JSON de certificados para QUADRUM - %s -",this.sistemalog, this.usuariolog,"[oculto]"));

                /** Se realiza la invocación al método indicado, con base a la bandera de prueba.*/
                timbre = test ? this.wsdlJava.cancelaCfdiTest(this.signature, this.uuid, this.usuario, this.password, this.rfcEmisor, "true", json, this.getJsoncancelacion(), this.version) : this.wsdlJava.cancelaCfdi(this.signature, this.uuid, this.usuario, this.password, this.rfcEmisor, "true", json, this.getJsoncancelacion(), this.version);
                /* Se atrapan las excepciones ocurridas al invocar al Servicio Web. */
            } catch (RemoteException re) {
                Bitacora.escribeError(String.format("[CancelarEnC2K] cancelacionTradicional (%s - %s) -> Error al cancelar el comprobante en el intento %d. Detalle:", this.sistemalog, this.usuariolog, intento));
                Bitacora.escribeError(re.getMessage());
                timbre = "";
                ex = re;
            } catch (Exception e) {
                Bitacora.escribeError(String.format("[CancelarEnC2K] cancelacionTradicional (%s - %s) -> Error al cancelar el comprobante. Detalle:", this.sistemalog, this.usuariolog));
                Bitacora.escribeError(e.toString());
                ex = e;
                intento = 100;
                timbre = "";
            }
            intento++;
            /** Si la cancelación fue satisfactoria, se alcanzó el 2do intento o fue personalizado, se termina el ciclo. */
        } while (timbre.isEmpty() && intento <= 2 && !ispersonalizado);
        /** En caso de que el timbre haya quedado vacio, puede ser debido a que se lanzó una Exceptión, se lanza una exception genérica y se anidan todas las exceptions. */
        if (timbre.isEmpty()) {
            if (ex != null) {
                throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(boolean=" + test + ")(" + "signature=" + signature + "," + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", ex.getCause() == null ? ex : ex.getCause());
            } else {   //De lo contrario, se lanza una excepción genérica, con el motivo "Desconocida".
                throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(boolean=" + test + ")(" + "signature=" + signature + "," + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + "), Causa: Desconocida");
            }
        }
        return timbre;
    }

    /**
     * Método encargado de realizar la invocación del Servicio Web de Quadrum para la cancelación de comprobantes. El certificado y la llave privada se convierten a formato PEM y se codifican en Base64 para después ser enviados.
     *
     * @param test               Obtiene la bandera que indica si se cancelará de prueba o no.
     * @param imprimirTraza      Obtiene la bandera de traza; no se utiliza en la cancelación.
     * @param cer                Obtiene el Certificado.
     * @param key                Obtiene la Llave Privada.
     * @param p                  Obtiene el Password de la Llave Privada.
     * @param ispersonalizado    Obtiene la bandera que indica si se mandó el nombre de un WSDL específico; en ese caso no se reintenta.
     * @return Devuelve la respuesta de la cancelación en una cadena de texto.
     * @throws ExceptionWSDL
     */
    private String cancelacionQuadrum(boolean test, boolean imprimirTraza, String cer, String key, String p, boolean ispersonalizado) throws ExceptionWSDL {
        String timbre = "";
        String cerpem = "";
        String keypem = "";
        int intento = 1;
        Exception ex = null;

        try {
            cerpem = generarCerPem(cer);
            keypem = generarKeyPem(key, p);

            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionQuadrum (%s - %s) -> Intento 1 - %s -", this.sistemalog, this.usuariolog, this.endPointCfdiSSL1));
            do {
                try {
                    /** Con base al numero de intento, se asigna el endPoint que se usará para conectarse.*/
                    switch (intento) {
                        /** Si es el segundo intento, se le asigna el endPoint HTTP del WSDL por default 1.*/
                        case 2: {
                            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionQuadrum (%s - %s) -> Intento 2 - %s -", this.sistemalog, this.usuariolog, this.endPointHttp1));
                            this.wsdlJava.setEndpoint(this.endPointHttp1);
                            break;
                        }

                        /** Si es el tercer intento, se le asigna el endPoint HTTPS del WSDL por default 2.*/
                        case 3: {
                            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionQuadrum (%s - %s) -> Intento 3 - %s -", this.sistemalog, this.usuariolog, this.endPointCfdiSSL2));
                            this.wsdlJava.setEndpoint(this.endPointCfdiSSL2);
                            break;
                        }

                        /** Si es el cuarto intento, se le asigna el endPoint HTTP del WSDL por default 2.*/
                        case 4: {
                            Bitacora.escribeLog(String.format("[CancelarEnC2K] cancelacionQuadrum (%s - %s) -> Intento 4 - %s -", this.sistemalog, this.usuariolog, this.endPointHttp2));
                            this.wsdlJava.setEndpoint(this.endPointHttp2);
                            break;
                        }
                    }
                    /** Se realiza la invocación al método indicado, con base a la bandera de prueba.*/
                    timbre = test ? this.quadrum.cancelaCfdiTest(this.signature, this.uuid, this.usuario, this.password, this.rfcEmisor, cerpem, keypem, this.getJsoncancelacion(), this.version) : this.quadrum.cancelaCfdi(this.signature, this.uuid, this.usuario, this.password, this.rfcEmisor, cerpem, keypem, this.getJsoncancelacion(), this.version);
                    /* Se atrapan las excepciones ocurridas al invocar al Servicio Web. */
                } catch (RemoteException re) {
                    Bitacora.escribeError(String.format("[CancelarEnC2K] cancelacionQuadrum (%s - %s) -> Error al cancelar un comprobante en QUADRUM. Detalle:", this.sistemalog, this.usuariolog));
                    Bitacora.escribeError("Error al cancelar un comprobante en QUADRUM. Detalle:");
                    Bitacora.escribeError(re.getMessage());
                    timbre = "";
                    ex = re;
                } catch (Exception e) {
                    timbre = "";
                    throw e;
                }
                intento++;
                /** Si la cancelación fue satisfactoria o se alcanzó el 4to intento, se termina el ciclo ó si fue personalizado se sale.*/
            } while (timbre.isEmpty() && intento <= 4 && !ispersonalizado);
        } catch (Exception e){
            ex=e;
            timbre="";
        }
        if (timbre.isEmpty()) { //En caso de que el timbre haya quedado vacio, puede ser debido a que se lanzó una Exceptión, se lanza una exception genérica y se anidan todas las exceptions.
            if (ex != null) {
                throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(boolean=" + test + ")(" + "signature=" + signature + "," + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", ex.getCause() == null ? ex : ex.getCause());
            } else {   //De lo contrario, se lanza una excepción genérica, con el motivo "Desconocida".
                throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(boolean=" + test + ")(" + "signature=" + signature + "," + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + "), Causa: Desconocida");
            }
        }
        return timbre;
    }

    private String generarCerPem(String cer) throws Exception {
        CoreOpenSSL core = new CoreOpenSSL();
        B64Converter converter = new B64Converter();
        String createdpempath = core.creaPemFromCer(cer);
        File pemfile = new File(createdpempath);
        String pem = converter.encodeFile(pemfile);
        return pem;
    }

    private String generarKeyPem(String key, String password) throws Exception {
        CoreOpenSSL core = new CoreOpenSSL();
        B64Converter converter = new B64Converter();
        String createdpempath = core.creaPemFromKey(key, password);
        File pemfile = new File(createdpempath);
        String pem = converter.encodeFile(pemfile);
        return pem;
    }

    /**
     * Getters & Setters
     */

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRfcEmisor() {
        return rfcEmisor;
    }

    public void setRfcEmisor(String rfcEmisor) {
        this.rfcEmisor = rfcEmisor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getJsoncancelacion() {
        return jsoncancelacion;
    }

    public void setJsoncancelacion(String jsoncancelacion) {
        this.jsoncancelacion = jsoncancelacion;
    }

    public CancelarCfdi32Proxy getWsdlJava() {
        return wsdlJava;
    }

    public void setWsdlJava(CancelarCfdi32Proxy wsdlJava) {
        this.wsdlJava = wsdlJava;
    }

    public String getSistemalog() {
        return sistemalog;
    }

    public void setSistemalog(String sistemalog) {
        this.sistemalog = sistemalog;
    }

    public String getUsuariolog() {
        return usuariolog;
    }

    public void setUsuariolog(String usuariolog) {
        this.usuariolog = usuariolog;
    }
}
