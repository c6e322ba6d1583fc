package com.c2k.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bitácora de la aplicación.
 */
public class Bitacora {

    private static final Logger LOG = Logger.getLogger("C2K");

    public static void escribeLog(String mensaje) {
        LOG.info(mensaje);
    }

    public static void escribeError(String mensaje) {
        LOG.log(Level.SEVERE, mensaje);
    }
}
