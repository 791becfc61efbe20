// Stand-in for the obfuscated MMS model library's slide (com.sd.android.mms.d.m): the same slide
// model, under the obfuscated member names its callers use.
package com.sd.android.mms.d;

import com.sd.android.mms.model.MmsSlide;
import com.sd.android.mms.model.SlideshowModel;
import com.sd.android.mms.model.TextPart;

public class m extends MmsSlide {
    public m(SlideshowModel parent) {
        super(parent);
    }

    /** hasText() */
    public boolean d() {
        return hasText();
    }

    /** getText() */
    public TextPart l() {
        return getText();
    }
}
