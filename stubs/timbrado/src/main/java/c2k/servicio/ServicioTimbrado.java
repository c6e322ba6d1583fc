package c2k.servicio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the stamping (timbrado) web service, a server that can't be had here. It answers
 * the SOAP operations that the 001_com clients call, from their arguments: a device key made from
 * the device, system and version; a stamp with the pre-invoice's SHA-256 digest and a fresh UUID,
 * counting the user's balance down (test stamps are free); the balance; and a cancellation receipt
 * for the UUID given, once the certificate and key sent (Base64 PEM) are seen to belong together.
 * A pre-invoice that is not XML, a spent balance or a certificate and key that do not match get a
 * SOAP fault.
 * <p>
 * It listens on 127.0.0.1 only: plain HTTP and HTTPS servers on ports of their own, and in front of
 * them an HTTP proxy port, so that clients reach it through their http(s).proxyHost settings
 * whatever host names their endpoints carry. The proxy hands plain requests to the HTTP server and
 * CONNECT tunnels to the HTTPS server (refused when HTTPS is off).
 * <p>
 * Start: {@code java c2k.servicio.ServicioTimbrado <proxyPort> <keystore.jks> <password> [--sin-https]}
 */
public class ServicioTimbrado {

    /** Timbres de cada usuario al empezar. */
    public static final int SALDO_INICIAL = 100;

