/*
 * Supplies the purchase-order list for PurchaseBaseFragment's two load hooks. loadCachedFeeds
 * reads orders saved in the MyPurchase content provider, and loadFeeds fetches a page from the
 * server with a blocking request and writes it back to that provider. A fetch with timestamp 0
 * replaces the whole cached table, while a later timestamp adds to it. The cache therefore holds
 * what has been paged in since the last first-page load. Both methods use the attachedContext and
 * listView that the base class holds.
 */
package com.quararex.qp.modules.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.providers.MyPurchaseContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseFragment extends PurchaseBaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    protected final List<PurchaseOrder> loadCachedFeeds() {
        List<PurchaseOrder> cached = null;
        Context context = attachedContext;
        // Rows come back newest first by create_time. A null cursor makes the method return null,
        // while an empty table gives an empty list.
        final Cursor cursor = context.getContentResolver().query(
                MyPurchaseContracts.MyPurchaseTable.uri, MyPurchaseContracts.MyPurchaseTable.projection, null, null,
                "create_time DESC");
        cached = new ArrayList<PurchaseOrder>();
        if (cursor == null) {
            if (cursor == null) {
                return null;
            }
            cursor.close();
        } else {
            try {
                while (cursor.moveToNext()) {
                    PurchaseOrder entry = new PurchaseOrder(cursor);
                    // payState is stored as text and parsed here, and orders whose state is 3 are
                    // left out of the cached list.
                    int payState = Integer.valueOf(entry.payState);
                    if (payState == 3) {
                        continue;
                    }
                    cached.add(entry);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return cached;
    }

    @Override
    protected final List<PurchaseOrder> loadFeeds(long timestamp, boolean refresh) {
        // The timestamp is sent with mode 0 when refreshing and mode 1 otherwise.
        PurchaseListRequest request = PurchaseListRequest.create(getActivity(), timestamp, refresh ? 0 : 1);
        PurchaseListResponse response = (PurchaseListResponse) RequestDispatcher.sendSync(request, attachedContext);
        if (response.getResultCode() != 0) {
            return null;
        }
        List<PurchaseOrder> feeds = new ArrayList<PurchaseOrder>();
        ArrayList<PurchaseOrder> enties = response.getPurchases();
        // Timestamp 0 is the first page, so the provider table is cleared before saving and no
        // older orders stay cached. If attachedContext or the list is null, nothing is written.
        if (timestamp == 0) {
            if (attachedContext != null && enties != null) {
                Uri uri = MyPurchaseContracts.MyPurchaseTable.uri;
                attachedContext.getContentResolver().delete(uri, null, null);
                PurchaseOrderStore.saveOrders(attachedContext, enties);
            }
        } else {
            PurchaseOrderStore.saveOrders(attachedContext, enties);
        }
        feeds.addAll(enties);
        Collections.sort(feeds);

        return feeds;
    }

    public final void collapseTop() {
        listView.setSelectionFromTop(0, 0);
    }
}
