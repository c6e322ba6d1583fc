package com.c2k.firmar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Firma XML de CFDI 3.2: prepara el lector de XML con espacios de nombres.
 */
public class SignXmlCFDI32 {

    private final DocumentBuilder lector;

    public SignXmlCFDI32() throws ParserConfigurationException {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        lector = fabrica.newDocumentBuilder();
    }
}
