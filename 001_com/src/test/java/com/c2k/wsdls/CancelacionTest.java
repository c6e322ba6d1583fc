package com.c2k.wsdls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import c2k.servicio.ServicioTimbrado;

import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.firmar.CoreOpenSSL;

/** The stand-in reached through the JVM's http and https proxy settings (https tunnelled): stamps, balance and cancellations. */
class CancelacionTest {

    static ServicioTimbrado servicio;
    static X509Certificate certificado;

    @TempDir
    static Path dir;

    @BeforeAll
    static void iniciar() throws Exception {
        servicio = new ServicioTimbrado(0, "servicio-timbrado.jks", "changeit", true);
        for (String p : new String[] {"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", String.valueOf(servicio.getPuertoProxy()));
        }
        // a certificate (.cer, DER) whose PEM, Base64-encoded as the client sends it, ends in '=' padding
        // (Gson writes it as \u003d; the OU grows until it does), and its key (.key, PKCS#8 DER encrypted with its password)
        KeyStore ks;
        String unidad = "";
        do {
            Path almacen = Files.createTempFile(dir, "csd", ".p12");
            Files.delete(almacen);
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", almacen.toString(), "-storetype", "PKCS12", "-storepass", "clave123",
                    "-alias", "csd", "-keyalg", "RSA", "-dname", "CN=AAA010101AAA, OU=" + (unidad += "X"), "-validity", "2").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(almacen.toFile())) {
                ks.load(in, "clave123".toCharArray());
            }
            certificado = (X509Certificate) ks.getCertificate("csd");
            Files.write(dir.resolve("csd.cer"), certificado.getEncoded());
        } while (!Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(new CoreOpenSSL().creaPemFromCer(
                dir.resolve("csd.cer").toString())))).endsWith("="));
        PrivateKey llave = (PrivateKey) ks.getKey("csd", "clave123".toCharArray());
        String algoritmo = "PBEWithSHA1AndDESede";
        Cipher cipher = Cipher.getInstance(algoritmo);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algoritmo).generateSecret(new PBEKeySpec("clave123".toCharArray())),
                new PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 2048));
        AlgorithmParameters parametros = cipher.getParameters();
        Files.write(dir.resolve("csd.key"), new EncryptedPrivateKeyInfo(parametros, cipher.doFinal(llave.getEncoded())).getEncoded());
    }

    @AfterAll
    static void detener() throws Exception {
        servicio.detener();
    }

    private static String cancelar(String wsdl) throws Exception {
        return cancelar(wsdl, "clave123");
    }

    private static String cancelar(String wsdl, String password) throws Exception {
        CancelarEnC2K cancelar = new CancelarEnC2K();
        cancelar.setUuid("6f1c2a4e-9b7d-4c3e-8a51-2d0f9e7b6a10");
        cancelar.setRfcEmisor("AAA010101AAA");
        cancelar.setJsoncancelacion("{}");
        return cancelar.cancelarEnC2k(false, wsdl, false, dir.resolve("csd.cer").toString(), dir.resolve("csd.key").toString(), password);
    }

    static TimbradoC2K timbrado(String preCfdi) {
        TimbradoC2K t = new TimbradoC2K();
        t.setPreCfdi(preCfdi);
        t.setUsuario("usuario1");
        t.setPassword("secreto");
        return t;
    }

    @Test
    void stampsAndCountTheBalanceDown() throws Exception {
        String preCfdi = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" Total=\"10.00\"/>";
        String digesto = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(preCfdi.getBytes(StandardCharsets.UTF_8)));
        String timbre = timbrado(preCfdi).timbrarConC2k(false, null, false);
        assertTrue(timbre.contains("Digesto=\"" + digesto + "\"") && timbre.contains("Prueba=\"false\""), timbre);
        assertTrue(timbre.matches("(?s).*UUID=\"[0-9a-f-]{36}\".*"), timbre);
        assertNotEquals(timbre, timbrado(preCfdi).timbrarConC2k(false, null, false));
        assertTrue(timbrado(preCfdi).timbrarConC2k(true, null, false).contains("Prueba=\"true\""));
        assertEquals(String.valueOf(ServicioTimbrado.SALDO_INICIAL - 2), timbrado(preCfdi).consultaSaldoC2k(null));
    }

    @Test
    void aFaultOnEveryAttemptGives2005() {
        ExceptionWSDL e = assertThrows(ExceptionWSDL.class, () -> timbrado("no es XML").timbrarConC2k(false, null, false));
        assertEquals(2005, e.getCodigo());
        assertTrue(e.getMessage().contains("preCFDI no es un XML"), e.getMessage());
    }

    @Test
    void cancelsOnBothServicesWithTheCertificateAndKeyAsPem() throws Exception {
        String serie = "NoCertificado=\"" + certificado.getSerialNumber().toString(16) + "\"";
        String c2k = cancelar(null);
        assertTrue(c2k.contains("UUID=\"6f1c2a4e-9b7d-4c3e-8a51-2d0f9e7b6a10\"") && c2k.contains("Estatus=\"Cancelado\"")
                && c2k.contains(serie) && c2k.contains("Servicio=\"c2k\""), c2k);
        String quadrum = cancelar("quadrum");
        assertTrue(quadrum.contains(serie) && quadrum.contains("Servicio=\"quadrum\""), quadrum);
        assertTrue(Files.readString(dir.resolve("csd.key.pem")).startsWith("-----BEGIN PRIVATE KEY-----"));
    }

    @Test
    void refusesAWrongKeyPassword() {
        assertThrows(ExceptionWSDL.class, () -> cancelar(null, "otra"));
    }
}
