package com.c2k.exceptiones;

/**
 * Excepción de un error poco esperado en las utilerías.
 */
public class ExceptionPocoEsperada extends Exception {

    private static final long serialVersionUID = 1L;

    public ExceptionPocoEsperada(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
