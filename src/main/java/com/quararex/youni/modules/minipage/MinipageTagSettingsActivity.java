/*
 * Lets the user choose tags from paged preset grids or add custom ones, then returns the chosen
 * list to the caller. The incoming tag array fills the chosen-tag grid. Each preset category is
 * split into pages of at most eight tags plus an add-custom entry, and the pages are shown in a
 * ViewPager with one dot per page. Tapping a preset toggles it in the chosen list, and tapping the
 * add entry opens a text-entry activity whose result comes back in onActivityResult. Every change
 * redraws the chosen grid, the current preset page and the count label, because preset cells read
 * their highlight from the chosen list when bound.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

// 便签设置
public class MinipageTagSettingsActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * Index i names the tag list at tagsByCategory[i], so both arrays must keep the same length
	 * and order.
	 */
	private static final String[] categoryNames = new String[] {
		"兴趣爱好",
		"人物特征",
		"性格"
	};
	
	private static final String[][] tagsByCategory = new String[][] {
		new String[] {
				"运动",
				"旅游",
				"K歌",
				"电影",
				"看书",
				"逛街",
				"股票",
				"游戏",
				"宠物"					
		},
		new String[] {
				"宅",
				"学生",
				"白领",
				"技术控",
				"有才",
				"潜力股",
				"高富帅",
				"白富美",
				"讲义气"
		},
		new String[] {
				"奔放",
				"热情",
				"内敛",
				"温柔",
				"闷骚",
				"阳光",
				"成熟",
				"萌",
				"完美主义"
		}
	};

	// 显示便签数量
	private TextView tagNumberText;
	// 具体便签类型
	TextView categoryText;
	// 自己的便签列表
	private GridView tagGrid;
	// 自己的便签列表的Adapter
	private TagGridAdapter tagAdapter; 

	// 默认便签列表
	private ArrayList<ArrayList<String>> pages = new ArrayList<ArrayList<String>>();
	// 每页对应的便签类型
	ArrayList<String> pageTitles = new ArrayList<String>();
	// 默认便签列表翻页展示
	ViewPager tagPager;

	/**
	 * Built in onCreate after pages is filled; the handler and the click code reach its current
	 * page through getPage.
	 */
	MinipageDefaultTagPageAdapter pageAdapter;
	/**
	 * Message 2 is posted after a preset tag is removed; it redraws the chosen grid, the current
	 * preset page and the count label.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2:
				tagGrid.invalidateViews();
				final GridView page = (GridView) pageAdapter.getPage(tagPager
						.getCurrentItem());
				page.invalidateViews();
				tagNumberText.setText(getString(
						R.string.minipage_tag_settings_tag_number,
						tagAdapter.getItems().size()));
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesHelper.registerActivity(this);
		setContentView(R.layout.activity_minipage_tag_settings);
		// Canceled is the default result, so leaving by back returns nothing; only OK replaces it.
		setResult(Activity.RESULT_CANCELED);

		tagNumberText = (TextView) findViewById(R.id.tag_number);
		categoryText = (TextView) findViewById(R.id.tag_category);
		tagGrid = (GridView) findViewById(R.id.tag_grid);

		tagAdapter = new TagGridAdapter(this, null, handler);
		tagGrid.setAdapter(tagAdapter);


		// 每页最多8个便签，末尾加一个自定义便签入口
		for (int i = 0; i < categoryNames.length; ++ i) {
			// A title is added here for each category's first page and again at each split below,
			// which keeps pageTitles index-aligned with pages.
			pageTitles.add(categoryNames[i]);
			ArrayList<String> page = new ArrayList<String>();
			String[] category = tagsByCategory[i];
			for (int j = 0; j < category.length; ++ j) {
				// A page that already holds eight tags gets the add-custom marker and is closed.
				// Each category here has nine tags, so it yields one page of 8 plus the marker and
				// one of 1 plus the marker, six pages in all.
				if (page.size() == 8) {
					page.add("A.C.T");
					pages.add(page);
					pageTitles.add(categoryNames[i]);
					page = new ArrayList<String>();
				}
				page.add(category[j]);
			}
			
			// The last page of each category gets the marker after the loop, so an empty category
			// would yield a page holding only the marker.
			page.add("A.C.T");
			pages.add(page);
		}

		final ArrayList<View> dotViews = new ArrayList<View>();
		tagPager = (ViewPager) findViewById(R.id.default_tag_page);
		final LinearLayout container = (LinearLayout) findViewById(R.id.page);
		LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dotLp.setMargins(0, 0, 8, 0);
		ImageView dot;
		// One dot per page; the first dot is marked selected to match the pager's starting page.
		for (int i = 0; i < pages.size(); ++i) {
			dot = new ImageView(this);
			dot.setLayoutParams(dotLp);
			dot.setImageResource(R.drawable.minipage_label_dot);
			dotViews.add(dot);
			container.addView(dot);
		}
		dotViews.get(0).setSelected(true);

		pageAdapter = new MinipageDefaultTagPageAdapter(pages);
		tagPager.setAdapter(pageAdapter);
		tagPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public final void onPageSelected(final int position) {
				if (position >= 0 && position < dotViews.size()) {
					dotViews.get(position).setSelected(true);
					if (position - 1 >= 0)
						dotViews.get(position - 1).setSelected(false);
					if (position + 1 < dotViews.size())
						dotViews.get(position + 1).setSelected(false);
				}

				// The page now shown is redrawn, so its highlights reflect changes made while
				// another page was in view.
				final GridView page = (GridView) pageAdapter.getPage(tagPager
						.getCurrentItem());
				page.invalidateViews();
				
				// pageTitles is indexed by page, so the label shows the category of the page now
				// in view.
				categoryText.setText(pageTitles.get(position));
			}

			@Override
			public final void onPageScrolled(final int arg0, final float arg1,
					final int arg2) {
			}

			@Override
			public final void onPageScrollStateChanged(final int arg0) {
			}
		});

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		// Must run after tagAdapter is created; the preset pages pick up the loaded tags when
		// their cells are first bound.
		loadTags(getIntent());
		View rootlayout = findViewById(R.id.root_activity_main);
		ViewUtils.applyBackground(this, rootlayout, R.drawable.bg_greyline);

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	private void loadTags(final Intent intent) {
		final String[] tagList = intent
				.getStringArrayExtra("extra_tag_list");
		// A missing extra is treated as an empty list.
		final int nTags = (tagList == null) ? 0 : tagList.length;
		final ArrayList<String> tagItems = new ArrayList<String>();
		for (int i = 0; i < nTags; ++i) {
			tagItems.add(tagList[i]);
		}
		tagAdapter.setItems(tagItems);
		tagGrid.invalidateViews();

		tagNumberText.setText(getString(
				R.string.minipage_tag_settings_tag_number, tagItems.size()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferencesHelper.unregisterActivity(this);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1: // 自定义便签结果转回
			if (resultCode == RESULT_OK) {
				// The text typed on the custom-tag screen is appended to the chosen list, and the
				// grid scrolls to it.
				final String groupName = data.getStringExtra("new_group_name");
				tagAdapter.addItem(groupName);
				tagGrid.smoothScrollToPosition(tagAdapter.getCount() - 1);
				tagGrid.invalidateViews();

				// Redrawn in case the custom text equals a preset tag on this page, which should
				// now show as chosen.
				final GridView page = (GridView) pageAdapter.getPage(tagPager
						.getCurrentItem());
				page.invalidateViews();

				tagNumberText.setText(getString(
						R.string.minipage_tag_settings_tag_number, tagAdapter
								.getItems().size()));

			}
			break;
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		
		// 退出
		case R.id.back:
			finish();
			break;
			
		case R.id.ok:
			final Intent data = new Intent();
			// The chosen list is copied into an array under extra_tag_list, the same key loadTags
			// reads, so the caller can pass the result straight back in.
			final String[] outputTagList = new String[tagAdapter.getItems()
					.size()];
			tagAdapter.getItems().toArray(outputTagList);
			data.putExtra("extra_tag_list", outputTagList);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	// 默认便签页中便签格子的适配器
	public final class DefaultTagGridAdapter extends BaseAdapter {

		/**
		 * Caches the root, name and add-icon views of one cell, so recycled cells skip the
		 * lookups.
		 */
		public final class TagViewHolder {
			public View root;
			public TextView nameView;
			public ImageView addIcon;

			public TagViewHolder(final View view) {
				root = view;
				nameView = (TextView) view.findViewById(R.id.tag_name);
				addIcon = (ImageView) view
						.findViewById(R.id.btn_add_custom_tag);
			}
		}

		/**
		 * The same list object held in pages, one list per preset page.
		 */
		private ArrayList<String> tags;
		private LayoutInflater inflater;

		public DefaultTagGridAdapter(ArrayList<String> tags) {
			this.tags = tags;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public final int getCount() {
			return tags.size();
		}
		
		@Override
		public final Object getItem(final int position) {
			return getTag(position);
		}

		public final String getTag(final int position) {
			return tags.get(position);
		}
		
		@Override
		public final long getItemId(final int position) {
			return position;
		}
		
		@Override
		public final View getView(final int position, final View convertView,
				final ViewGroup parent) {
			if (convertView != null) {
				bindView(position, (TagViewHolder) convertView.getTag());
				return convertView;
			}
			final View view = inflater.inflate(
					R.layout.layout_grid_item_minipage_tag_default, parent,
					false);
			final TagViewHolder holder = new TagViewHolder(view);
			view.setTag(holder);
			bindView(position, holder);
			return view;
		}

		private void bindView(final int position, final TagViewHolder holder) {
			final String tag = getTag(position);
			// The add-custom marker shows only the plus icon, on the unselected background.
			if ("A.C.T".equals(tag)) {
				holder.nameView.setText("");
				holder.addIcon.setVisibility(View.VISIBLE);
				holder.root
						.setBackgroundResource(R.drawable.bg_minipage_default_tag_unselected);
			} else {
				holder.addIcon.setVisibility(View.INVISIBLE);
				// Chosen state is read from the chosen list at bind time, so any change shows up
				// only after invalidateViews on this grid. Chosen tags get opaque grey text, and
				// the others get the same grey at about half alpha (0x7F).
				if (tagAdapter.getItems().contains(tag)) {
					holder.root
							.setBackgroundResource(R.drawable.bg_minipage_default_tag_selected);
					holder.nameView.setTextColor(0xFF999999);
				} else {
					holder.root
							.setBackgroundResource(R.drawable.bg_minipage_default_tag_unselected);
					holder.nameView.setTextColor(0x7F999999);
				}
				holder.nameView.setText(tag);
			}
		}
	}

	public class MinipageDefaultTagPageAdapter extends PagerAdapter {
		private ArrayList<ArrayList<String>> tagPages;
		private ArrayList<View> pageViews = new ArrayList<View>();
		private LayoutInflater inflater;

		public MinipageDefaultTagPageAdapter(
				final ArrayList<ArrayList<String>> pages) {
			// Each page view is inflated once here and reused by instantiateItem, so getPage
			// returns the same view the pager shows.
			tagPages = pages;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// 存模板
			final int nPages = tagPages.size();
			for (int i = 0; i < nPages; ++i) {
				final View page = inflater
						.inflate(
								R.layout.layout_gallery_item_minipage_tag_default,
								null);
				// The layout's root must be a GridView for this cast.
				final GridView gridView = (GridView) page;
				gridView.setAdapter(new DefaultTagGridAdapter(tagPages.get(i)));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						// Caps the list at 20 tags; at the cap a chosen tag can still be tapped
						// to remove it.
						if (tagAdapter.getItems().size() > 19
								&& !tagAdapter.getItems().contains(((DefaultTagGridAdapter) gridView
										.getAdapter()).getTag(position))) {
							Toast.makeText(
									MinipageTagSettingsActivity.this,
									R.string.minipage_tag_settings_tag_max,
									Toast.LENGTH_SHORT).show();
							return;
						}

						final DefaultTagGridAdapter tagGridAdapter = (DefaultTagGridAdapter) gridView
								.getAdapter();
						final String tagName = tagGridAdapter.getTag(position);
						// With 20 chosen tags the cap test above also stops taps on this add
						// entry, because it lets through only taps on tags that are already
						// chosen.
						if ("A.C.T".equals(tagName)) {
							// 点击自定义便签跳转输入界面
							final Intent intent = new Intent(
									MinipageTagSettingsActivity.this,
									MinipageCustomStringActivity.class);
							// Request code 1 routes the typed text back to onActivityResult;
							// word_limit 6 and the hint are passed for the entry screen to use.
							intent.putExtra(
									"activity_title",
									getString(R.string.minipage_tag_settings_add_custom_tag));
							intent.putExtra(
									"word_limit",
									6);
							intent.putExtra(
									"activity_hint",
									getString(R.string.minipage_tag_settings_tag_max_words));
							startActivityForResult(intent, 1);
						} else if (!tagAdapter.getItems().contains(tagName)) {
							// A new preset is appended, and then both the chosen grid and this
							// page are redrawn right away.
							tagAdapter.addItem(tagName);
							tagGrid.smoothScrollToPosition(tagAdapter
									.getCount() - 1);
							tagGrid.invalidateViews();

							gridView.invalidateViews();
							tagNumberText
									.setText(getString(
											R.string.minipage_tag_settings_tag_number,
											tagAdapter.getItems().size()));
						} else {
							// Removal redraws through handler message 2 instead, which refreshes
							// the pager's current page, the one just tapped.
							tagAdapter.removeItem(tagName);
							handler.sendEmptyMessage(2);
						}

					}
				});

				pageViews.add(page);
			}
		}

		/**
		 * Returns the stored view for a page index; the activity redraws it after changes to the
		 * chosen list.
		 */
		public final View getPage(final int position) {
			return pageViews.get(position);
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
				final Object object) {
			// Pages are only detached, not discarded, so instantiateItem can add the same view
			// back later.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position) {
			final View view = pageViews.get(position);
			container.addView(view);
			return view;
		}
	}

}
