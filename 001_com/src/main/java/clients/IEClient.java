package clients;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Cliente que envía información a un servidor por GET.
 */
public class IEClient {

    private final String ip;
    private final String puerto;
    private final boolean https;

    public IEClient(String ip, String puerto, boolean https) {
        this.ip = ip;
        this.puerto = puerto;
        this.https = https;
    }

    /** Hace el GET a la raíz del servidor y devuelve su respuesta, o null si falló. */
    public String enviarInformacionGET() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL((https ? "https" : "http") + "://" + ip + ":" + puerto + "/").openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
