/*
 * Draws a chart through a ChartRenderer, which is handed the view's current size plus the stored
 * values, labels and selection on each onDraw. Both constructors create the renderer and init it
 * with the context. They then load a fixed sample set of ten values and seven labels, with
 * selection 1.
 */
package com.quararex.youni.modules.stat;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

public class StatsChartView extends View {
	
	private Vector<Integer> values;
	
	private Vector<String> labels;
	
	private int selection;
	
	private ChartRenderer renderer;
	
	public StatsChartView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.renderer = new ChartRenderer();
		this.renderer.init(context);
		
		// These are fresh local vectors, and setData keeps these references rather than copying
		// the contents.
		Vector<Integer> values = new Vector<Integer>();
		Vector<String> labels = new Vector<String>();
		
		values.add(10);
		values.add(20);
		values.add(30);
		values.add(40);
		values.add(10);
		values.add(40);
		values.add(30);
		values.add(70);
		values.add(40);
		values.add(20);
		
		labels.add("1月");
		labels.add("2月");
		labels.add("3月");
		labels.add("4月");
		labels.add("5月");
		labels.add("免费短信");
		labels.add("普通短信");
		
		setData(values, labels, 1);	
	}
	
	public StatsChartView(Context context) {
		super(context);
		this.renderer = new ChartRenderer();
		this.renderer.init(context);
		
		Vector<Integer> values = new Vector<Integer>();
		Vector<String> labels = new Vector<String>();
		
		values.add(10);
		values.add(20);
		values.add(30);
		values.add(40);
		values.add(10);
		values.add(40);
		values.add(30);
		values.add(70);
		values.add(40);
		values.add(20);
		
		labels.add("1月");
		labels.add("2月");
		labels.add("3月");
		labels.add("4月");
		labels.add("5月");
		labels.add("免费短信");
		labels.add("普通短信");
		
		setData(values, labels, 1);
	}
	
	/**
	 * Stores one more than the given selection, so passing 1 as both constructors do stores 2.
	 * Nothing is invalidated here, so a caller must trigger a redraw to see new data.
	 */
	public final void setData(Vector<Integer>values, Vector<String> labels, 
            int selection) {
		this.values = values;
		this.labels = labels;
		this.selection = selection+1;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (renderer != null) {
			ChartRenderer current = renderer;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (renderer != null) {
			renderer.draw(canvas, getWidth(), getHeight(), values, labels, selection);
		}
	}
}
