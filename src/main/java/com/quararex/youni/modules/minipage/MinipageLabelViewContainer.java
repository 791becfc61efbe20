/*
 * Shows a contact's tag strings as pages of 12 colored labels in a ViewPager, with one indicator
 * dot per page when there is more than one. loadGroups reads the tags and refreshGroupViews builds
 * the pages, so loadGroups must come first. The add-more view opens MinipageTagSettingsActivity
 * with request code requestCodeBase*100+1. onActivityResult takes the returned tag array and
 * rebuilds the pages, and saveRelationships writes the current tags back.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

public class MinipageLabelViewContainer implements ViewPager.OnPageChangeListener, View.OnClickListener, RelationshipSettingsView {
    public MinipageLabelViewContainer(Activity context, ViewGroup root, int requestCodeBase) {
    	activity = context;
    	this.root = root;
    	// The base is set to 4 whatever the argument, so the tag editor uses request code 401.
    	this.requestCodeBase = 4;
    	inflater = LayoutInflater.from(context);

    	addMoreView = (TextView)root.findViewById(R.id.label_add_more);
    	addMoreView.setOnClickListener(this);
    	labelContainer = (ViewGroup)this.root.findViewById(R.id.label_container);
    	pager = (ViewPager)this.root.findViewById(R.id.label_pager);
    }
    
    /**
     * Expects each child of parent to be a row ViewGroup whose children are TextViews; views are
     * collected row by row, and any other layout fails the casts.
     */
    private static void collectTextViews(ArrayList<TextView> views, ViewGroup parent)
    {
        ViewGroup row;
        int childNum = parent.getChildCount();
        int i;
        
        for (i = 0; i < childNum; i++) {
            row = (ViewGroup) parent.getChildAt(i);
            for (int j = 0, M = row.getChildCount(); j < M; j++) {
                views.add((TextView) row.getChildAt(j));
            }
        }
    }
    
    @Override
    public final void refreshGroupViews()
    {
        // With no tags loaded, nothing is built and the container keeps its current visibility.
        if (tags != null) {
            LayoutInflater layoutInflater = inflater;
            ((View) labelContainer.getParent()).setVisibility(View.VISIBLE);
            
            // prepare views
            int viewNumEachPage = 12;
            // Ceiling division: 25 tags give (25+11)/12 = 3 pages.
            int pageNum = (tags.length + viewNumEachPage - 1) / viewNumEachPage;
            final int N = tags.length;
            View inflatedView;
            ArrayList<View> viewList = new ArrayList<View>();
            
            int currentPageViewNum;
            int index;
            for (int i = 0; i < pageNum; i++) {
                // Only the last page can be partial: with 25 tags, page 2 shows 25-24 = 1 label.
                currentPageViewNum = (i + 1) == pageNum ? N - i * viewNumEachPage : viewNumEachPage;
                index = i * viewNumEachPage;
                inflatedView = layoutInflater.inflate(R.layout.profile_labels, null);
                ArrayList<TextView> itemViews = new ArrayList<TextView>(viewNumEachPage);
                collectTextViews(itemViews, (ViewGroup)inflatedView);
                int color;
                // The page layout must hold at least 12 TextViews, since itemViews is indexed up
                // to 11.
                for (int j = 0; j < currentPageViewNum; j++) {
                    TextView tagView = itemViews.get(j);
                    tagView.setText(tags[index + j]);
                    // The background color cycles through three colors by overall tag index, so it
                    // continues across pages.
                    int type = (index + j) % 3;
                    switch (type) {
                    case 0:
                        color = 0xFF5395E0;
                        break;
                    case 1:
                        color = 0xFFF4CF6D;
                        break;
                    default:
                        color = 0xFFCD79BC;
                        break;
                    }
                    tagView.setTextColor(activity.getResources().getColor(R.color.minipage_tag_name));
                    tagView.setBackgroundColor(color);
                }
                // Unused slots are hidden but keep their space, so the labels on a partial page
                // stay in grid position.
                for (int j = currentPageViewNum; j < viewNumEachPage; j++) {
                    itemViews.get(j).setVisibility(View.INVISIBLE);
                }

                viewList.add(inflatedView);
            }
            
            LabelPagerAdapter adapter = new LabelPagerAdapter(viewList);
            pager.setAdapter(adapter);
            pager.setOnPageChangeListener(this);
            
            // The dot container is looked up in the activity, not under root.
            LinearLayout page_index_container = (LinearLayout) activity.findViewById(R.id.indicator_container);
            page_index_container.removeAllViews();
            dots.clear();
            // With a single page no dots are made, so dots stays empty and onPageSelected does
            // nothing.
            if (pageNum > 1) {
                ImageView imgView;
                LinearLayout.LayoutParams layoutParams;
                for (int i = 0; i < pageNum; i++) {
                    imgView = new ImageView(activity);
                    imgView.setBackgroundResource(R.drawable.minipage_label_dot);
                    layoutParams = new LinearLayout.LayoutParams(
                    		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = 2;
                    layoutParams.rightMargin = 2;
                    page_index_container.addView(imgView, layoutParams);
                    if (i == 0)
                        imgView.setSelected(true);
                    dots.add(imgView);
                }
            }
        }
    }
    
    /**
     * Serves the prebuilt page views; identity comparison works because instantiateItem returns
     * the view itself.
     */
    private final static class LabelPagerAdapter extends PagerAdapter {
        private ArrayList<View> pages;

        public LabelPagerAdapter(ArrayList<View> pages) {
        	this.pages = pages;
        }

		@Override
		public final int getCount() {
			return pages.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			View v = pages.get(position);
			container.addView(v, 0);
			return v;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
    public void onPageSelected(final int page) {
        String tag = "pager onPageSelected:" + page;
        DebugLog.trace();
        // Selects the new page's dot and clears only the dots on either side of it.
        if (page >= 0 && page < dots.size()) {
            dots.get(page).setSelected(true);
            if (page - 1 >= 0) {
                dots.get(page - 1).setSelected(false);
            }
            if (page + 1 < dots.size()) {
                dots.get(page + 1).setSelected(false);
            }
        }
    }
    
    private ViewPager pager;
    private Activity activity;
    private ArrayList<ImageView> dots = new ArrayList<ImageView>();
    private TextView addMoreView;
    private LayoutInflater inflater;
    private ViewGroup root;
    private ViewGroup labelContainer;
    private String label;
    private String[] tags;
    private int requestCodeBase;
    private boolean tagsChanged = false;

	@Override
	public final void loadGroups(String contact) {
		this.label = contact;
		ArrayList<String> tagList = MiniPageContactHelper.getScontactExtraList(new TagEntry(contact, null));
		if (tagList != null && tagList.size() > 0) {
			tags = new String[tagList.size()];
			tagList.toArray(tags);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Removes the base offset, so 401 maps to case 1.
		switch (requestCode - requestCodeBase * 100) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				tags = data.getStringArrayExtra("extra_tag_list");
				refreshGroupViews();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.label_add_more:
			Intent intent = new Intent(activity, MinipageTagSettingsActivity.class);
			intent.putExtra("extra_tag_list", tags);
			activity.startActivityForResult(intent, requestCodeBase * 100 + 1);
			// Marked changed as soon as the editor opens, whatever it returns.
			tagsChanged = true;
			break;

		default:
			break;
		}
	}

	@Override
	public final boolean isDataChanged() {
		return tagsChanged;
	}

	@Override
	public final void saveRelationships(String contact, String name) {
		// Null tags are saved as an empty list; the stored entry uses the given contact and name.
		ArrayList<String> tagList = new ArrayList<String>();
		if (tags != null) {
			for (int i = 0, len = tags.length; i < len; i++) {
				tagList.add(tags[i]);
			}
		}
		MiniPageContactHelper.saveScontactExtra(new TagEntry(contact, name), tagList, true);
	}
}
