package com.c2k.firmar;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import com.c2k.exceptiones.ExceptionPocoEsperada;

/**
 * Carga la llave privada (.key cifrada con su contraseña) y el certificado (.cer) con los que se
 * sella.
 */
public class SellarPrincipal {

    private final PrivateKey llave;
    private final X509Certificate certificado;

    public SellarPrincipal(String rutaKey, String rutaCer, String password) throws ExceptionPocoEsperada {
        try {
            CoreOpenSSL core = new CoreOpenSSL();
            String pem = new String(Files.readAllBytes(new File(core.creaPemFromKey(rutaKey, password)).toPath()))
                    .replaceAll("-----[A-Z ]+-----|\\s", "");
            certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(new File(rutaCer).toPath()));
            llave = KeyFactory.getInstance(certificado.getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            throw new ExceptionPocoEsperada("No se pudieron cargar la llave y el certificado", e);
        }
    }

    public PrivateKey getLlave() {
        return llave;
    }

    public X509Certificate getCertificado() {
        return certificado;
    }
}
