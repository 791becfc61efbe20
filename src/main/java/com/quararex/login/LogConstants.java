/*
 * Holds the string keys and type codes that AnalyzeAgent2 writes into its analytics JSON messages
 * and matches against. The fields are public static and not final, so any code can reassign them,
 * and every comparison uses equals on the current value.
 */
package com.quararex.login;

public final class LogConstants {
    
  public static String eventCode1 = "1";
  public static String eventCode2 = "2";
  /**
   * JSON key under which each message stores its type; uploadPendingLogs groups records by the
   * value found here and deletes records that lack it.
   */
  public static String typeKey = "3";
  /**
   * Type given to messages from logJson; shouldSend passes these regardless of size.
   */
  public static String eventCode4 = "4";
  public static String eventCode5 = "5";
  public static String eventCode6 = "6";
  public static String eventCode9 = "9";
  public static String eventCode8 = "8";
  public static String eventCode9Alt = "9";
  public static String eventCode10 = "10";
  public static String eventCode11 = "11";
  public static String eventCode12 = "12";
  public static String eventCode13 = "13";
  public static String eventCode14 = "14";
  /**
   * Type of the flush markers posted by postFlushEvent; it forces a send when the marker is the
   * last stored record.
   */
  public static String eventCode15 = "15";
  public static String eventCode16 = "16";
  public static String eventCode17 = "17";
  /**
   * Type value of the custom events built by postEvent.
   */
  public static String eventCode18 = "18";
  /**
   * Keys 19, 20 and 21 hold the event id, label and value of a custom event.
   */
  public static String eventCode19 = "19";
  public static String eventCode20 = "20";
  public static String eventCode21 = "21";
  public static String eventCode22 = "22";
  public static String eventCode23 = "23";
  public static String eventCode24 = "24";
  public static String eventCode68 = "68";

  public static String eventCode25 = "25";
  public static String eventCode26 = "26";
  /**
   * Keys for the batch header and for the type-grouped bodies in an upload.
   */
  public static String eventCode27 = "27";
  public static String eventCode28 = "28";
  public static String eventCode29 = "29";
  public static String eventCode30 = "30";

  public static String eventCode31 = "31";
  public static String eventCode32 = "32";
  public static String eventCode33 = "33";
  public static String eventCode34 = "34";
  public static String eventCode35 = "35";
  public static String eventCode36 = "36";

  public static String eventCode37 = "37";
  public static String eventCode38 = "38";
  public static String eventCode39 = "39";
  public static String eventCode40 = "40";
  public static String eventCode41 = "41";
  public static String eventCode42 = "42";
  public static String eventCode43 = "43";
  public static String eventCode44 = "44";
  public static String eventCode45 = "45";
  public static String eventCode46 = "46";

  public static String eventCode47 = "47";
  public static String eventCode48 = "48";
  public static String eventCode49 = "49";

  public static String eventCode50 = "50";
  public static String eventCode51 = "51";
  public static String eventCode52 = "52";
  public static String eventCode53 = "53";
  public static String eventCode54 = "54";
  public static String eventCode55 = "55";
  public static String eventCode56 = "56";
  public static String eventCode57 = "57";

  public static String eventCode58 = "58";
  public static String eventCode59 = "59";
  public static String eventCode60 = "60";
  public static String eventCode61 = "61";

  /**
   * Key for a custom event's time, in milliseconds since the epoch.
   */
  public static String timestampKey = "66";

  public static String eventCode67 = "67";

  public static String unknownValue = "Unknown";
  public static String androidValue = "Android";
  
  public static String headerUpdateTimestampKey = "header_update_timestamp";
  
}
