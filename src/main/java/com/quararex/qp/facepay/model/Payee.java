/*
 * Holds one payee from a nearby-payee reply; instances sort by distance and, when a phone is set,
 * compare equal and hash by that phone alone.
 */
package com.quararex.qp.facepay.model;

public final class Payee implements Comparable {

    public String sdid;
    public double distance;
    public double latitude;
    public double longitude;
    public String nickname;
    public String url;
    public String phone;

    @Override
    public final int compareTo(Object another) {
        Payee o = (Payee) another;
        // Ascending by distance, so a sort puts the closest payee first; a NaN distance compares
        // as 0 against anything.
        return distance < o.distance ? -1 : (distance > o.distance ? 1 : 0);
    }

    @Override
    public final boolean equals(Object o) {
        // With a phone, equality means the same phone; without one, Object identity decides.
        if (phone != null && o instanceof Payee) {
            Payee another = (Payee) o;
            return phone.equals(another.phone);
        }
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return phone != null ? phone.hashCode() : super.hashCode();
    }
}
