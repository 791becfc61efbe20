/*
 * Builds and drives the contacts tab: one list backed by a merge adapter that stacks fixed rows,
 * category headers and several cursor adapters, with a paged grid of frequently contacted people
 * in the list header above them. Four loaders with ids 1 to 4 query the contacts provider, and
 * onLoadFinished routes each cursor to its adapter or to the favorites grid, updates the counts in
 * the category titles and rebuilds the letter positions used by the quick-search bar. The search
 * callbacks switch the merge adapter between the three split adapters and allContactsAdapter,
 * while the back, scroll and click handlers hide keyboards, clear or stop the search and open the
 * add menu. onCreateView must run before onActivityCreated, because the loaders started there
 * write into the adapters and views that onCreateView creates.
 */
package com.quararex.youni.modules.contacts;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.PluginDetailActivity;
import com.quararex.youni.main.MainActivityState;
import com.quararex.youni.modules.ContactManager;
import com.quararex.youni.modules.ContactsMergeAdapter;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contacts.listeners.ActionSheetCallback;
import com.quararex.youni.modules.contacts.listeners.ContactClickListener;
import com.quararex.youni.modules.contacts.listeners.ContactCopyNumberListener;
import com.quararex.youni.modules.contacts.listeners.ContactLongClickListener;
import com.quararex.youni.modules.contacts.listeners.ContactSuggestClickListener;
import com.quararex.youni.modules.contacts.listeners.ContactsHeaderPageListener;
import com.quararex.youni.modules.contacts.listeners.ContactsListHeaderOnPageChangedListener;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.widget.ProgressOverlay;
import com.quararex.youni.widget.T9Keyboard;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.jalbedor.adsdk.banner.AdView;

import java.util.ArrayList;

/**
 * ContactsListFragment是主Activity中联系人列表Tab对应的Fragment
 * <p>
 * 功能包括常用联系人列表显示、联系人列表显示、联系人搜索、快速搜索、常用联系人编辑等功能。
 * </p>
 */
