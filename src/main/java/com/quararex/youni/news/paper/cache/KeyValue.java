/*
 * Holds a string key and a string value, both fixed by the constructor since no setters exist.
 */
package com.quararex.youni.news.paper.cache;

public final class KeyValue
{
    private String key;
    private String value;

    public KeyValue (String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public final String getKey()
    {
        return this.key;
    }

    public final String getValue()
    {
        return this.value;
    }
}
