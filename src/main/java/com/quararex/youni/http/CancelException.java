/*
 * Checked exception that the transfer loops throw once a cancel flag reads true.
 */
package com.quararex.youni.http;

public final class CancelException extends Exception
{
   private static final long serialVersionUID = 1L;

   public CancelException(String message) {
      super(message);
   }
}
