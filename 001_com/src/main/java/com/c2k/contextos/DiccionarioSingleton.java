package com.c2k.contextos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuración del programa, leída de C2kTareas_lib/configuracion.properties (usarProxy, ipProxy,
 * puertoProxy). Sin el archivo no se usa proxy.
 */
public class DiccionarioSingleton {

    private static DiccionarioSingleton unicaInstancia;

    private final Properties configuracion = new Properties();

    private DiccionarioSingleton() {
        File archivo = new File("C2kTareas_lib" + File.separator + "configuracion.properties");
        if (archivo.isFile()) {
            try (InputStream in = new FileInputStream(archivo)) {
                configuracion.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized DiccionarioSingleton getUnicaInstancia() {
        if (unicaInstancia == null) {
            unicaInstancia = new DiccionarioSingleton();
        }
        return unicaInstancia;
    }

    public boolean isUseProxy() {
        return Boolean.parseBoolean(configuracion.getProperty("usarProxy", "false"));
    }

    public String getIp() {
        return configuracion.getProperty("ipProxy");
    }

    public String getPuerto() {
        return configuracion.getProperty("puertoProxy");
    }
}
