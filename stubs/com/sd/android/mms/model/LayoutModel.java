// Stand-in for the MMS model library's slide layout: the regions a slide's parts are placed in
// (only the text region is asked for; the stand-in draws no SMIL layout).
package com.sd.android.mms.model;

public class LayoutModel {
    private final RegionModel textRegion = new RegionModel();

    public RegionModel getTextRegion() {
        return textRegion;
    }
}
