/*
 * Stand-in for the location SDK's location result (obfuscated name com.baidu.location.a_2): a
 * latitude, a longitude and an optional address.
 */
package com.baidu.location;

public class a_2 {

    /** Address parts: b province, c city, d district, g the whole address. */
    public static final class Address {
        public String b;
        public String c;
        public String d;
        public String g;
    }

    public final Address b = new Address();

    double latitude;
    double longitude;

    public a_2() {
    }

    a_2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Latitude. */
    public final double b() {
        return latitude;
    }

    /** Longitude. */
    public final double c() {
        return longitude;
    }

    /** Whether an address came with the location. */
    public final boolean h() {
        return b.g != null;
    }
}
