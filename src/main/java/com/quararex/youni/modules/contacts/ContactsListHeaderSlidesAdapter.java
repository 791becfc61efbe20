/*
 * Pager adapter over a fixed list of prebuilt views, each used as its own page key; the page count
 * is set separately and starts at 0.
 */
package com.quararex.youni.modules.contacts;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ContactsListHeaderSlidesAdapter extends PagerAdapter{

	private int count;
	private ArrayList<View> views;
	
	public ContactsListHeaderSlidesAdapter(ArrayList<View> views) {
		this.views = views;
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	/**
	 * count must not exceed views.size(), or the get call in instantiateItem throws
	 * IndexOutOfBoundsException.
	 */
	public final void setCount(int count)
	{
		this.count = count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container,int position, Object object){
		container.removeView(views.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position); 
	}

}
