/*
 * Fetches a shake award for one location on a background thread, with the shake duration passed as
 * the first execute argument, while the home fragment is held only weakly.
 */
package com.quararex.qp.modules.home;

import android.location.Location;

import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.qp.modules.sendmoney.CashManager;

import java.lang.ref.WeakReference;

public final class LocationTask extends CompatAsyncTask {
   /**
    * Weak, so a pending task does not keep the fragment from being garbage collected.
    */
   private WeakReference<QpHomeFragment> fragmentRef;
   private Location location;

   public LocationTask(QpHomeFragment fragment, Location location) {
      this.fragmentRef = new WeakReference<QpHomeFragment>(fragment);
      this.location = location;
   }

   @Override
   protected final Object doInBackground(Object... params) {
      // The first parameter, the shake's duration, is passed to the award fetch.
      return CashManager.fetchAwardByShake(this.location, ((Long) params[0]).longValue());
   }

   @Override
   protected final void onPostExecute(Object obj) {
      if(!this.isCancelled() && this.fragmentRef.get() == null) {
         ;
      }

   }
}
