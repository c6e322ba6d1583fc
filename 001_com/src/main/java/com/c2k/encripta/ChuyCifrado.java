package com.c2k.encripta;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.c2k.exceptiones.ExceptionPocoEsperada;

/**
 * Cifra y descifra valores: AES/CBC con una llave derivada (PBKDF2) y un IV al azar al frente; el
 * resultado va en Base64.
 */
public class ChuyCifrado {

    private static final byte[] SAL = "C2K-EDC2K2".getBytes(StandardCharsets.UTF_8);

    private static SecretKeySpec llave() throws Exception {
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("EDC2K2".toCharArray(), SAL, 65536, 128)).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }

    /** Cifra el valor si cifrar es true; si no, lo descifra. */
    public String EDC2K2(String valor, boolean cifrar) throws ExceptionPocoEsperada {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (cifrar) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, llave(), new IvParameterSpec(iv));
                byte[] cifrado = cipher.doFinal(valor.getBytes(StandardCharsets.UTF_8));
                byte[] salida = Arrays.copyOf(iv, iv.length + cifrado.length);
                System.arraycopy(cifrado, 0, salida, iv.length, cifrado.length);
                return Base64.getEncoder().encodeToString(salida);
            }
            byte[] entrada = Base64.getDecoder().decode(valor);
            cipher.init(Cipher.DECRYPT_MODE, llave(), new IvParameterSpec(entrada, 0, 16));
            return new String(cipher.doFinal(entrada, 16, entrada.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ExceptionPocoEsperada("No se pudo " + (cifrar ? "cifrar" : "descifrar") + " el valor", e);
        }
    }
}
