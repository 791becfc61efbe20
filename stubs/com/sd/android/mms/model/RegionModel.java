// Stand-in for the MMS model library's layout region: a place on a slide that a part is put in
// (the stand-in draws no SMIL layout, so a region holds nothing more).
package com.sd.android.mms.model;

public class RegionModel {
}
