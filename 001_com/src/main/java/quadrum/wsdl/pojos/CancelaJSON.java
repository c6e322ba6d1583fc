package quadrum.wsdl.pojos;

/**
 * Certificado y llave privada (PEM en Base64) que se envían en JSON para cancelar.
 */
public class CancelaJSON {

    private String cer;
    private String key;

    public String getCer() {
        return cer;
    }

    public void setCer(String cer) {
        this.cer = cer;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
