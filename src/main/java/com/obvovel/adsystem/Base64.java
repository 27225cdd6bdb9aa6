package com.obvovel.adsystem;

import androidx.annotation.NonNull;

/** Standard Base64 (with padding) for the bytes the server stores, such as friends' progress. */
public final class Base64 {
    private Base64() {}

    @NonNull
    public static String encode(@NonNull byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    @NonNull
    public static byte[] decode(@NonNull String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