    private final Map<String, Integer> saldos = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public ServicioTimbrado(int puertoProxy, String keystore, String password, boolean conHttps) throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::atender);
        http.start();
        if (conHttps) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::atender);
            https.start();
        } else {
            https = null;
        }
        proxy = new ServerSocket(puertoProxy, 50, local);
        Thread aceptar = new Thread(this::aceptar, "proxy-timbrado");
        aceptar.setDaemon(true);
        aceptar.start();
    }

    public int getPuertoProxy() {
        return proxy.getLocalPort();
    }

    public void detener() throws IOException {
        proxy.close();
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        ServicioTimbrado servicio = new ServicioTimbrado(Integer.parseInt(args[0]), args[1], args[2],
                !(args.length > 3 && "--sin-https".equals(args[3])));
        System.out.println("Servicio de timbrado en el proxy 127.0.0.1:" + servicio.getPuertoProxy());
    }

    // ------------------------------------------------------------------ proxy

    private void aceptar() {
        while (!proxy.isClosed()) {
            try {
                Socket cliente = proxy.accept();
                new Thread(() -> redirigir(cliente)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void redirigir(Socket cliente) {
        try (Socket c = cliente) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
            while (!cabecera.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                cabecera.write(b);
            }
            boolean tunel = cabecera.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            if (tunel && https == null) {
                c.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            InetSocketAddress destino = tunel ? https.getAddress() : http.getAddress();
            try (Socket servidor = new Socket(destino.getAddress(), destino.getPort())) {
                if (tunel) {
                    c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    servidor.getOutputStream().write(cabecera.toByteArray());
                }
                Thread subida = new Thread(() -> copiar(in, servidor));
                subida.start();
                copiar(servidor.getInputStream(), c);
                subida.join();
            }
        } catch (Exception e) {
            // la conexión se cerró
        }
    }

    private static void copiar(InputStream in, Socket destino) {
        try {
            in.transferTo(destino.getOutputStream());
            destino.shutdownOutput();
        } catch (IOException e) {
            // la otra parte cerró
        }
    }

    // ------------------------------------------------------------------ SOAP

    private void atender(HttpExchange intercambio) throws IOException {
        String respuesta;
        int estado = 200;
        try {
            Element operacion = primerElemento(primerElemento(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(intercambio.getRequestBody()).getDocumentElement()));
            List<String> args = new ArrayList<>();
            for (Node n = operacion.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.add(n.getTextContent());
                }
            }
            String nombre = operacion.getLocalName();
            String valor = operar(nombre, intercambio.getRequestURI().getPath(), args);
            respuesta = "<" + nombre + "Response><" + nombre + "Return>" + escapar(valor) + "</" + nombre + "Return></" + nombre + "Response>";
        } catch (Exception e) {
            estado = 500;
            respuesta = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escapar(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault>";
        }
        byte[] cuerpo = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + respuesta + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private String operar(String operacion, String ruta, List<String> a) throws Exception {
        String servicio = ruta.contains("Quadrum") ? "quadrum" : "c2k";
        switch (operacion) {
            case "getKeyDD":
            case "getKey":
                return hex(MessageDigest.getInstance("SHA-256").digest((a.get(0) + "|" + a.get(1) + "|" + a.get(2))
                        .getBytes(StandardCharsets.UTF_8))).substring(0, 32).toUpperCase();
            case "timbraCFDI":
            case "testTimbraCFDI":
                return timbrar(a.get(0), a.get(1), operacion.startsWith("test"), servicio);
            case "consultaSaldoDeTimbres":
                return String.valueOf(saldos.getOrDefault(a.get(0), SALDO_INICIAL));
            case "cancelaCfdi":
            case "cancelaCfdiTest":
                return cancelar(a, operacion.endsWith("Test"), servicio);
            default:
                throw new IllegalArgumentException("Operación desconocida: " + operacion);
        }
    }

    private String timbrar(String preCfdi, String usuario, boolean prueba, String servicio) throws Exception {
        try {
            DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(preCfdi.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("El preCFDI no es un XML válido: " + e.getMessage());
        }
        if (!prueba && saldos.merge(usuario, SALDO_INICIAL - 1, (s, uno) -> s - 1) < 0) {
            saldos.merge(usuario, 1, Integer::sum);
            throw new IllegalStateException("El usuario " + usuario + " no tiene timbres");
        }
        String digesto = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(preCfdi.getBytes(StandardCharsets.UTF_8)));
        return "<tfd:TimbreFiscalDigital xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"1.1\" UUID=\""
                + UUID.randomUUID() + "\" FechaTimbrado=\"" + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "\" Digesto=\""
                + digesto + "\" Servicio=\"" + servicio + "\" Prueba=\"" + prueba + "\"/>";
    }

    private String cancelar(List<String> a, boolean prueba, String servicio) throws Exception {
        String cer;
        String key;
        if ("quadrum".equals(servicio)) {
            cer = a.get(5);
            key = a.get(6);
        } else {
            cer = campo(a.get(6), "cer");
            key = campo(a.get(6), "key");
        }
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cer)));
        PrivateKey llave = KeyFactory.getInstance(certificado.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(new String(Base64.getDecoder().decode(key), StandardCharsets.US_ASCII)
                        .replaceAll("-----[A-Z ]+-----|\\s", ""))));
        byte[] prueba32 = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
        Signature firma = Signature.getInstance("SHA256with" + certificado.getPublicKey().getAlgorithm());
        firma.initSign(llave);
        firma.update(prueba32);
        byte[] firmado = firma.sign();
        firma.initVerify(certificado);
        firma.update(prueba32);
        if (!firma.verify(firmado)) {
            throw new IllegalArgumentException("La llave privada no corresponde al certificado");
        }
        return "<Acuse UUID=\"" + a.get(1) + "\" RfcEmisor=\"" + a.get(4) + "\" Estatus=\"Cancelado\" NoCertificado=\""
                + certificado.getSerialNumber().toString(16) + "\" Servicio=\"" + servicio + "\" Prueba=\"" + prueba + "\"/>";
    }

    private static String campo(String json, String nombre) {
        JsonElement valor = JsonParser.parseString(json).getAsJsonObject().get(nombre);
        if (valor == null) {
            throw new IllegalArgumentException("Falta " + nombre + " en los certificados");
        }
        return valor.getAsString();
    }

    private static Element primerElemento(Element padre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Mensaje SOAP sin operación");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
