package com.c2k.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Codifica archivos en Base64.
 */
public class B64Converter {

    public String encodeFile(File archivo) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(archivo.toPath()));
    }
}
