/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the 32-byte digest as 64 lowercase
 * hex characters; any failure, including a null input, is rethrown wrapped in a RuntimeException.
 */
package com.weltevio.tecnolikeplus.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Encriptador {

    public static String Encriptar (String texto) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] Hash = messageDigest.digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder StringHEX = new StringBuilder();
            for(byte hashByte : Hash) {
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints
                // "ff" rather than "ffffffff".
                int numeroHEXString = 0xff & hashByte;
                String hexString = Integer.toHexString(numeroHEXString);
                // toHexString drops leading zeros, so 10 gives "a"; the padding makes it "0a" and
                // keeps every byte at two characters.
                if(hexString.length() == 1) {
                    StringHEX.append('0');
                }
                StringHEX.append(hexString);
            }
            return StringHEX.toString();

        }catch (Exception ex) {
            throw new RuntimeException(ex);

        }
    }
}
