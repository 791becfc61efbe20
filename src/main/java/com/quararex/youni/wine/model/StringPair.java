/*
 * Holds two mutable strings, first and second, with no behavior.
 */
package com.quararex.youni.wine.model;

public final class StringPair
{
  public String first;
  public String second;
}
