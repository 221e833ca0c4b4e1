/*
 * Thin static wrappers over android.util.Base64 that pass input and flags through unchanged.
 */
package com.lorredex.push;

import android.util.Base64;

/**
 * Base64 with the flags of android.util.Base64.
 */
public final class Base64Utils {

    private Base64Utils() {

    }

    public static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
