package com.c2k.wsdls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import c2k.servicio.ServicioTimbrado;
import pruebas.GeneralTests;

import com.c2k.exceptiones.ExceptionWSDL;

/**
 * The stand-in reached through the JVM's http proxy settings; the https proxy points at a port
 * where nothing listens, so each https attempt is refused. (Surefire gives each test class its
 * own JVM: Axis reads the proxy settings once.) The device key is asked for over http.
 */
class TimbradoSinHttpsTest {

    static ServicioTimbrado servicio;

    @BeforeAll
    static void iniciar() throws Exception {
        servicio = new ServicioTimbrado(0, "servicio-timbrado.jks", "changeit", true);
        int cerrado;
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servicio.getPuertoProxy()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(cerrado));
    }

    @AfterAll
    static void detener() throws Exception {
        servicio.detener();
    }

    @Test
    void theUserAndPasswordAreNeverSentOverPlainHttp() {
        String preCfdi = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" Total=\"10.00\"/>";
        assertEquals(2005, assertThrows(ExceptionWSDL.class, () -> CancelacionTest.timbrado(preCfdi).timbrarConC2k(false, null, false)).getCodigo());
        assertThrows(ExceptionWSDL.class, () -> CancelacionTest.timbrado(preCfdi).consultaSaldoC2k(null));
        assertThrows(ExceptionWSDL.class, () -> CancelacionTest.timbrado(preCfdi).consultaSaldoC2k("control2000"));
    }

    @Test
    void deviceKeyIsTheOneMadeForTheDevice() throws Exception {
        ObtenerKeyDD obtener = new ObtenerKeyDD();
        obtener.setDispositivo("DISP-1");
        obtener.setSistema("CT");
        obtener.setVersion("4.0");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("DISP-1|CT|4.0".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.substring(0, 32), obtener.obtenerKey(null));
    }

    @Test
    void generalTestsChecksTheRfc() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(salida, true));
        try {
            GeneralTests.main(new String[0]);
            GeneralTests.RFCValido("aaa010101aa1");
        } finally {
            System.setOut(original);
        }
        assertEquals("true\nfalse\n", salida.toString().replace("\r", ""));
    }
}
