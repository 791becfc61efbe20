/*
 * Extends the base reply with a balance and a "result" list of maps from a key to a
 * TransferRsItem, and counts or splits those entries by their state flag.
 */
package com.quararex.qp.api.spread.sdp.modules;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransferResp extends SDPResult
{
  public double balance;

  @SerializedName("result")
  public List<Map<String, TransferRsItem>> items;

  /**
   * Counts entries with state true across all maps, so one map of three entries can give 3;
   * returns 0 when items is null.
   */
  public int successCount() {
      int count = 0;
    if (this.items != null) {
        int counts=0;
      Iterator localIterator1 = this.items.iterator();
      while (localIterator1.hasNext())
      {
        Iterator localIterator2 = ((Map)localIterator1.next()).entrySet().iterator();
        while (localIterator2.hasNext())
          if (((TransferRsItem)((Map.Entry) localIterator2.next()).getValue()).state)
            counts++;
      }
        return counts;
      }
    return count;
  }

  /**
   * Counts maps, not entries: two maps of two entries each give 2.
   */
  public int totalCount()
  {
    int counts = 0;

    if (this.items != null)
      counts = this.items.size();

    return counts;
  }

  /**
   * Writes keys of successful entries to the first array and the rest to the second, in iteration
   * order; items must be non-null and both arrays long enough, or this throws.
   */
  public void inflateSuccessAndFail(String[] paramArrayOfString1, String[] paramArrayOfString2) {
      int i = 0;
      int k = 0;
      Iterator localIterator1 = this.items.iterator();
      while (localIterator1.hasNext())
      {
        Iterator localIterator2 = ((Map)localIterator1.next()).entrySet().iterator();
        while (localIterator2.hasNext())
        {
          Map.Entry localEntry = (Map.Entry)localIterator2.next();
          if (((TransferRsItem)localEntry.getValue()).state)
            paramArrayOfString1[(i++)] = ((String)localEntry.getKey());
          else
              paramArrayOfString2[(k++)] = ((String)localEntry.getKey());
        }
      }
  }
}
