package com.c2k.cfdi40.cancelacion;

/**
 * Folio a cancelar (CFDI 4.0): UUID, motivo y, si lo hay, el folio que lo sustituye.
 */
public class Folio {

    private final String uuid;
    private final String motivo;
    private final String folioSustitucion;

    public Folio(String uuid, String motivo, String folioSustitucion) {
        this.uuid = uuid;
        this.motivo = motivo;
        this.folioSustitucion = folioSustitucion;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMotivo() {
        return motivo;
    }

    public String getFolioSustitucion() {
        return folioSustitucion;
    }
}
