/*
 * Shows three onboarding slides in a ViewPager and keeps three dot images in step with the
 * selected page. While the slides show, an AsyncQueryHandler counts phone-number rows in the
 * contacts data. A leftward swipe on the last slide then starts either the invite page or the main
 * activity, depending on that count, and finishes this activity. Only a finishing pause records in
 * preferences that the wizard is done.
 */
package com.quararex.youni.modules.wizard;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.PreferencesHelper;

import java.util.ArrayList;

public class WizardSlidesActivity extends Activity implements ViewPager.OnPageChangeListener,View.OnTouchListener{
	
	private LayoutInflater inflater;
	private ArrayList<View> slideViews;
	/**
	 * X position in pixels of the last ACTION_DOWN; each move event is measured against it.
	 */
	private int touchStartX = 0;
	/**
	 * Index of the selected slide, kept by onPageSelected and read by onTouch to spot the last
	 * slide.
	 */
	private int currentPage = 0;
	/**
	 * Starts at 10 and is replaced only when the query returns a cursor, so a swipe before the
	 * result arrives, or a null cursor, takes the invite branch.
	 */
	private int contactCount = 10;
	private ContactCountHandler contactQueryHandler;
	
	ImageView dotOne,dotTwo,dotThree;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_slides);
		
		contactQueryHandler = new ContactCountHandler(getContentResolver());
		// Runs the count off the main thread; the token 0 and null cookie are not read by the
		// handler.
		contactQueryHandler.startQuery(0, null, ContactsContract.Data.CONTENT_URI,
				new String[]{Phone._ID}, Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
				null, null);
		
		inflater = getLayoutInflater();
		slideViews = new ArrayList<View>();
		
		dotOne = (ImageView)findViewById(R.id.dot1);
		dotTwo = (ImageView)findViewById(R.id.dot2);
		dotThree = (ImageView)findViewById(R.id.dot3);
		
		// Inflated with no parent so the adapter can attach each view to the pager itself; this
		// first slide keeps the layout's own images.
		View view1 = inflater.inflate(R.layout.activity_wizard_slide_view,null);
		slideViews.add(view1);
		View view2 = inflater.inflate(R.layout.activity_wizard_slide_view,null);
		ImageView view2DrawableImage = (ImageView)view2.findViewById(R.id.image_content);
		view2DrawableImage.setImageResource(R.drawable.wizard_slide_02);
		ImageView view2TextImage = (ImageView)view2.findViewById(R.id.image_text);
		view2TextImage.setImageResource(R.drawable.wizard_slide_text_02);
		slideViews.add(view2);
		View view3 = inflater.inflate(R.layout.activity_wizard_slide_view,null);
		ImageView view3DrawableImage = (ImageView)view3.findViewById(R.id.image_content);
		view3DrawableImage.setImageResource(R.drawable.wizard_slide_03);
		ImageView view3TextImage = (ImageView)view3.findViewById(R.id.image_text);
		view3TextImage.setImageResource(R.drawable.wizard_slide_text_03);
		slideViews.add(view3);
		
		ViewPager slidePager = (ViewPager)findViewById(R.id.viewpager);
		SlidePagerAdapter adapter = new SlidePagerAdapter(slideViews);
		slidePager.setAdapter(adapter);
		
		// The touch listener watches for the swipe off the last slide; the page listener keeps the
		// dots and currentPage current.
		slidePager.setOnTouchListener(this);
		slidePager.setOnPageChangeListener(this);
		
	}

	/**
	 * Serves the prebuilt views: each is added to the pager on instantiate and removed on destroy,
	 * but stays in the list so it can be attached again.
	 */
	final class SlidePagerAdapter extends PagerAdapter{
		private ArrayList<View> slides;
		
		public SlidePagerAdapter(ArrayList<View> slides){
			this.slides = slides;
		}

		@Override
		public final int getCount() {
			return slides.size();
		}

		@Override
		public final boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the view itself as the page key.
			return arg0 == arg1;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(slides.get(position));
		}
		
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            container.addView(slides.get(position));
            return slides.get(position);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing activity records completion, so leaving the app mid-wizard writes
		// nothing; commit writes synchronously before the flag is also put through AppContext.
		if (isFinishing()) {
			SharedPreferences sharedPreferences = PreferencesHelper.getUiPreferences(this);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putInt("wizard_version", 7);
			edit.commit();
			AppContext.putPreference("wizard_finished", "true");
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		// A negative index, or reselecting the current page, changes nothing.
		if (arg0 < 0) {
			return;
		}
    	if (currentPage == arg0) {
			return;
		}
    	// Only indices 0 to 2 redraw the dots, one per slide; any other index only updates
    	// currentPage.
    	if (arg0 == 0) {
			dotOne.setImageResource(R.drawable.wizard_slide_dot_on);
			dotTwo.setImageResource(R.drawable.wizard_slide_dot_off);
			dotThree.setImageResource(R.drawable.wizard_slide_dot_off);
		} else if (arg0 == 1) {
			dotOne.setImageResource(R.drawable.wizard_slide_dot_off);
			dotTwo.setImageResource(R.drawable.wizard_slide_dot_on);
			dotThree.setImageResource(R.drawable.wizard_slide_dot_off);
		}else if (arg0 == 2) {
			dotOne.setImageResource(R.drawable.wizard_slide_dot_off);
			dotTwo.setImageResource(R.drawable.wizard_slide_dot_off);
			dotThree.setImageResource(R.drawable.wizard_slide_dot_on);
		}
    	currentPage = arg0;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// True when the finger is more than 60 pixels left of where it went down, e.g. down at
			// 300 and a move at 230 gives 70.
			if((touchStartX - event.getX()) > 60) {
				// The isFinishing check stops later move events of the same gesture from starting
				// the next screen again after finish().
				if(currentPage == slideViews.size() - 1 && !isFinishing()){
					// Three or more phone rows open the invite page; fewer go straight to the main
					// activity.
					if(contactCount >= 3){
						Intent showIntent = new Intent(this,InvitePageActivity.class);
						startActivity(showIntent);
					}else{
						Intent runningIntent = new Intent(this,YouniActivity.class);
						startActivity(runningIntent);
					}
					finish();
				}
			}
			break;
		default:
			break;
		}
		// Returning false leaves every event to the ViewPager, so paging still works under this
		// listener.
		return false;
	}

	private final class ContactCountHandler extends AsyncQueryHandler {

		public ContactCountHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			// AsyncQueryHandler delivers this on the thread that created it, here the main thread,
			// so contactCount is written on the thread that onTouch reads it from.
			if (cursor != null) {
				contactCount = cursor.getCount();
				cursor.close();
			}
		}
		
	}
}
