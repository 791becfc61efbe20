package com.quararex.qp.facepay.view;

/**
 * Marks the owner of an InsertionListView, which the list keeps while it animates rows in.
 */
public interface InsertionListener {
}
