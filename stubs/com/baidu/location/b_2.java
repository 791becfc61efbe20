/*
 * Stand-in for the location SDK's listener (obfuscated name com.baidu.location.b_2).
 */
package com.baidu.location;

public interface b_2 {
    /** A location was received. */
    void a(a_2 location);
}
