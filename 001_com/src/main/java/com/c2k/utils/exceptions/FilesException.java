package com.c2k.utils.exceptions;

/**
 * Excepción del manejo de archivos.
 */
public class FilesException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilesException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
