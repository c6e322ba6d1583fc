package com.c2k.firmar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Convierte el certificado (.cer, DER) y la llave privada (.key, PKCS#8 DER cifrada con su
 * contraseña) a PEM, escritos junto al archivo original.
 */
public class CoreOpenSSL {

    /** Escribe el certificado en PEM en la ruta del .cer más ".pem" y devuelve esa ruta. */
    public String creaPemFromCer(String rutaCer) throws Exception {
        byte[] der = Files.readAllBytes(new File(rutaCer).toPath());
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        return escribirPem(rutaCer, "CERTIFICATE", certificado.getEncoded());
    }

    /** Descifra la llave con su contraseña, la escribe en PEM (PKCS#8) junto a la original y devuelve la ruta. */
    public String creaPemFromKey(String rutaKey, String password) throws Exception {
        EncryptedPrivateKeyInfo cifrada = new EncryptedPrivateKeyInfo(Files.readAllBytes(new File(rutaKey).toPath()));
        // PBES2 nombra su algoritmo en sus parámetros
        String algoritmo = "PBES2".equals(cifrada.getAlgName()) ? cifrada.getAlgParameters().toString() : cifrada.getAlgName();
        Cipher cipher = Cipher.getInstance(algoritmo);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algoritmo)
                .generateSecret(new PBEKeySpec(password.toCharArray())), cifrada.getAlgParameters());
        return escribirPem(rutaKey, "PRIVATE KEY", cifrada.getKeySpec(cipher).getEncoded());
    }

    private static String escribirPem(String ruta, String tipo, byte[] der) throws Exception {
        String pem = "-----BEGIN " + tipo + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + tipo + "-----\n";
        File archivo = new File(ruta + ".pem");
        Files.write(archivo.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        return archivo.getAbsolutePath();
    }
}