public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, AbsListView.OnScrollListener, MainActivityState.BackKeyHandler,
		MainActivityState.LifecycleListener,LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener,
		ContactsListSearchView.SearchListener {

	public static final String TAG = ContactsListFragment.class.getSimpleName();

	private LayoutInflater inflater;

	/**
	 * Set each time the add button opens the menu; consumeBack checks whether it is still added,
	 * and while it is, Back is swallowed.
	 */
	public ActionSheet actionSheet;

	/**
	 * Bottom tab bar of the host activity, looked up from the activity rather than from this
	 * fragment's view; every use checks it for null.
	 */
	private View rootTab;
	private View topBar;

	/**
	 * Online indicator on the file transfer row; onActivityCreated and onTabShown show it only
	 * when networkAccount reports ready.
	 */
	private ImageView onlineButton;
	/**
	 * These two constants serve both as loader ids 1 and 2 and as the category argument given to
	 * the split list adapters; loaders 3 and 4 use literal ids.
	 */
	private static final int CATEGORY_VIEW_YOUNI = 1;
	private static final int CATEGORY_VIEW_ALL = 2;

	private PullToOpenListView contactListView;
	private ContactsListSearchView searchBar;
	private ImageView quickSearchBar;
	private ProgressOverlay quickSearchHelper = null;
	/**
	 * Returned by searchBar.setup in onCreateView; the scroll, back, menu and visibility callbacks
	 * all go through it, so none of them may run before onCreateView.
	 */
	public T9InputController keyboardHelper;
	private ContactsMergeAdapter mergeAdapter;
	private EditText searchInput;

	private View favCategoryView;
	private ArrayList<View> pageViews;
	/**
	 * Page count last applied to headerSlidesAdapter; onLoadFinished compares against it so the
	 * pager adapter is reset only when the number of pages changes.
	 */
	private int pageCount = 1; // 1~5

	private ContactsListHeaderViewPager headerPager;
	private View headerPage;
	private GridView headerGrid;
	/**
	 * One list shared by all five grid adapters; loader 4 refills it in place, and the grids
	 * redraw when notifyDataSetChanged is called on them.
	 */
	public ArrayList<ContactsGridAdapter.ContactItem> favoriteContacts;
	/**
	 * One adapter per prebuilt header page, each given the shared favorites list and its own page
	 * index.
	 */
	private ContactsGridAdapter[] headerGridAdapters;
	private ContactsListHeaderSlidesAdapter headerSlidesAdapter;
	/**
	 * Five dots for the five prebuilt pages; onLoadFinished makes only the first pageCount of them
	 * visible.
	 */
	public ImageView[] pageDots;

	private View indicators;
	/**
	 * Pixel sizes from dimension resources: onLoadFinished uses headerHeight per grid row and
	 * indicatorHeight for the dot strip when sizing the header.
	 */
	private float headerHeight;
	private float indicatorHeight;

	private TextView favCategoryText;
	private TextView youniCategoryText;
	private TextView allCategoryText;
	private String favCategoryTitle;
	private String youniCategoryTitle;
	private String allCategoryTitle;

	private ContactsListAdapter contactsAdapter; // 常用联系人
	private ContactsListAdapter youniContactsAdapter; // YouNi通讯录 （有优你）
	private ContactsListAdapter nonYouniContactsAdapter; // YouNi通讯录（无优你）
	private ContactsListAdapter allContactsAdapter; // all contacts
	
	/**
	 * Target list positions for the quick-search bar; the array is handed to quickSearchHelper
	 * once, and computeLetterIndex overwrites its entries in place.
	 */
	private int[] letterIndex = new int[28];
	
	private ContactClickListener itemClickListener;
	private ContactLongClickListener itemLongClickListener;
	public ContactsHeaderPageListener contactsHeaderListener;
	private ActionSheet.ActionSheetListener actionSheetCallback;

	/**
	 * Fetched from the application context in onActivityCreated and null before that; when it is
	 * null the online indicator is left as it is.
	 */
	private ServiceProxy networkAccount;
	

	/**
	 * Inflates the layout and wires up everything the loaders fill later: the merge adapter with
	 * its fixed rows and four list adapters, five favorite grid pages, the T9 search bar and the
	 * quick-search overlay.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contacts_list_fragment, container, false);
		this.inflater = inflater;

		topBar = v.findViewById(R.id.top_bar);
		// The root layout reports soft keyboard visibility to onVisibilityChanged through this
		// listener.
		LinearLayoutThatDetectsSoftKeyboard mainTab = (LinearLayoutThatDetectsSoftKeyboard) (v.findViewById(R.id.fragment_root));
		mainTab.setListener(this);
		rootTab = getActivity().findViewById(R.id.root_tab);

		// Tweak header properties
		Resources res = getResources();
		headerHeight = res.getDimension(R.dimen.contacts_list_grid_header_height);
		indicatorHeight = res.getDimension(R.dimen.contacts_list_header_indicator_height);

		// 初始化常用联系人
		contactListView = (PullToOpenListView) v.findViewById(R.id.contact_listview);
		favCategoryView = this.inflater.inflate(R.layout.contacts_list_category, null);
		favCategoryText = (TextView) favCategoryView.findViewById(R.id.category_textview);
		favCategoryTitle = getString(R.string.contacts_list_category_fav_contacts);
		favCategoryText.setText(favCategoryTitle);
		// Added as a non-selectable header, so a tap on the favorites title is not treated as a
		// list item selection.
		contactListView.addHeaderView(favCategoryView, null, false);
		contactListView.initHeader();

		contactListView.setCloseHeadLayout(R.layout.contacts_list_closet_head);

		// onLoadFinished fills contactsAdapter from loader 1, youniContactsAdapter from loader 2
		// and nonYouniContactsAdapter from loader 3; all three start with no cursor.
		contactsAdapter = new ContactsListAdapter(getActivity(), null, CATEGORY_VIEW_YOUNI);
		youniContactsAdapter = new ContactsListAdapter(getActivity(), null, CATEGORY_VIEW_ALL);
		nonYouniContactsAdapter = new ContactsListAdapter(getActivity(), null, CATEGORY_VIEW_ALL);

		// The merge adapter stacks, in this order: the first category header, four fixed rows,
		// contactsAdapter, the second category header, the empty text view, youniContactsAdapter,
		// nonYouniContactsAdapter and allContactsAdapter.
		mergeAdapter = new ContactsMergeAdapter();
		// a. 常用联系人（跟youni通讯录的Adapter是同一个）
		View youniCategory = this.inflater.inflate(R.layout.contacts_list_category, null);
		youniCategoryText = (TextView) youniCategory
				.findViewById(R.id.category_textview);
		youniCategoryTitle = getString(R.string.contacts_list_category_youni_contacts);
		youniCategoryText.setText(youniCategoryTitle);
		mergeAdapter.addHeaderView(youniCategory);
		
		// a.1 我的群
		View viewItem = this.inflater.inflate(R.layout.contacts_list_fragment_item, null);
		viewItem.findViewById(R.id.two_line_area).setVisibility(View.GONE);
		viewItem.findViewById(R.id.single_line_area).setVisibility(View.VISIBLE);
		viewItem.findViewById(R.id.online_btn).setVisibility(View.GONE);
		viewItem.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		((ImageView) viewItem.findViewById(R.id.recipients_photo)).setImageResource(R.drawable.icon_group_chat);
		((TextView) viewItem.findViewById(R.id.content)).setText(R.string.contacts_list_my_group);
		// Each fixed row carries its own integer tag: 1 for groups, 2 for the wine cellar and 3
		// for file transfer.
		viewItem.setTag(1);

		// a.1 YOUNI酒窖
		View wineItem = this.inflater.inflate(R.layout.contacts_list_fragment_item, null);
		wineItem.findViewById(R.id.two_line_area).setVisibility(View.GONE);
		wineItem.findViewById(R.id.single_line_area).setVisibility(View.VISIBLE);
		wineItem.findViewById(R.id.online_btn).setVisibility(View.GONE);
		wineItem.findViewById(R.id.arrow).setVisibility(View.VISIBLE);

		((ImageView) wineItem.findViewById(R.id.recipients_photo)).setImageResource(R.drawable.icn_avatar_wine_normal);
		((TextView) wineItem.findViewById(R.id.content)).setText(R.string.contacts_list_wine);
		wineItem.setTag(2);

		// a.2 File transfer
		View transferItem = this.inflater.inflate(R.layout.contacts_list_fragment_item, null);
		transferItem.findViewById(R.id.two_line_area).setVisibility(View.VISIBLE);
		transferItem.findViewById(R.id.single_line_area).setVisibility(View.GONE);
		transferItem.findViewById(R.id.recipients_online_btn).setVisibility(View.VISIBLE);
		transferItem.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		// Kept in a field so the online state can be toggled later without looking the row up
		// again.
		onlineButton = (ImageView) transferItem.findViewById(R.id.recipients_online_btn);
		// 默认显示离线
		onlineButton.setVisibility(View.GONE);
		((ImageView) transferItem.findViewById(R.id.recipients_photo))
				.setImageResource(R.drawable.webyouni_self_message_icon);
		((TextView) transferItem.findViewById(R.id.recipients_name))
				.setText(R.string.contacts_list_file_transfer);
		((TextView) transferItem.findViewById(R.id.recipients_number))
				.setText(R.string.webyouni_self_message_sign);
		transferItem.setTag(3);
		
		// 加载广告岛的广告
        final String AD_APP_ID = "YOUR_AD_APP_ID";
        final String AD_SPACE_ID = "YOUR_AD_SPACE_ID";
        boolean isTest = true;

		// The banner view becomes the fourth fixed row, after the three entry rows.
		AdView adView = new AdView(AD_APP_ID, getActivity(), AD_SPACE_ID, isTest, isTest);
		adView.setAdspaceWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		
		ArrayList<View> headers = new ArrayList<View>(4);
		headers.add(viewItem);
		headers.add(wineItem);
		headers.add(transferItem);
		headers.add(adView);
		// The four fixed rows are added together as one block.
		mergeAdapter.addViews(headers, true);

		// 拼装常用联系人
		mergeAdapter.addAdapter(contactsAdapter);
		// b. all contacts
		View allCategory = inflater.inflate(R.layout.contacts_list_category, null);
		allCategoryText = (TextView) allCategory.findViewById(R.id.category_textview);
		allCategoryTitle = getString(R.string.contacts_list_category_all_contacts);
		allCategoryText.setText(allCategoryTitle);
		mergeAdapter.addHeaderView(allCategory);
		
		View emptyText = inflater.inflate(R.layout.contacts_list_empty_text, null);
		mergeAdapter.addHeaderView(emptyText);
		// Section 4 starts enabled; loader 2 later disables it when the two split lists together
		// have no rows.
		mergeAdapter.enableSection(4);
		
		mergeAdapter.addAdapter(youniContactsAdapter);
		mergeAdapter.addAdapter(nonYouniContactsAdapter);

		// Unsplit list using the same contact_id filter as loaders 2 and 3, ordered so names whose
		// pinyin starts with a to z come first and the rest after, each group by pinyin_name. None
		// of the four loaders feeds it; onQueryChanged filters it directly.
		allContactsAdapter = new ContactsListAdapter(
				getActivity(),
				"contact_id >= -1 ",
				null,
				"CASE WHEN pinyin_name>='a' AND pinyin_name<'{' THEN 1 ELSE 2 END, pinyin_name");

		mergeAdapter.addAdapter(allContactsAdapter);
		// Only this adapter is explicitly shown at start; onSearchFocused and onSearchCancelled
		// later swap it with the three split adapters.
		mergeAdapter.showAdapter(allContactsAdapter);
		allContactsAdapter
				.setListener(new IgnoredResultsListener(this));
		contactListView.setAdapter(mergeAdapter);

		// item click listener
		itemClickListener = new ContactClickListener(this);
		itemLongClickListener = new ContactLongClickListener(this);
		contactListView.setOnItemClickListener(itemClickListener);
		contactListView.setOnItemLongClickListener(itemLongClickListener);
		contactListView.setOnScrollListener(this);

		// 初始化常用联系人表头
		pageViews = new ArrayList<View>();
		// The pager sits inside the list's header, so it is looked up through contactListView.
		headerPager = (ContactsListHeaderViewPager) contactListView.findViewById(R.id.viewpager);
		headerPager.setListView(contactListView);

		favoriteContacts = new ArrayList<ContactsGridAdapter.ContactItem>();
		headerGridAdapters = new ContactsGridAdapter[5];

		// All five pages are built up front; the pager adapter exposes only the first pageCount of
		// them, starting at one.
		for (int i = 0; i < 5; i++) {
			// headerPage and headerGrid are reused on each pass, so after the loop they refer to
			// the fifth page.
			headerPage = this.inflater.inflate(R.layout.contacts_list_pull_to_open_header_page, null);
			headerGrid = (GridView) headerPage.findViewById(R.id.header_close);

			headerGridAdapters[i] = new ContactsGridAdapter(getActivity(), favoriteContacts, i);
			headerGrid.setAdapter(headerGridAdapters[i]);

			// Each grid's tap and long-press listeners are bound to that page's own adapter.
			final ContactSuggestClickListener gridClickListener = new ContactSuggestClickListener(this, headerGridAdapters[i]);

			headerGrid.setOnItemClickListener(gridClickListener);

			final ContactCopyNumberListener gridLongClickListener = new ContactCopyNumberListener(this, headerGridAdapters[i]);
			headerGrid.setOnItemLongClickListener(gridLongClickListener);

			pageViews.add(headerPage);
		}

		headerSlidesAdapter = new ContactsListHeaderSlidesAdapter(pageViews);
		headerSlidesAdapter.setCount(1); // Initially 1 page of icons
		headerPager.setAdapter(headerSlidesAdapter);

		final ContactsListHeaderOnPageChangedListener pageChangedListener = new ContactsListHeaderOnPageChangedListener(this);
		headerPager.setOnPageChangeListener(pageChangedListener);

		searchBar = (ContactsListSearchView) v.findViewById(R.id.contact_search_bar);
		searchInput = (EditText) searchBar.findViewById(R.id.search_input_et);
		searchInput.setHint(R.string.search_input_et_hint);
		searchInput.setOnClickListener(this);

		T9Keyboard keyboard = (T9Keyboard) v.findViewById(R.id.t9_keyboard);
		// The search bar builds the T9 controller around the keyboard and reports query and focus
		// changes back through this fragment's SearchListener methods.
		keyboardHelper = searchBar.setup(keyboard, getActivity(), this);
		keyboard.setMode(3);
		
		// The window resizes for the soft keyboard and starts with it hidden.
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		getActivity().getWindow().setSoftInputMode(mode);

		quickSearchBar = (ImageView) v.findViewById(R.id.quick_search_bar);
		quickSearchBar.setImageResource(R.drawable.contacts_list_quick_search_bar);
		ImageView quickSearchThumb = (ImageView) v.findViewById(R.id.quick_search_thumb);
		quickSearchThumb.setImageResource(R.drawable.quick_search_thumb2); 
		// The overlay gets the list, letterIndex and the bar image; the positions it jumps to are
		// whatever computeLetterIndex last wrote into letterIndex.
		quickSearchHelper = new ProgressOverlay(getActivity(), contactListView, letterIndex, quickSearchBar);
		quickSearchHelper.showAtIcon(R.drawable.contacts_list_at);

		v.findViewById(R.id.btn_add).setOnClickListener(this);

		// The dots live in the list header, so they are found through contactListView.
		pageDots = new ImageView[5];
		pageDots[0] = (ImageView) contactListView.findViewById(R.id.dot1);
		pageDots[1] = (ImageView) contactListView.findViewById(R.id.dot2);
		pageDots[2] = (ImageView) contactListView.findViewById(R.id.dot3);
		pageDots[3] = (ImageView) contactListView.findViewById(R.id.dot4);
		pageDots[4] = (ImageView) contactListView.findViewById(R.id.dot5);

		indicators = contactListView.findViewById(R.id.indicators);

		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called, and the
		// menu could not be handed to keyboardHelper.
		setHasOptionsMenu(true);

		actionSheetCallback = new ActionSheetCallback(this);
		contactsHeaderListener = new ContactsHeaderPageListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		networkAccount = ((AppContext) getActivity().getApplicationContext())
				.getNetworkApi();
		if (networkAccount != null && networkAccount.isReady()) {
			onlineButton.setVisibility(View.VISIBLE);

		} else if (networkAccount != null && !networkAccount.isReady()) {
			onlineButton.setVisibility(View.GONE);

		}

		// YouNi通讯录（有优你）
		getLoaderManager().initLoader(CATEGORY_VIEW_YOUNI, null, this);
		// YouNi通讯录（无优你）
		getLoaderManager().initLoader(CATEGORY_VIEW_ALL, null, this);
		// 所有联系人
		getLoaderManager().initLoader(3, null, this);
		// 常用联系人
		getLoaderManager().initLoader(4, null, this);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getLoaderManager().destroyLoader(CATEGORY_VIEW_YOUNI);
		getLoaderManager().destroyLoader(CATEGORY_VIEW_ALL);
		getLoaderManager().destroyLoader(3);
		getLoaderManager().destroyLoader(4);

		if (quickSearchHelper != null) {
			quickSearchHelper.releasePlayer();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch scroll or fling hides the T9 keyboard; the idle state is ignored.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			keyboardHelper.hideT9Keyboard();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_input_et) {
			// hide bottom bar, to avoid evaluate 8 tabs.
			if (rootTab != null && rootTab.getVisibility() == View.VISIBLE) {
				// The tab bar is hidden on a later pass through the view's message queue rather
				// than at once.
				rootTab.post(new Runnable() {
					@Override
					public void run() {
						rootTab.setVisibility(View.GONE);
					}
				});
			}
			searchBar.startSearch();
		} else if (v.getId() == R.id.btn_add) {
			keyboardHelper.hideSoftKeyboard();

			// Four menu entries in fixed order: add contact, find friend, add group, invite
			// friend.
			String[] items=new String[4];			
			items[0] = getResources().getString(R.string.contacts_list_menu_add_contact);
			items[1] = getResources().getString(R.string.contacts_list_menu_find_friend);
			items[2] = getResources().getString(R.string.contacts_list_menu_add_group);
			items[3] = getResources().getString(R.string.contacts_list_menu_invite_friend);
			// The sheet is kept in actionSheet so consumeBack can tell whether it is still
			// attached.
			actionSheet = ActionSheet.newInstance(items, actionSheetCallback, null);
			actionSheet.show(getFragmentManager());
		}
	}

	@Override
	public final void onTabHidden() {
	}

	public final void openChat(ConversationInfo mChatItem) {
		// The conversation is passed as the "item" extra of the chat screen's intent.
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("item", mChatItem);
		getActivity().startActivity(intent);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Loader currentLoader = loader;
		Cursor cursor = (Cursor) data;
		
		// YouNi通讯录（有优你）
		if (currentLoader.getId() == CATEGORY_VIEW_YOUNI) {
			// Loader 1's row count becomes both the count in the first category title and the
			// offset for letter positions, since these rows sit above loader 2's rows.
			contactsAdapter.swapCursor(cursor);
			
			int youniContactsCount = cursor.getCount();
			setCategoryTitle(youniCategoryText, youniContactsCount, youniCategoryTitle);
			
			// Letter positions are computed from loader 2's cursor; if loader 2 has not delivered
			// yet, its own branch computes them when it arrives.
			if (youniContactsAdapter.getCursor() != null) {
				computeLetterIndex(youniContactsAdapter.getCursor(), youniContactsCount);
			}

			// YouNi通讯录（无优你）
		} else if (currentLoader.getId() == CATEGORY_VIEW_ALL) {
			youniContactsAdapter.swapCursor(cursor);
			// The count adds loader 3's rows only if they have already arrived, and loader 3 does
			// the same in reverse, so the title is right whichever loader finishes last. Example:
			// 40 letter names and 6 others give the title plus "(46)".
			int contactCount = cursor.getCount();
			if (nonYouniContactsAdapter.getCursor() != null) {
				contactCount += nonYouniContactsAdapter.getCursor().getCount();
			}
			setCategoryTitle(allCategoryText, contactCount, allCategoryTitle);
			
			int youniContactsCount = 0;
			if (contactsAdapter.getCursor() != null) {
				youniContactsCount = contactsAdapter.getCursor().getCount();
			}
			// Section 4 stays enabled only while the two split lists together have at least one
			// row.
			if (contactCount == 0) {
				mergeAdapter.disableSection(4);
			} else {
				mergeAdapter.enableSection(4);
			}
			computeLetterIndex(cursor, youniContactsCount);

			// 所有联系人
		} else if (currentLoader.getId() == 3) {
			nonYouniContactsAdapter.swapCursor(cursor);
			int contactCount = cursor.getCount();
			if (youniContactsAdapter.getCursor() != null) {
				contactCount += youniContactsAdapter.getCursor().getCount();
			}
			setCategoryTitle(allCategoryText, contactCount, allCategoryTitle);

			// 常用联系人
		} else if (currentLoader.getId() == 4) {
			// favoriteContacts is refilled in place from the cursor, so all five grid adapters see
			// the new items.
			ContactsGridAdapter.fillItems(cursor, favoriteContacts);
			
			int favoriteContactsCount = cursor.getCount();
			setCategoryTitle(favCategoryText, favoriteContactsCount, favCategoryTitle);

			// Rows: the favorites plus one extra cell, in groups of four, rounded up; pages hold
			// three rows, rounded up and capped at the five prebuilt pages. Example: 20 favorites
			// give 21 cells, which is 5 full groups plus 1 cell, so 6 rows and 2 pages; 10
			// favorites give 3 rows and 1 page. With no favorites there is still 1 row, so
			// pageCount is never below 1.
			int itemCount = (favoriteContacts.size() + 1) / 4 + ((favoriteContacts.size() + 1) % 4 > 0 ? 1 : 0);
			int pageCount = itemCount / 3 + (itemCount % 3 > 0 ? 1 : 0);
			if (pageCount > 5) {
				pageCount = 5;
			}

			int height = 0;
			int pxHeight = 0;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (headerPager.getLayoutParams());
			// A single page is sized to its rows with no dot strip (3 rows give 3 × headerHeight).
			// With several pages the height is fixed at three rows, and indicatorHeight is added
			// only to the open height, not to lp.height.
			if (pageCount <= 1) {
				pxHeight = (int) (headerHeight * itemCount);
				lp.height  = pxHeight;
				height += pxHeight;
				indicators.setVisibility(View.GONE);
			} else {
				pxHeight = (int) (headerHeight * 3f);
				indicators.setVisibility(View.VISIBLE);
				lp.height = pxHeight;
				height += pxHeight;
				height += indicatorHeight;
			}

			// Shows the first pageCount dots and hides the rest; case 1 hides the whole strip a
			// second time.
			switch (pageCount) {
			case 1:
				indicators.setVisibility(View.GONE);
				break;
			case 2:
				pageDots[0].setVisibility(View.VISIBLE);
				pageDots[1].setVisibility(View.VISIBLE);
				pageDots[2].setVisibility(View.GONE);
				pageDots[3].setVisibility(View.GONE);
				pageDots[4].setVisibility(View.GONE);
				break;
			case 3:
				pageDots[0].setVisibility(View.VISIBLE);
				pageDots[1].setVisibility(View.VISIBLE);
				pageDots[2].setVisibility(View.VISIBLE);
				pageDots[3].setVisibility(View.GONE);
				pageDots[4].setVisibility(View.GONE);
				break;
			case 4:
				pageDots[0].setVisibility(View.VISIBLE);
				pageDots[1].setVisibility(View.VISIBLE);
				pageDots[2].setVisibility(View.VISIBLE);
				pageDots[3].setVisibility(View.VISIBLE);
				pageDots[4].setVisibility(View.GONE);
				break;
			case 5:
				pageDots[0].setVisibility(View.VISIBLE);
				pageDots[1].setVisibility(View.VISIBLE);
				pageDots[2].setVisibility(View.VISIBLE);
				pageDots[3].setVisibility(View.VISIBLE);
				pageDots[4].setVisibility(View.VISIBLE);
				break;
			}

			// These 8 pixels go only into the pager's layout height, not into height, which is the
			// value handed to the pull-to-open list.
			lp.height += 8;
			headerPager.setLayoutParams(lp);

			// Pull-to-open gets a height only when pulling is enabled (onSearchFocused turns it
			// off) and there are at least four favorites; otherwise the open height is 0.
			if (contactListView.isPullEnabled() && favoriteContacts.size() >= 4) {
				contactListView.setOpenHeight(height);
			} else {
				contactListView.setOpenHeight(0);
			}

			// Only the adapters of the visible pages are refreshed.
			for (int i = 0; i < pageCount; i++) {
				if (headerGridAdapters[i] != null) {
					headerGridAdapters[i].notifyDataSetChanged();
				}
			}

			// Clearing and then re-setting the adapter makes the pager rebuild its pages for the
			// new count; this is skipped when the count is unchanged.
			if (this.pageCount != pageCount) {
				headerSlidesAdapter.setCount(pageCount);
				headerPager.setAdapter(null);
				headerPager.setAdapter(headerSlidesAdapter);
				this.pageCount = pageCount;
			}

			// Updates the dots for the page the pager currently shows.
			ContactsHelper.updateIndicators(this, headerPager.getCurrentItem());
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId() == CATEGORY_VIEW_ALL) {
			youniContactsAdapter.swapCursor(null);
		} else if (loader.getId() == 3) {
			nonYouniContactsAdapter.swapCursor(null);
		}
	}

	/**
	 * do the query for contacts
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		// YouNi通讯录（有优你）
		if (id == CATEGORY_VIEW_YOUNI) {
			StringBuilder where;

			// 获取不显示的号码
			String runneruserIds = ContactManager.getRunoffUsersSql();
			// The SQL list fragment from ContactManager is spliced into NOT IN as text; when it is
			// null or empty the phone number filter is left out.
			if (runneruserIds != null && runneruserIds.length() > 0) {
				where = new StringBuilder("(contact_type=1 AND contact_id >= -1 ) and phone_number not in (").append(runneruserIds).append(")");
			} else {
				where = new StringBuilder("contact_type=1 AND contact_id >= -1 ");
			}
			// 选择条件被括号包住，借此追加GROUP BY
			where.append(") GROUP BY (sid");

			// Loader 1 returns only contact_type 1 rows with contact_id of at least -1, grouped by
			// sid.
			cl = new CursorLoader(getActivity(), YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.columns, where.toString(), null, "header_letter asc, pinyin_name ASC");

			// YouNi通讯录 （无优你）
		} else if (id == CATEGORY_VIEW_ALL) {
			// 搜索条件
			StringBuilder where = new StringBuilder("contact_id >= -1 ");

			where.append(" AND (pinyin_name>='a' AND pinyin_name<'{')");
			// The pinyin_name range from 'a' up to but excluding '{', the character after 'z',
			// selects names starting with a lowercase letter; loader 3 uses the opposite
			// comparisons.
			cl = new CursorLoader(getActivity(), YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.columns, where.toString(), null,
					"header_letter asc, pinyin_name ASC");

		} else if (id == 3) {
			// 搜索条件
			StringBuilder where = new StringBuilder("contact_id >= -1 ");

			where.append(" AND (pinyin_name<'a' OR pinyin_name>='{')");
			cl = new CursorLoader(getActivity(), YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.columns, where
					.toString(), null, "header_letter asc, pinyin_name ASC");

		} else if (id == 4) {
			// Frequently contacted rows only: times_contacted above 0 and a contact_id above 0.
			cl = new CursorLoader(getActivity(), YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.columns,
					"times_contacted > 0 AND contact_id > 0 ", null, "header_letter asc, pinyin_name ASC");

		}
		return cl;
	}

	/**
	 * Appends the count in parentheses when it is positive, so "Title" with 12 becomes
	 * "Title(12)"; a count of 0 shows the bare title.
	 */
	private static void setCategoryTitle(TextView categoryText, int count,
			String categoryTitle) {
		if (count > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(categoryTitle).append('(').append(count).append(')');
			categoryText.setText(sb.toString());
		} else {
			categoryText.setText(categoryTitle);
		}
	}

	@Override
	public final void onQueryChanged(String query) {
		allContactsAdapter.applyFilter(query);
	}

	@Override
	public final void onSearchNormal() {
		if (rootTab != null && rootTab.getVisibility() == View.VISIBLE) {
			rootTab.post(new Runnable() {
				@Override
				public void run() {
					rootTab.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public final void onSearchFocused() {
		quickSearchBar.setVisibility(View.GONE);
		favCategoryText.setVisibility(View.GONE);
		contactListView.hideHeader();
		contactListView.setPullEnabled(false);
		// Scrolls to the top after 100 ms instead of at once, after the header has been hidden.
		contactListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				contactListView.setSelection(0);
			}
		}, 100);

		mergeAdapter.enableSection(0); // 常用联系人
		mergeAdapter.enableSection(1); // YouNi通讯录（有优你）
		mergeAdapter.enableSection(3); // YouNi通讯录（无优你）
		// The isAdapterShown check means repeated focus or cancel calls do not swap the adapters
		// twice. Searching shows only allContactsAdapter, which the query filters, and normal
		// browsing shows the three split adapters.
		if (mergeAdapter.isAdapterShown(allContactsAdapter)) {
			mergeAdapter.showAdapter(contactsAdapter);
			mergeAdapter.showAdapter(nonYouniContactsAdapter);
			mergeAdapter.showAdapter(youniContactsAdapter);
			mergeAdapter.hideAdapter(allContactsAdapter);
		}
	}

	@Override
	public final void onSearchCancelled() {
		quickSearchBar.setVisibility(View.VISIBLE);
		favCategoryText.setVisibility(View.VISIBLE);
		contactListView.showHeader();
		contactListView.setPullEnabled(true);
		mergeAdapter.disableSection(0); // 常用联系人
		mergeAdapter.disableSection(1); // YouNi通讯录（有优你）
		mergeAdapter.disableSection(3); // YouNi通讯录（无优你）
		if (!mergeAdapter.isAdapterShown(allContactsAdapter)) {
			mergeAdapter.hideAdapter(contactsAdapter);
			mergeAdapter.hideAdapter(nonYouniContactsAdapter);
			mergeAdapter.hideAdapter(youniContactsAdapter);
			mergeAdapter.showAdapter(allContactsAdapter);
		}
	}

	@Override
	public final void onSearchEnded() {
		if (rootTab != null) {
			rootTab.post(new Runnable() {
				@Override
				public void run() {
					rootTab.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * 重新布局顶部栏，并刷新在线状态的显示。
	 */
	@Override
	public final void onTabShown() {
		// Forces the top bar to lay out again before the online state is refreshed.
		topBar.requestLayout();

		if (networkAccount != null && networkAccount.isReady()) {
			onlineButton.setVisibility(View.VISIBLE);
		}

		else if (networkAccount != null && !networkAccount.isReady()) {
			onlineButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (data != null) {
				final String[] recipients_numbers_array = data
						.getStringArrayExtra("recipients_numbers");
				// The chosen numbers are sent to YouniService 200 ms later through a handler on
				// the calling thread, and the same runnable sets the initialized preference.
				if (recipients_numbers_array != null) {
					// 更新常用联系人
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getActivity(), YouniService.class);
							intent.setAction("action_update_favorite_contacts");
							intent.putExtra("phone_array", recipients_numbers_array);
							getActivity().startService(intent);
							AppContext.putPreference("pref_recent_contacts_initialized", "1");
						}
					}, 200);
				}
			}
			break;
		}
	}

	/**
	 * Compute letter indices according to a contact cursor which has been sorted by sort key, 
	 * and an offset, then store the indices in letterIndex[]. 
	 * 
	 * Names whose first character is not a letter from 'a' to 'z' are skipped.
	 * Letters without a contact get the index of the next letter found.
	 * 
	 * @param cursor the sorted contact cursor
	 * @param offset the offset for later letters
	 */
	private void computeLetterIndex(Cursor cursor, int offset) {
		if (cursor == null || cursor.getCount() <= 0) {
			return;
		}
		
		// Rewinds the cursor so the loop starts at its first row, even if it was read before.
		cursor.moveToPosition(-1);
		boolean[] lettersVisited = new boolean[28];
		// Turns cursor positions into list positions by adding the list's header view count and 5
		// to the given offset.
		offset = contactListView.getHeaderViewsCount() + 5 + offset;
		// 0: 开头，1-26: a-z，27: 末尾
		letterIndex[0] = 0;
		lettersVisited[0] = true;
		// The end slot points one past the last contact row.
		letterIndex[27] = cursor.getCount() + offset;
		
		while (cursor.moveToNext()) {
			// Column 8 of the projection is read as the abbreviated name.
			String abbrName = cursor.getString(8);
			if (TextUtils.isEmpty(abbrName.trim())) {
				continue;
			}
			char ch = abbrName.toLowerCase().charAt(0);
			if (ch < 'a') {
				continue;
			} else if (ch > 'z') {
				continue;
			}
			// Maps 'a' to 'z' onto slots 1 to 26.
			ch -= 'a';
			ch += 1;
			if (!lettersVisited[ch]) {
				int index = cursor.getPosition();
				index += offset;
				letterIndex[ch] = index;
				lettersVisited[ch] = true;
				int i = 1;
				// Walks back over the letters that have no contact yet and gives them this first
				// position, stopping at the first slot already visited; slot 0 is always visited,
				// so the walk ends there at the latest.
				while ((ch - i >= 0) && (!lettersVisited[ch - i])) {
					letterIndex[ch - i] = index;
					i++;
				}
			}
		}
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		keyboardHelper.onFocusChanged(visible);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		keyboardHelper.onCreateMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return keyboardHelper.onMenuItemSelected(item);
	}

	@Override
	public final boolean consumeBack() {
		boolean consumed = true;
		
		if (actionSheet == null || !actionSheet.isAdded()) {
			if (!keyboardHelper.isSoftKeyboardMode()) {
				keyboardHelper.hideT9Keyboard();
				
			} else if (searchBar.isCancelShown()) {
				searchBar.clearInput();

			} else if (searchBar.isSearching()) {
				searchBar.stopSearch();

			} else {
				consumed = false;
			}
		}

		return consumed;
	}
	
	/**
	 * 编辑常用联系人
	 */
	public final void editFavorites() {

		// Sends the accounts of the current favorites to the selection screen, with a limit of 59;
		// the result returns to onActivityResult under request code 1.
		int contactsCount = 0;
		if (favoriteContacts != null) {
			contactsCount = favoriteContacts.size();
		}
		String[] favnumarray = new String[contactsCount];

		for (int i = 0; i < favoriteContacts.size(); i++) {
			favnumarray[i] = favoriteContacts.get(i).account;
		}

		Intent contactsIntent = new Intent(getActivity(), ContactSelectActivity.class);
		contactsIntent.putExtra("title",getString(R.string.fav_title_modify_fav_contact));
		contactsIntent.putExtra("is_fav", true);
		contactsIntent.putExtra("is_fitler", false);
		contactsIntent.putExtra("max_count", 59);
		contactsIntent.putExtra("recipients_numbers",favnumarray);
		startActivityForResult(contactsIntent,1);
	}

	/**
	 * 打开找朋友的插件
	 */
	public final void openFindFriendPlugin() {
		// The toast is shown even when no plugin row is found.
		Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.install_find_friend), Toast.LENGTH_LONG);
		toast.show();

		// With no plugin row, the method stops after the toast.
		PluginInfo pluginInfo = loadFindFriendPlugin();
		if (pluginInfo == null)
			return;

		Intent intent = new Intent(getActivity(), PluginDetailActivity.class);
		intent.putExtra("apk_plugin", pluginInfo);
		intent.putExtra("btn_back_name", getString(R.string.tab_back));
		startActivity(intent);
	}

	/**
	 * Looks up the promotion table by package name; returns the first matching row as a
	 * PluginInfo, or null when the cursor is null or empty. The cursor is closed in finally, even
	 * if reading it fails.
	 */
	private PluginInfo loadFindFriendPlugin() {
		PluginInfo pluginInfo = null;
		Cursor cur = getActivity().getContentResolver().query(
				AppPromotionContracts.AppPromotionTable.uri,
				PluginInfo.PROJECTION,
				"p_n=?",
				new String[] { "com.quararex.youni.plugin.fr" },
				null);
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					pluginInfo = new PluginInfo();
					pluginInfo.readFromCursor(cur);
				}
			} finally {
				cur.close();
			}
		}
		return pluginInfo;
	}

	/**
	 * A results listener whose callback does nothing, so allContactsAdapter has a listener set but
	 * result changes trigger no action.
	 */
	static final class IgnoredResultsListener implements SearchResultAdapter.ResultsListener {
		final ContactsListFragment fragment;

		IgnoredResultsListener(ContactsListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onResultsChanged() {
			// nothing to do when the search results change
		}
	}
}
