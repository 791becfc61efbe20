/*
 * Turns wheel item indexes into TextView rows. getItemView asks the subclass for each item's text
 * through getItemText, reuses convertView when one is given, and otherwise builds a row through
 * createView. Rows built in code (resource -1) are styled by configureTextView from the color and
 * size fields, while inflated layouts keep their own look. findTextView takes the label to be
 * either the row itself (id 0) or the child found by id.
 */
package com.quararex.youni.widget.wheel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter extends ObservableWheelAdapter {
	/**
	 * Packed ARGB color, applied only to rows built in code.
	 */
	private int textColor = 0xFF101010;

	/**
	 * Passed to TextView.setTextSize(float), so it is read as scaled pixels.
	 */
	private int textSize = 24;

	protected Context context;

	protected LayoutInflater inflater;

	protected int itemResource;

	protected int emptyItemResource;

	protected int textViewResource;

	/**
	 * The private constructor chain ends with itemResource -1 and textViewResource 0, so rows are
	 * bare TextViews that serve as their own label.
	 */
	protected AbstractWheelTextAdapter(Context context) {
		this(context, -1);
	}

	private AbstractWheelTextAdapter(Context context, int itemResource) {
		this(context, -1, 0);
	}

	private AbstractWheelTextAdapter(Context context, int itemResource, int textViewResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.textViewResource = 0;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Takes effect on the next bind, because configureTextView runs every time a code-built row is
	 * bound.
	 */
	public final void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItemView(int index, View convertView, ViewGroup parent) {
		// An index out of range yields null instead of a view; with 5 items, index 5 or -1 gives
		// null.
		if (index >= 0 && index < getItemsCount()) {
			if (convertView == null) {
				convertView = createView(itemResource, parent);
			}
			TextView textView = findTextView(convertView, textViewResource);
			if (textView != null) {
				CharSequence text = getItemText(index);
				// Null text is shown as an empty string, so a recycled row does not keep its
				// previous label.
				textView.setText((text == null) ? "" : text);
				// Only code-built rows are styled here; inflated layouts keep their own
				// attributes.
				if (itemResource == -1) {
					configureTextView(textView);
				}
			}
			return convertView;
		}
		return null;
	}

	@Override
	public final View getEmptyItemView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(emptyItemResource, parent);
		}
		// The instanceof check is needed because an inflated empty layout need not be a TextView;
		// with resource 0, createView returns null and that null is returned as is.
		if (emptyItemResource == -1 && convertView instanceof TextView) {
			configureTextView((TextView) convertView);
		}
		return convertView;
	}

	protected abstract CharSequence getItemText(int index);

	protected void configureTextView(TextView view) {
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	/**
	 * Id 0 means the view is its own label, and gives null if it is not a TextView; a non-zero id
	 * that points at some other widget turns the ClassCastException into an IllegalStateException.
	 */
	private static TextView findTextView(View view, int id) {
		try {
			if (id == 0 && view instanceof TextView) {

				return (TextView) view;
			} else if (id != 0) {
				return (TextView) view.findViewById(id);
			}
		} catch (ClassCastException ex) {
			throw new IllegalStateException("AbstractWheelAdapter requires the resource ID to be a TextView", ex);
		}
		return null;
	}

	/**
	 * -1 builds a bare TextView and 0 means no view (null); any other value is inflated without
	 * being attached, so the wheel decides where it goes.
	 */
	private View createView(int itemResource, ViewGroup parent) {
		switch (itemResource) {
		case -1:
			return new TextView(context);
		case 0:
			return null;
		default:
			return inflater.inflate(itemResource, parent, false);
		}
	}
}
