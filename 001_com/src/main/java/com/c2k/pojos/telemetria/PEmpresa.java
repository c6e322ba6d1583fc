package com.c2k.pojos.telemetria;

/**
 * Datos de la empresa para la telemetría.
 */
public class PEmpresa {

    private String NOMBRE;
    private String RFC;
    private String SERIE;

    public String getNOMBRE() {
        return NOMBRE;
    }

    public void setNOMBRE(String NOMBRE) {
        this.NOMBRE = NOMBRE;
    }

    public String getRFC() {
        return RFC;
    }

    public void setRFC(String RFC) {
        this.RFC = RFC;
    }

    public String getSERIE() {
        return SERIE;
    }

    public void setSERIE(String SERIE) {
        this.SERIE = SERIE;
    }
}
