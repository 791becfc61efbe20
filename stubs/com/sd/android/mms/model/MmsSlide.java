// Stand-in for the MMS model library's slide (the same slide model under this name).
package com.sd.android.mms.model;

public class MmsSlide extends Slide {
    public MmsSlide(SlideshowModel parent) {
        super(parent);
    }
}
