/*
 * Holds five integer cell fields and uses -1 and Integer.MAX_VALUE as "unknown" markers, set by
 * both the constructor and setStateInvalid. Only lac, cid and psc are written to a Bundle.
 * Equality, hashing and toString cover all five fields.
 */
package com.quararex.sdw.woa.util;

import android.telephony.CellLocation;

public final class CellInfo extends CellLocation {

    private int lac;
    private int cid;
    private int psc;
    private int rnc;
    private int signal;

    public CellInfo() {
        lac = -1;
        cid = 0x7fffffff;
        psc = 0x7fffffff;
        rnc = -1;
        signal = -1;
    }

    public final void fillInNotifierBundle(android.os.Bundle bundle) {
        bundle.putInt("lac", lac);
        bundle.putInt("cid", cid);
        bundle.putInt("psc", psc);
    }

    /**
     * Only lac and cid decide emptiness; psc, rnc and signal may hold any value.
     */
    public final boolean isEmpty() {
        return lac == -1 && cid == 0x7fffffff;
    }

    public final void setStateInvalid() {
        lac = -1;
        cid = 0x7fffffff;
        psc = 0x7fffffff;
        rnc = -1;
        signal = -1;
    }

    public final int getLac() {
        return lac;
    }

    public final int hashCode() {
        // XOR of all fields. For the default state, -1 ^ MAX ^ MAX ^ -1 ^ -1 cancels to -1.
        return lac ^ cid ^ psc ^ rnc ^ signal;
    }

    public final boolean equals(Object obj) {
        boolean flag = true;
        // The cast runs before the null test. Null casts without error and yields false; any other
        // type throws ClassCastException and also yields false.
        try {
            CellInfo gsmcelllocation = (CellInfo) obj;
            flag = obj == null ? false : equalsNullSafe(
                    Integer.valueOf(lac), Integer.valueOf(gsmcelllocation.lac))
                    && equalsNullSafe(Integer.valueOf(cid), Integer.valueOf(gsmcelllocation.cid))
                    && equalsNullSafe(Integer.valueOf(psc),
                            Integer.valueOf(gsmcelllocation.psc))
                    && equalsNullSafe(Integer.valueOf(rnc),
                            Integer.valueOf(gsmcelllocation.rnc))
                    && equalsNullSafe(Integer.valueOf(signal),
                            Integer.valueOf(gsmcelllocation.signal));

        } catch (ClassCastException e) {
            flag = false;
        }
        return flag;
    }

	public final String toString() {
		return "[" + lac + "," + cid + "," + psc + "," + rnc + ","
				+ this.signal + "]";
    }

    /**
     * Boxing means neither argument is null in this class's calls, so this reduces to
     * Integer.equals.
     */
    private static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        } else {
            return obj1.equals(obj2);
        }

    }

}
