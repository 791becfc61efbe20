/*
 * Empty marker interface; declares no methods.
 */
package com.quararex.youni.http;

public interface ResponseMarker {

}
