/*
 * Holds a nested enum that names two image scaling modes, CROP and FIT.
 */
package com.quararex.qp.modules.reward;

public final class ImageScale {

    public enum Mode {
        CROP,

        FIT
    }
}
