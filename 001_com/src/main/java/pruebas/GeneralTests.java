/*
 * Runs standalone manual checks, each a static method that exercises one library or helper and
 * prints what it gets to standard output. The checks cover RFC-format matching by regular
 * expression, JVM path and charset properties, certificate parsing, Base64 decoding, JSON
 * serialization, SMTP sending, and construction of the signing helper. main calls only RFCValido,
 * and no other method here is called from within this class. The methods share no fields, so they
 * can run in any order, but emailTest writes into the JVM-wide system properties. Several of them
 * point at hard-coded absolute Windows paths and report an I/O error when those files are absent.
 */
package pruebas;

import clients.IEClient;

import com.c2k.cfdi40.cancelacion.Folio;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.c2k.firmar.SellarPrincipal;
import com.c2k.firmar.SignXmlCFDI32;
import com.c2k.pojos.telemetria.PEmpresa;
import com.c2k.utils.exceptions.FilesException;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Has no instance state: every member is static and builds its own objects, so nothing carries
 * over from one check to the next.
 */
public class GeneralTests {
    /**
     * Any exception from the check is caught and its stack trace printed, so the program ends
     * normally even when the check fails.
     */
    public static void main(String[] args) throws ExceptionPocoEsperada {

        try {
            // With this sample the pattern splits it as AAA, then 010101, then AA1, so true is
            // printed.
            RFCValido("AAA010101AA1");
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }

    /**
     * Prints true or false and returns nothing, so callers cannot branch on the outcome. Matching
     * is case-sensitive, so lowercase letters give false.
     */
    public static void RFCValido(String cadena){
        // The prefix takes 3 or 4 of A-Z, ampersand or Ñ. It is followed by exactly six digits,
        // then zero or more hyphens and three uppercase letters or digits. For example,
        // AAAA010101AAA matches with a four-letter prefix, while AAA01010AA1 fails because it has
        // only five digits.
        String spattern = "^([A-Z&Ñ]{3,4})(\\d{6})(\\-*[A-Z0-9]{3})$";
        Pattern pattern = Pattern.compile(spattern);
        Matcher matcher = pattern.matcher(cadena);
        // matches() must consume the whole input, so the anchors in the pattern add no further
        // restriction, and trailing spaces make the result false.
        System.out.println(matcher.matches());
    }


    /**
     * Shows that a local variable holds only a reference taken from the list, so giving the
     * variable a new value does not touch the element.
     */
    private static void prntList(){
        List<String> lista = Arrays.asList("Hola", "Pedro");
        System.out.println(lista);
        String el = lista.get(0);
        el = "Adios";
        // Prints [Hola, Pedro] again, because giving el a new value changed only the local
        // variable and not the list.
        System.out.println(lista);
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    private static void pdfTest(){
    }

    /**
     * Only Windows-style separators are handled, because the split pattern looks for a literal
     * backslash before jre.
     */
    private static void certificadosTest(){
        try {

            String[] pathJRE = System.getProperty("java.home").split("\\\\jre"); // recuperación del path base del java.home, sin el sufijo \jre
            // If java.home has no backslash-jre part, the split leaves the whole value at index 0,
            // so the path is printed unchanged instead of failing.
            System.out.println(pathJRE[0]);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The boolean is passed straight to EDC2K2 and picks which way that call works. The exception
     * it declares propagates to the caller instead of being caught here.
     */
    private static void chuyCifradoTest(String valor, boolean cifrar) throws ExceptionPocoEsperada {

        ChuyCifrado c = new ChuyCifrado();
        String algo = c.EDC2K2(valor, cifrar);
        // The arrows mark where the result starts and ends, so leading or trailing whitespace in
        // it can be seen.
        System.out.println("PASS ->"+algo+"<-");
    }

    /**
     * Serializes a populated PEmpresa with a default Gson instance. Gson's default configuration
     * leaves out fields that are still null, so only the fields set below and any non-null ones
     * appear in the JSON.
     */
    private static void gsonTest(){
        PEmpresa emp = new PEmpresa();
        emp.setNOMBRE("NOMBRE DE PRUEBA EJEMPLO");
        emp.setRFC("AAAA010101AAA");
        emp.setSERIE("39090-12057");
        String json = new GsonBuilder().create().toJson(emp);
        System.out.println(json);
    }

    /**
     * Runs only the SellarPrincipal constructor on a key file, a certificate file and a
     * passphrase. The object is kept in a local and then dropped, so any effect comes from the
     * constructor itself.
     */
    private static void generatePEMPFK() throws ExceptionPocoEsperada{
        String fullpathkey = "C:\\Users\\usuario.ejemplo\\Desktop\\C2K TESTS\\C2K TEST CURRENT\\Certificados\\PRUEBA\\aaaa010101aaa.key";
        String fullpathcer = "C:\\Users\\usuario.ejemplo\\Desktop\\C2K TESTS\\C2K TEST CURRENT\\Certificados\\PRUEBA\\aaaa010101aaa.cer";
        String passkey = "";

        SellarPrincipal sellar = new SellarPrincipal(fullpathkey, fullpathcer, passkey);
    }

    /**
     * Reads the whole certificate file into memory and parses it with the legacy
     * javax.security.cert API instead of java.security.cert.
     */
    public static void leerCertificado(){
        String carpeta = "C:\\Users\\usuario.ejemplo\\Desktop\\C2K TESTS\\C2K TEST CURRENT\\Certificados\\PRUEBA\\";
        String archivo = "aaaa010101aaa.cer";
        // The two-argument File constructor joins folder and name, so the folder string's trailing
        // backslash does not double the separator.
        File cert = new File(carpeta,archivo);
        try {

            byte[] bytes = Files.readAllBytes(cert.toPath());
            // getInstance parses the encoded bytes. Malformed input raises CertificateException,
            // which the catch below handles together with read errors.
            X509Certificate c = X509Certificate.getInstance(bytes);
            System.out.println("CERTIFICADO ------------");
            System.out.println(c);
        }catch (IOException | CertificateException io){
            io.printStackTrace();
        }

    }

    /**
     * Prints three views of the character encoding so they can be compared: the file.encoding
     * property, the JVM default Charset, and what a reader built without a charset picks. A
     * missing file makes the FileInputStream throw, and that exception goes to the caller.
     */
    public static void printEncoding() throws IOException{
        String file_encoding = System.getProperty("file.encoding");
        Charset charset_encoding = Charset.defaultCharset();
        String pathfile = "C:\\Users\\usuario.ejemplo\\Desktop\\C2K TESTS\\C2K TEST CURRENT\\algo.txt";
        // No charset is passed to InputStreamReader, so it falls back to the platform default;
        // that is the value being inspected.
        InputStreamReader  inputstream = new InputStreamReader(new FileInputStream(pathfile));
        // getEncoding returns the reader's historical charset name, which can be spelled
        // differently from the Charset name printed above even when both mean the same encoding.
        String inputstreamcharset = inputstream.getEncoding();
        System.out.println("[FILE ENCODING CHARSET] ->"+file_encoding);
        System.out.println("[DEFAULT JVM CHARSET] ->"+charset_encoding);
        System.out.println("[INPUTSTREAM CHARSET] ->"+inputstreamcharset);
        inputstream.close();

    }

    /**
     * Builds an IEClient from a host, a port given as a string and a boolean flag, then sends one
     * GET request. Nothing is printed here; any output comes from enviarInformacionGET.
     */
    public static void printserver(){
        IEClient ie = new IEClient("203.0.113.10","8080", false);
        ie.enviarInformacionGET();
    }

    /**
     * Decodes an embedded Base64 literal and prints it as text. Characters outside the Base64
     * alphabet make decode throw IllegalArgumentException, which the catch below prints.
     */
    public static void base64decoder(){
        try {
            String base64Text = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4KPGNmZGk6Q29tcHJvYmFudGUgQ2VydGlmaWNhZG89Ik1JSUY3VENDQTlXZ0F3SUJBZ0lVTURBd01ERXdNREF3TURBMU1EWXdNREUzT0RZd0RRWUpLb1pJaHZjTkFRRUxCUUF3Z2dHRU1TQXdIZ1lEVlFRRERCZEJWVlJQVWtsRVFVUWdRMFZTVkVsR1NVTkJSRTlTUVRFdU1Dd0dBMVVFQ2d3bFUwVlNWa2xEU1U4Z1JFVWdRVVJOU1U1SlUxUlNRVU5KVDA0Z1ZGSkpRbFZVUVZKSlFURWFNQmdHQTFVRUN3d1JVMEZVTFVsRlV5QkJkWFJvYjNKcGRIa3hLakFvQmdrcWhraUc5dzBCQ1FFV0cyTnZiblJoWTNSdkxuUmxZMjVwWTI5QWMyRjBMbWR2WWk1dGVERW1NQ1FHQTFVRUNRd2RRVll1SUVoSlJFRk1SMDhnTnpjc0lFTlBUQzRnUjFWRlVsSkZVazh4RGpBTUJnTlZCQkVNQlRBMk16QXdNUXN3Q1FZRFZRUUdFd0pOV0RFWk1CY0dBMVVFQ0F3UVEwbFZSRUZFSUVSRklFMUZXRWxEVHpFVE1CRUdBMVVFQnd3S1ExVkJWVWhVUlUxUFF6RVZNQk1HQTFVRUxSTU1VMEZVT1Rjd056QXhUazR6TVZ3d1dnWUpLb1pJaHZjTkFRa0NFMDF5WlhOd2IyNXpZV0pzWlRvZ1FVUk5TVTVKVTFSU1FVTkpUMDRnUTBWT1ZGSkJUQ0JFUlNCVFJWSldTVU5KVDFNZ1ZGSkpRbFZVUVZKSlQxTWdRVXdnUTA5T1ZGSkpRbFZaUlU1VVJUQWVGdzB5TURFeU1UUXhOek13TVRkYUZ3MHlOREV5TVRReE56TXdNVGRhTUlHN01SOHdIUVlEVlFRREV4WkNUMGxUVTFrZ1RVVllTVU5QSUZOQklFUkZJRU5XTVI4d0hRWURWUVFwRXhaQ1QwbFRVMWtnVFVWWVNVTlBJRk5CSUVSRklFTldNUjh3SFFZRFZRUUtFeFpDVDBsVFUxa2dUVVZZU1VOUElGTkJJRVJGSUVOV01TVXdJd1lEVlFRdEV4eENUVVU1T0RBM01ESTBUallnTHlCRFQwRk1Oekl3TXpFME5EUkJNUjR3SEFZRFZRUUZFeFVnTHlCRFQwRk1Oekl3TXpFMFRVUkdUVkpTTURneER6QU5CZ05WQkFzVEJsVnVhV1JoWkRDQ0FTSXdEUVlKS29aSWh2Y05BUUVCQlFBRGdnRVBBRENDQVFvQ2dnRUJBTDN5R0djMTFrLzYxZWRkeW9zYlcvVk80dG85bUNGdzcwekxGOGxFWjVzRzNnaHFKVERXOTNMK3NBdldHUlFNejByS2NYY3pRVnV5T1RLZmxGZ1V0eDBmeEVPMi9qMDgrSy9xMVozZjhrV056YnMrb05kdGFNV0xWSlhPeG1hRnkvVzkvRnF1Rm5oOUZxZ0JUTHFJZjl1K3pIeGRhU2U3aFlUVzc1alN4Mk5STFc0NHF3cWRrQ3ArZDdac0JjWklOMVM4d3ZiK20zdVhCZnRoUXJsVm5PdzBHYXVnTkUvekRyM2M0NGU1S3FRL1I4Mk5uY00zYndyNjNab28vSXJaYWVQN0VJdjBjMlFETnZldGMwemN3R1dWa1VaT3hOR3FFYXJ2OVZiMXVHRk1zTld2SEdnNndQems2eTBhT3o3ME1IVmVXUTl5SHdMREMrVm1YNXhTY3lVQ0F3RUFBYU1kTUJzd0RBWURWUjBUQVFIL0JBSXdBREFMQmdOVkhROEVCQU1DQnNBd0RRWUpLb1pJaHZjTkFRRUxCUUFEZ2dJQkFEc0pISUE1WFNwN0kyVVh0TGs0TytDWEdmcWRQME8ybnZSSkNXK1pXUFVlS3IyMGhSazRwR1dTV2pFdkNPNGJ5emdESkFBODRoakZMamcyMFNKY21FRUlMblg5aFZaQWtZLzUvL1BFVDdyUFkzaHNhL0thbFUzZnIwcm8zcHFrSTZkRWdHRDl6K240a3EvRktpSVY1MWZZTHovZUJldzZpenJObEZra3RMOVkwelB2dHJ4ditELy9VTDhGOWR3MUtmY1JjcmwvdWEwdXpIQlNaQVVtSGV5MjM4d2FhVGFWUU5kN0p1ODZXUDVGc0tSY1lUU3NPWUwxMWRQem1XMVlLVmVWZzR4dWY3MmliSS83cmdxaUhxRXRSYWQraFR5OUQ2YlNqMlcwcTJnaTI2SW1YbEROczVxUWRJdmExYjcrUUpLN0lCU0k0bDBveHhuYitLMHBIUFo1RFQrRDRMMmx6UEJKTlNHRTJiQTdRemJheDNRaGx0T0hxbGQ4UkRmU0x4TXhGSVgxZlg5d0pJTU9FRXpsM3N4M3dBTWdpQUt0K1RUL0JPMVVsODE3N0FWUnJORkM2a25XbzdTbjhoaEx3aklGdXVrNzR5MHNIZEY1cTdvS3VwQWtKSk1neGJhOFNwVkt0amMvQzR2YzNUMWNnRUJYVTJXZnp4dHU3TkJKL3FEV0IvMW15c2ZpZzVac0xkZGNmMHdubFF1MXBCdWVRQm5NQkVMSTY3b2c2NVhkVnNFd1VkRlBGQ2pWdmRqTlFCUVdrcE14UjhDSGNubHJndzRPNytDdGVtZGdWb0FJNGhjVGhqTm9LOTZzbURmWVlNck9QQ0llUXF2T3BWbHp0R3J5L1RvT0tNRG13UUJTbnBhbks2Mkc4RmtQSmpuaGVVN3RrK0E4bXdkKyIgRmVjaGE9IjIwMjEtMDUtMzFUMDg6Mjc6MTMiIEZvbGlvPSIwMDAwMDEzOSIgRm9ybWFQYWdvPSI5OSIgTHVnYXJFeHBlZGljaW9uPSIxMTAwMCIgTWV0b2RvUGFnbz0iUFBEIiBNb25lZGE9Ik1YTiIgTm9DZXJ0aWZpY2Fkbz0iMDAwMDEwMDAwMDA1MDYwMDE3ODYiIFNlbGxvPSJYT0lLUVhINlhQZU5UTWxLblNlK2IyYzhEaE5NcWRGempITThpb1BqdGVORkVnZjhwc1N2di9zRXFFb1h1MDlCeUJNSUN2OEN5NmFDZjd4TDJLeVVyRHQ3M2djdW5EbGUyMWxYcGNuakpUS0taWkhWK3M0YnZRSkVkazN3WXBad1VrUHBCRXFiTUd6b3RtMThmZ3N0UWc0WlJrcDVXcEg4QUdnbUcxZTMrVzRWWXBFS1gyZkZ0bkpqQ0V0b0ZrbGVhbzlTVUcxVjJPMzlqTFgrTFJrQXVra2xJT3QzZGFnWitpdTJOWStqeWtHYk43QWtEaXRWelVoY1BCelNSRVNoMS95OFFodngxVTBIcnY1UmRBbHF1ZWNRWmM2dkFtbWJUd3gzUjNzdlVKR1N3NkhtMDlnbU01R21FTUdyUjdpRS9peHordGhENWJrUTZ1eDg5WEppNlE9PSIgU3ViVG90YWw9IjI3ODY1MS4zNyIgVGlwb0RlQ29tcHJvYmFudGU9IkkiIFRvdGFsPSIyOTUyMzAuNTEiIFZlcnNpb249IjMuMyIgeG1sbnM6Y2ZkaT0iaHR0cDovL3d3dy5zYXQuZ29iLm14L2NmZC8zIiB4bWxuczppbXBsb2NhbD0iaHR0cDovL3d3dy5zYXQuZ29iLm14L2ltcGxvY2FsIiB4bWxuczp4c2k9Imh0dHA6Ly93d3cudzMub3JnLzIwMDEvWE1MU2NoZW1hLWluc3RhbmNlIiB4c2k6c2NoZW1hTG9jYXRpb249Imh0dHA6Ly93d3cuc2F0LmdvYi5teC9jZmQvMyBodHRwOi8vd3d3LnNhdC5nb2IubXgvc2l0aW9faW50ZXJuZXQvY2ZkLzMvY2ZkdjMzLnhzZCBodHRwOi8vd3d3LnNhdC5nb2IubXgvaW1wbG9jYWwgaHR0cDovL3d3dy5zYXQuZ29iLm14L3NpdGlvX2ludGVybmV0L2NmZC9pbXBsb2NhbC9pbXBsb2NhbC54c2QiPjxjZmRpOkVtaXNvciBOb21icmU9IkJPSVNTWSBNRVhJQ08gU0EgREUgQ1YiIFJlZ2ltZW5GaXNjYWw9IjYwMSIgUmZjPSJCTUU5ODA3MDI0TjYiLz48Y2ZkaTpSZWNlcHRvciBOb21icmU9IkhFUk1FUyBERSBQQVJJUyBNRVhJQ08gU0EgREUgQ1YgICIgUmZjPSJIUE04MzA0MjlEWjYiIFVzb0NGREk9IkcwMyIvPjxjZmRpOkNvbmNlcHRvcz48Y2ZkaTpDb25jZXB0byBDYW50aWRhZD0iMSIgQ2xhdmVQcm9kU2Vydj0iODAxMTE3MDEiIENsYXZlVW5pZGFkPSJFNDgiIERlc2NyaXBjaW9uPSJTRVJWSUNJT1MgQURNSU5JU1RSQVRJVk9TIERFIFFVSU5UQU5BIFJPTyBNQVlPIDIwMjEiIEltcG9ydGU9IjI3ODY1MS4zNyIgVW5pZGFkPSJTZXJ2aWNpbyIgVmFsb3JVbml0YXJpbz0iMjc4NjUxLjM3Ij48Y2ZkaTpJbXB1ZXN0b3M+PGNmZGk6VHJhc2xhZG9zPjxjZmRpOlRyYXNsYWRvIEJhc2U9IjI3ODY1MS4zNyIgSW1wb3J0ZT0iNDQ1ODQuMjIiIEltcHVlc3RvPSIwMDIiIFRhc2FPQ3VvdGE9IjAuMTYwMDAwIiBUaXBvRmFjdG9yPSJUYXNhIi8+PC9jZmRpOlRyYXNsYWRvcz48Y2ZkaTpSZXRlbmNpb25lcz48Y2ZkaTpSZXRlbmNpb24gQmFzZT0iMjc4NjUxLjM3IiBJbXBvcnRlPSIxNjcxOS4wOCIgSW1wdWVzdG89IjAwMiIgVGFzYU9DdW90YT0iMC4wNjAwMDAiIFRpcG9GYWN0b3I9IlRhc2EiLz48L2NmZGk6UmV0ZW5jaW9uZXM+PC9jZmRpOkltcHVlc3Rvcz48L2NmZGk6Q29uY2VwdG8+PC9jZmRpOkNvbmNlcHRvcz48Y2ZkaTpJbXB1ZXN0b3MgVG90YWxJbXB1ZXN0b3NSZXRlbmlkb3M9IjE2NzE5LjA4IiBUb3RhbEltcHVlc3Rvc1RyYXNsYWRhZG9zPSI0NDU4NC4yMiI+PGNmZGk6UmV0ZW5jaW9uZXM+PGNmZGk6UmV0ZW5jaW9uIEltcG9ydGU9IjE2NzE5LjA4IiBJbXB1ZXN0bz0iMDAyIi8+PC9jZmRpOlJldGVuY2lvbmVzPjxjZmRpOlRyYXNsYWRvcz48Y2ZkaTpUcmFzbGFkbyBJbXBvcnRlPSI0NDU4NC4yMiIgSW1wdWVzdG89IjAwMiIgVGFzYU9DdW90YT0iMC4xNjAwMDAiIFRpcG9GYWN0b3I9IlRhc2EiLz48L2NmZGk6VHJhc2xhZG9zPjwvY2ZkaTpJbXB1ZXN0b3M+PGNmZGk6Q29tcGxlbWVudG8+PGltcGxvY2FsOkltcHVlc3Rvc0xvY2FsZXMgVG90YWxkZVJldGVuY2lvbmVzPSIxMTI4Ni4wMCIgVG90YWxkZVRyYXNsYWRvcz0iMC4wMCIgdmVyc2lvbj0iMS4wIj48aW1wbG9jYWw6UmV0ZW5jaW9uZXNMb2NhbGVzIEltcExvY1JldGVuaWRvPSJSRVRFTkNJw5NOIEkuUy5OIiBJbXBvcnRlPSI4MzYwLjAwIiBUYXNhZGVSZXRlbmNpb249IjMuMDAiLz48aW1wbG9jYWw6UmV0ZW5jaW9uZXNMb2NhbGVzIEltcExvY1JldGVuaWRvPSJJTVBVRVNUTyBERSBGT01FTlRPIEFMIEVNUExFTyIgSW1wb3J0ZT0iMjkyNi4wMCIgVGFzYWRlUmV0ZW5jaW9uPSIwLjM1Ii8+PC9pbXBsb2NhbDpJbXB1ZXN0b3NMb2NhbGVzPjx0ZmQ6VGltYnJlRmlzY2FsRGlnaXRhbCBGZWNoYVRpbWJyYWRvPSIyMDIxLTA1LTMxVDA4OjI3OjM0IiBOb0NlcnRpZmljYWRvU0FUPSIwMDAwMTAwMDAwMDUwNjEwOTE1MSIgUmZjUHJvdkNlcnRpZj0iTVNFMDkwMjA1RDlBIiBTZWxsb0NGRD0iWE9JS1FYSDZYUGVOVE1sS25TZStiMmM4RGhOTXFkRnpqSE04aW9QanRlTkZFZ2Y4cHNTdnYvc0VxRW9YdTA5QnlCTUlDdjhDeTZhQ2Y3eEwyS3lVckR0NzNnY3VuRGxlMjFsWHBjbmpKVEtLWlpIVitzNGJ2UUpFZGszd1lwWndVa1BwQkVxYk1Hem90bTE4ZmdzdFFnNFpSa3A1V3BIOEFHZ21HMWUzK1c0VllwRUtYMmZGdG5KakNFdG9Ga2xlYW85U1VHMVYyTzM5akxYK0xSa0F1a2tsSU90M2RhZ1oraXUyTlkranlrR2JON0FrRGl0VnpVaGNQQnpTUkVTaDEveThRaHZ4MVUwSHJ2NVJkQWxxdWVjUVpjNnZBbW1iVHd4M1Izc3ZVSkdTdzZIbTA5Z21NNUdtRU1HclI3aUUvaXh6K3RoRDVia1E2dXg4OVhKaTZRPT0iIFNlbGxvU0FUPSJNYW0vaXFOcVB3SVpibVJCbHBoY2xvNkx0ak9VQnZVelBROGs2WFQ1YUIyNWE0ZTZqdUtXYXFoUXZtQjBHbXVpRTRhSW9jY3EzOUhQVW1RTWFNQzRFY1JVTFBTU3hac01semVVejB3STk2WHJFYmc2eE5oL1V3cVlybmZvSHZJcVFwYTZUSTNQalVXVm82cUR2ZEFDUEpnc2NZanVyVnFHRmNhM1hjaVJFeDVIcVZoYWdKb0lCS1ZrVU5HdkhXRmlZVndYeGxhaTNnaUJDWk8yTE1OUWRQRm9VVmJmdzFBRHdiS0gwTXBNMFpsclVmMlJSZjRtc0xHSjR3SGFpOWRNYktaQmJZYjkzcHE4dVRzVTVCSUJnZXVQdnFxbzNhd0xIaWNzRVg1V1dDYW9sRkV2QXZwMmFub25vOHQrZjNjNndCeGNuZ3ZaU3hlM3JZZFR0TEZmc2c9PSIgVVVJRD0iYTU4YTcxODUtNzU2NS00NzI1LTg3ZjQtZmRjMzZhMmQzNWRkIiBWZXJzaW9uPSIxLjEiIHhtbG5zOnRmZD0iaHR0cDovL3d3dy5zYXQuZ29iLm14L1RpbWJyZUZpc2NhbERpZ2l0YWwiIHhtbG5zOnhzaT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS9YTUxTY2hlbWEtaW5zdGFuY2UiIHhzaTpzY2hlbWFMb2NhdGlvbj0iaHR0cDovL3d3dy5zYXQuZ29iLm14L1RpbWJyZUZpc2NhbERpZ2l0YWwgaHR0cDovL3d3dy5zYXQuZ29iLm14L3NpdGlvX2ludGVybmV0L2NmZC9UaW1icmVGaXNjYWxEaWdpdGFsL1RpbWJyZUZpc2NhbERpZ2l0YWx2MTEueHNkIi8+PC9jZmRpOkNvbXBsZW1lbnRvPjwvY2ZkaTpDb21wcm9iYW50ZT4=";
            // getDecoder is the basic RFC 4648 decoder, so line breaks inside the literal would be
            // rejected rather than skipped.
            byte[] bytes = Base64.getDecoder().decode(base64Text);
            // The String constructor without a charset decodes the bytes with the platform
            // default. Multi-byte characters therefore print correctly only when that default
            // matches the data, which is what printEncoding helps check.
            base64Text = new String(bytes);
            System.out.println(base64Text);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a one-element Folio list and a SignXmlCFDI32 instance. The certificate and key paths
     * are kept only in local variables and are not passed to either object.
     */
    public static void genSignature() throws ParserConfigurationException, FilesException  {
        List<Folio> folios = new ArrayList<>();
        String cer = "D:\\Data\\Desarrollo\\C2K\\Runtimes\\CT TEST\\Certificados\\Cliente 1\\sellos anteriores\\sello anterior.cer";
        String key = "D:\\Data\\Desarrollo\\C2K\\Runtimes\\CT TEST\\Certificados\\Cliente 1\\sellos anteriores\\sello anterior.key";
        // The third constructor argument is given as null.
        Folio folio = new Folio("1234", "2",null);
        folios.add(folio);
        SignXmlCFDI32 signXML = new SignXmlCFDI32();
    }


    /**
     * Sends one HTML message through an authenticated SMTP connection. The sender and recipient
     * addresses and the SMTP credentials all come from the parameters.
     */
    public static void emailTest(String correofrom, String correoto, String awsuser, String awspassword) throws Exception{

        // System.getProperties returns the live JVM property set, so the settings below stay in
        // effect for the whole process after this call.
        Properties prop = System.getProperties();

        // Setup mail server
        prop.setProperty("mail.transport.protocol", "smtp");

        // Port 587 together with the STARTTLS setting below means the connection opens in plain
        // text and is then upgraded to TLS before logging in.
        prop.setProperty("mail.smtp.port", "587");

        prop.setProperty("mail.smtp.starttls.enable", "true");

        // Authentication must be on for the SMTP transport to send the user and password given to
        // connect.
        prop.setProperty("mail.smtp.auth", "true");

        // Get a Session object with the Properties specified.
        Session ses = Session.getDefaultInstance(prop);
        // Session.getDefaultInstance returns one shared session, so properties passed on a later
        // call within the same JVM do not replace those it was first created with.
        MimeMessage msg = new MimeMessage(ses);

        // Set the FROM and TO fields.
        msg.setFrom(new InternetAddress(correofrom, "Remitente"));
        // Only a TO recipient is set, so getAllRecipients below returns just this one address.
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(correoto));

        // Set the subject and body text of the message.
        msg.setSubject("Correo de prueba");
        // The body is sent with the text/html content type, so mail clients render it as HTML.
        msg.setContent("<h1>Este es un correo de prueba</h1>", "text/html");

        // getTransport picks the protocol from mail.transport.protocol, which was set to smtp
        // above.
        Transport transport = ses.getTransport();

        // Connect to Amazon SES using the given SMTP user and password.
        transport.connect("email-smtp.us-west-2.amazonaws.com",awsuser, awspassword);

        // Send the email.
        try {
            // Authentication or delivery failures surface here as exceptions, and emailTest passes
            // them on to its caller.
            transport.sendMessage(msg, msg.getAllRecipients());
        } finally {
            // The transport is closed even when sendMessage throws.
            transport.close();
        }

    }

    /**
     * Builds SellarPrincipal from absolute key and certificate paths, then prints a .pfx file name
     * derived from the key path. Any exception, including one from the constructor, is caught and
     * printed.
     */
    public static void sellarPrincipalTest(){
        SellarPrincipal sellar;
        String token = null;
        File privatekeyfile = new File("D:\\Data\\Desarrollo\\C2K\\Certificados\\C2k\\firma ejemplo julio 2021\\Renovacion_FIEL_AAA010101AAA_20210720153025\\Claveprivada_FIEL_AAA010101AAA_20210720_153025.key");
        File publiccertfile = new File("D:\\Data\\Desarrollo\\C2K\\Certificados\\C2k\\firma ejemplo julio 2021\\00001000000000000001.cer");
        String pass = "<PASSWORD>";
        try {
            sellar = new SellarPrincipal(privatekeyfile.getAbsolutePath(), publiccertfile.getAbsolutePath(), pass);
            // replace changes every occurrence of .key anywhere in the absolute path, not only the
            // extension. For example, C:\a\x.key becomes C:\a\x_key_pem.pfx, and a folder named
            // b.key would be rewritten as well.
            String pfxAux = privatekeyfile.getAbsolutePath().replace(".key", "_key_pem")+".pfx";
            System.out.println(pfxAux);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
