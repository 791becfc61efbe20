/*
 * Loads the native patch_util library when the class initialises and exposes its patch routine.
 */
package com.quararex.youni.utils;

public class PatchUtil {

    static
    {
        System.loadLibrary("patch_util");
    }
    public static native int applyPatch(String oldBin,String newBin,String patchFileName);
}
