/*
 * Stand-in for the location SDK's client options (obfuscated name com.baidu.location.g).
 */
package com.baidu.location;

public class g {
    String addrType;
    int priority;
    String prodName;
    boolean openGps;
    String coorType;
    int scanSpan;

    /** Which address parts to return ("all"). */
    public final void b(String addrType) {
        this.addrType = addrType;
    }

    /** Which source to prefer. */
    public final void b(int priority) {
        this.priority = priority;
    }

    /** The product name the client reports. */
    public final void c(String prodName) {
        this.prodName = prodName;
    }

    /** Whether GPS may be used. */
    public final void a(boolean openGps) {
        this.openGps = openGps;
    }

    /** The coordinate system. */
    public final void a(String coorType) {
        this.coorType = coorType;
    }

    /** Interval between fixes in ms; 0 asks for one fix per request. */
    public final void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
