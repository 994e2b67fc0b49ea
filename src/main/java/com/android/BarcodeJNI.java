/*
 * Exposes one native call, backed by a library loaded at class initialization.
 */
package com.android;

public class BarcodeJNI {

    public static native int GetPlatform();

    static {
        // Runs before GetPlatform is usable; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("iscan-barcode");
    }
}
