package com.c2k.exceptiones;

/**
 * Excepción de la invocación a un Servicio Web: guarda el código de error y, cuando la hubo, la
 * respuesta obtenida.
 */
public class ExceptionWSDL extends Exception {

    private static final long serialVersionUID = 1L;

    private final int codigo;
    private final String respuesta;

    /** Aviso con la respuesta que sí se obtuvo. */
    public ExceptionWSDL(String mensaje, Exception causa, String respuesta) {
        super(mensaje, causa);
        this.codigo = 0;
        this.respuesta = respuesta;
    }

    public ExceptionWSDL(int codigo, String mensaje, Throwable causa) {
        super(mensaje, causa);
        this.codigo = codigo;
        this.respuesta = null;
    }

    public ExceptionWSDL(int codigo, String mensaje) {
        this(codigo, mensaje, null);
    }

    public int getCodigo() {
        return codigo;
    }

    public String getRespuesta() {
        return respuesta;
    }
}
