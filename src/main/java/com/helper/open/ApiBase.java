/*
 * Shared base for the public search API, holding only a log tag.
 */
package com.helper.open;

public abstract class ApiBase {
    protected static String baseTag = "BaseApi";
}
