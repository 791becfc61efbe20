/*
 * Base fragment for a scrolling feed list. Subclasses supply getFeeds for the first local load and
 * fetchFeeds for pull-down refresh and load-more, and this class keeps the results in the shared
 * feeds list that TimelineAdapter reads directly. Setup runs in two steps: onCreateView finds the
 * list and the empty text, then onActivityCreated builds the adapter, wires the refresh callbacks
 * and starts LoadFeedsTask. An optional divider row follows the feed whose id equals
 * highlightedFeedId, so list positions differ from feed indexes by the header count and by one
 * past the divider. Local broadcast receivers registered in onCreate and removed in onDestroy edit
 * the shared feeds in place and redraw the adapter.
 */
package com.quararex.youni.wine.modules.timeline;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.timeline.listeners.TimelineImageClickListener;
import com.quararex.youni.wine.modules.timeline.utils.ShareRecordSaver;
import com.quararex.youni.wine.modules.timeline.view.ClickListenerBinder;
import com.quararex.youni.wine.modules.timeline.view.ImageZoomAnimator;
import com.quararex.youni.wine.modules.timeline.view.TimelineViewHolder;
import com.quararex.youni.wine.modules.timeline.view.WineTimelineBinder;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;
import com.quararex.youni.wine.modules.timeline.widget.AppendTextViewGroup;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;
import com.quararex.youni.wine.storage.ResourceDao;
import com.quararex.youni.wine.storage.SdidNameCache;
import com.quararex.youni.wine.widget.AnimationLayout;
import com.quararex.youni.wine.widget.URLTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public abstract class WineTimelineBaseFragment extends WineBaseFragment
                implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
                AdapterView.OnItemLongClickListener, AnimationLayout.PageSource {
   
    /**
     * Supplies the views that ImageZoomAnimator needs. It is set through setListener or, failing
     * that, taken from the hosting activity in onActivityCreated.
     */
    public interface TimelineHost {
        AnimatedImageView getImageView();

        View getBackgroundView();

        View getOverlayView();
    }
    
    /**
     * Built in onActivityCreated from the host; canGoBack asks it to close an open image gallery.
     */
    private ImageZoomAnimator dialogs;
    TimelineHost listener;
    private TimelineImageClickListener presenter;
	protected ProgressRefreshListView listView;
    protected TextView emptyText;
    /**
     * Adapter position of the divider row, or -1 for none; updateDividerPosition recomputes it on
     * every adapter notify.
     */
    protected int dividerPosition = -1;
    /**
     * Id of the feed after which the divider row is shown; while it is null, updateDividerPosition
     * leaves dividerPosition as it was.
     */
    protected String highlightedFeedId = null;
    /**
     * Created in onActivityCreated and mutated in place by the refresh callbacks, LoadFeedsTask
     * and the broadcast receivers; the adapter reads it directly.
     */
    public ArrayList<WineResource> feeds;
    public TimelineAdapter adapter;
    /**
     * Static, so every instance shares the last value read in onActivityCreated.
     */
    public static int dividerColor;
    public ActionSheet actionSheet;
    protected Handler handler = new Handler();
    /**
     * Load-more callback: onRefresh fetches feeds older than the current tail, and
     * onRefreshComplete appends them.
     */
    private RefreshableListView.RefreshCallback loadMoreListener = new RefreshableListView.RefreshCallback() {
        @Override
        public void onRefresh() {
            // The loading flag set below is cleared only in onRefreshComplete, so a second
            // onRefresh before completion fetches nothing.
            if (!loading) {
                long timestamp = 0L;
                // Walks back from the last feed, skipping background-uploading ones, and stops at
                // the first feed that is not uploading. With updateTimes [10, 8, 5] and only the
                // last feed uploading, timestamp ends as 8. If every feed is uploading it ends as
                // the first feed's time, and with no feeds it stays 0.
                int i = feeds.size() - 1;
                while (i >= 0) {
                    WineResource resource = feeds.get(i);
                    if (!resource.isBackgroundUploading) {
                        timestamp = resource.updateTime;
                        break;
                    }
                    timestamp = resource.updateTime;
                    i--;
                }
                
                // isPullDown false asks the subclass for an older page; results is sorted here so
                // onRefreshComplete can append it as it is.
                results = fetchFeeds(timestamp,false);
                if (results != null) {
                    Collections.sort(results);
                }
                loading = true;
            }
        }
        
        @Override
        public void onRefreshPrepare() {
        }

        @Override
        public void onRefreshComplete() {
            // A null result leaves feeds untouched; either way loading is reset so the next
            // load-more can run.
            if (results != null) {
                feeds.addAll(results);
                adapter.notifyDataSetChanged();
            }
            loading = false;
        }
        
        private boolean loading;
        List<WineResource> results;
    };

    /**
     * Pull-down refresh: clears the needs_update preference, fetches from timestamp 0, and
     * replaces the whole list on completion.
     */
    private RefreshableListView.RefreshListener refreshListener = new RefreshableListView.RefreshListener() {
        @Override
        public void onRefreshPrepare() {
            
        }
        
        @Override
        public void onRefresh() {
            // Both steps check attachedContext, so a refresh that finishes after the fragment
            // detaches changes nothing.
            if (attachedContext != null) {
            	attachedContext.getSharedPreferences("wine_settings", Context.MODE_PRIVATE).edit().putBoolean("needs_update", false).commit();
                results = fetchFeeds(0L,true);
                if (results != null) {
                    Collections.sort(results);
                }
            }
        }
        
        @Override
        public void onRefreshComplete() {
            if (attachedContext != null) {
                // When the fetch returns null, the existing feeds stay on screen, but the empty
                // view and onFeedsRefreshed still run.
                if (results != null) {
                    feeds.clear();
                    feeds.addAll(results);
                }
                updateEmptyView();
                onFeedsRefreshed();
            }
        }
        
        List<WineResource> results;
    };


    
    Rect tempRect = new Rect();

	private int scrollState;
    
    /**
     * One instance is shared by every row through WineTimelineBinder.bindAction.
     */
    private ClickListenerBinder feedActionListener = new ClickListenerBinder(
            this);
	
    
    /**
     * Stored by setSelectedFeed and read in onActivityResult for the share request, so
     * setSelectedFeed must be called before that activity is started.
     */
    private WineResource selectedFeed;
    private int selectedPosition;
    private boolean isLbsTimeline;
    
    /**
     * Set by newFeedReceiver and consumed by onResume.
     */
    private boolean needsRefresh;
    
	/**
	 * Must be called before onActivityCreated for the given host to reach ImageZoomAnimator;
	 * otherwise the activity is used if it implements TimelineHost.
	 */
	public final void setListener(TimelineHost listener) {
        this.listener = listener;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // feeds and adapter exist only from here on, which is why several receivers registered in
        // onCreate check them for null.
        feeds = new ArrayList<WineResource>();
        
        adapter = new TimelineAdapter(attachedContext);

        // The header is added before setAdapter and is not selectable. It shifts list positions,
        // which toFeedIndex undoes with getHeaderViewsCount.
        View headerView = createHeaderView();
        if (null != headerView) {
            listView.addHeaderView(headerView, null, false);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setRefreshListener(refreshListener);
        listView.setRefreshCallback(loadMoreListener);
        listView.setOnScrollListener(this);
        listView.setOnItemLongClickListener(this);
        
        dividerColor = getResources().getColor(R.color.wine_timeline_base_color_light_gray);
        
        if (null == listener && getActivity() instanceof TimelineHost) {
            listener = (TimelineHost) getActivity();
        }
        // listener may still be null here when neither setListener nor the activity provides a
        // host.
        dialogs = new ImageZoomAnimator(getFragmentManager(),listener);
        presenter = new TimelineImageClickListener(dialogs);
        
        // Initial load from getFeeds in the background, with the empty hint enabled.
        new LoadFeedsTask().execute();
        
        // Set after the initial load has started; getView reads it to choose whether content text
        // shows detail.
        isLbsTimeline = this instanceof LbsTimelineFragment;
        
    }
    
    /**
     * Subclasses return a header view to show above the feeds, or null for none.
     */
    protected View createHeaderView() {
        return null;
    }
    
    /**
     * Text for the empty view; while it is null or empty, the empty view is never shown.
     */
    protected String getEmptyText() {
        return null;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wine_fragment_timeline,
                container, false);
        // Runs before onActivityCreated, so listView and emptyText are ready when the adapter is
        // wired there.
        listView = (ProgressRefreshListView) view.findViewById(R.id.list);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setText(getEmptyText());
        return view;
    }
    
    /**
     * Hook called after getFeeds returns or throws inside LoadFeedsTask's doInBackground, before
     * the result is posted.
     */
    protected void onFeedsFetched() {
    }
    
    protected final void updateDividerPosition() {
        String likedFeedId = highlightedFeedId;
        ArrayList<WineResource> feeds = this.feeds;
        if (likedFeedId != null && feeds != null) {
            dividerPosition = -1;
            // When highlightedFeedId matches feeds[3], dividerPosition becomes 4, placing the
            // divider at adapter position 4, right after that feed.
            for (int i = 0, size = feeds.size(); i < size; ++i) {
                WineResource feed = feeds.get(i);
                if (likedFeedId.equals(feed.resourceId)) {
                    dividerPosition = i + 1;
                    break;
                }
            }
            // A match at index 0 gives 1, and no match leaves -1; both are reset to -1, so the
            // divider never follows only the first feed.
            if (dividerPosition < 2) {
                dividerPosition = -1;
            }
        }
    }

    /**
     * Loads the initial list; LoadFeedsTask calls it off the main thread, and any exception it
     * throws is treated as no feeds.
     */
    protected abstract List<WineResource> getFeeds();
    
    /**
     * Returns feeds for a refresh: timestamp 0 with isPullDown true for pull-down, or the tail's
     * updateTime with false for load-more. A null return keeps the current list.
     */
    protected abstract List<WineResource> fetchFeeds(long timestamp, boolean isPullDown);

    /**
     * Runs getFeeds in the background and appends the result to feeds on completion.
     */
    final class LoadFeedsTask extends BackgroundTask {

        public LoadFeedsTask() {
            super();
        }

        public LoadFeedsTask(boolean showEmptyHint) {
            this.showEmptyHint = showEmptyHint;
        }

        boolean hasLoaded = false;
        /**
         * Defaults to true for the no-argument constructor; the boolean constructor lets callers
         * turn off the empty-result handling.
         */
        boolean showEmptyHint = true;

        @Override
        protected Object doInBackground(Object... params) {
            return loadFeedsInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            List<WineResource> feeds = (List<WineResource>) result;

            // Skips all UI work once the fragment has no context.
            if (attachedContext == null) {
                return;
            }

            // With the hint on, an empty result calls completeRefresh on the list instead of
            // changing feeds. With the hint off, an empty result does nothing.
            if (showEmptyHint && (feeds == null || feeds.size() == 0)) {
            	listView.completeRefresh();
            } else if (feeds != null && feeds.size() > 0) {
                // Appends rather than replaces, so results follow whatever feeds already holds.
                WineTimelineBaseFragment.this.feeds.addAll(feeds);
                adapter.notifyDataSetChanged();
                // The count is checked after the notify, because notifyDataSetChanged also
                // recomputes the divider that getCount includes.
                if(adapter.getCount() == 0 && !TextUtils.isEmpty(getEmptyText())){
                    emptyText.setVisibility(View.VISIBLE);
                }else{
                    emptyText.setVisibility(View.GONE);
                }
            }
        }

        private List<WineResource> loadFeedsInBackground() {

            List<WineResource> freshFeeds = null;

            try {
                freshFeeds = getFeeds();
            } catch (Exception ignored) {
            }

            onFeedsFetched();
            // An empty load is delayed by half a second before it returns.
            if (freshFeeds == null || freshFeeds.size() == 0) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return freshFeeds;
        }
    }

    @Override
    public boolean canGoBack() {
        // The action sheet is tried first, and only if it cancels nothing is the image gallery
        // asked to close. Returning true means the back press was handled here.
        if ((actionSheet != null && actionSheet.cancel())
                || dialogs.closeGallery()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        // Users without a nickname get the profile dialog instead of the detail screen.
        if (!PersonInfoManager.hasNickName()) {
            new WineUserProfileDialog().show(getFragmentManager(), WineUserProfileDialog.class.getName());
        }else{
            // toFeedIndex returns -1 for header and divider rows, so tapping them opens nothing.
            int _position = toFeedIndex(position);

            if(_position >= 0){
                Intent intent = new Intent(attachedContext, FeedDetailActivity.class);
                // Only the tapped feed is passed, so PARAM_INDEX is always 0; PARAM_TIMELINE_TYPE
                // 1 marks a LbsTimelineFragment caller.
                ArrayList<WineResource> feedList = new ArrayList<WineResource>();
                feedList.add(feeds.get(_position));
                intent.putExtra("PARAM_FEEDS", feedList);
                intent.putExtra("PARAM_INDEX", 0);
                if(this instanceof LbsTimelineFragment){
                    intent.putExtra("PARAM_TIMELINE_TYPE", 1);
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.wine_activity_open_enter, R.anim.wine_activity_open_exit);
            }
        }
    }
    
    protected void onFeedsRefreshed() {
    }

    /**
     * Notifies the adapter first, so the divider and the count are current before the empty view's
     * visibility is chosen.
     */
    public final void updateEmptyView() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
            if(adapter.getCount() == 0 && !TextUtils.isEmpty(getEmptyText())){
	            emptyText.setVisibility(View.VISIBLE);
	        }else{
	            emptyText.setVisibility(View.GONE);
	        }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
    
    /**
     * Reloads SdidNameCache from the content resolver in the background, then redraws the rows so
     * they pick up the reloaded cache.
     */
    final class MarkReadTask extends BackgroundTask {
        @Override
        protected Object doInBackground(Object... params) {
            if (attachedContext != null) {
                SdidNameCache.load(attachedContext.getContentResolver(), true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
            if (attachedContext != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
    
    public final class TimelineAdapter extends BaseAdapter implements View.OnLongClickListener{
		public TimelineAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * An empty feeds list reports zero rows even when dividerPosition is set; otherwise the
		 * divider adds one row.
		 */
		@Override
		public int getCount() {
		    //divider is taken as an single item.
			return feeds.size() == 0 ? 0 : feeds.size() + (dividerPosition >= 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
		    // Type 1 is the divider and type 0 a feed row; a getViewTypeCount of 2 lets the list
		    // recycle each kind separately.
		    return position == dividerPosition ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
		    return 2;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			
			int type = getItemViewType(index);
            if (type == 1) {
                if (view == null) {
                    view = inflater.inflate(
                            R.layout.wine_list_item_divider, parent, false);
                }
                return view;
            }
            
			if (view == null) {
				view = inflater.inflate(R.layout.wine_list_item_timeline_silver, parent, false);
			}
            // Maps the adapter position to a feed index by skipping the divider. With
            // dividerPosition 4, position 3 reads feeds[3] and position 5 reads feeds[4]. The list
            // has already excluded header rows from index.
            int feedIndex = index > dividerPosition && dividerPosition > 0 ? index - 1 : index;
            WineResource feed = feeds.get(feedIndex);
            
            // Rebuilt on every bind, so each row reflects the comment and count changes made by
            // the receivers.
            WineResource.rebuildDynamicItems(feed);
            
            WineTimelineBinder.bindItem(view, feed);
            WineTimelineBinder.bindAction(view, feedActionListener);
            WineTimelineBinder.bindAnimation(view, feed);
            // Relies on the row's tag being a TimelineViewHolder once binding is done.
            TimelineViewHolder holder = (TimelineViewHolder) view.getTag();
            holder.imagesView.setOnImageClickListener(presenter);
            holder.animationLayout.setPageSource(WineTimelineBaseFragment.this);
			holder.contentText.setShowDetail(isLbsTimeline);
			
			return view;
		}

		@Override
        public boolean onLongClick(View v) {
		    // Only AppendTextViewGroup views consume the long press; any other view returns false.
		    boolean grabbed = true;
            
		    // The copied text is the full text, with the more-link URL appended when one exists.
		    if (v instanceof AppendTextViewGroup) {
                String content = ((AppendTextViewGroup)v).getFullText().toString();
                CharSequence url = ((AppendTextViewGroup)v).getMoreUrl();
                if (!TextUtils.isEmpty(url)) {
                    content += url;
                }
                CopyDialog dialog = CopyDialog.newInstance(content);
                dialog.show(getFragmentManager(), CopyDialog.class.getName());
            }else{
                grabbed = false;
            }
            return grabbed;
        }
		
		@Override
		public void notifyDataSetChanged() {
		    // call updateDividerPosition() before super.notifyDataSetChanged(),
            // since #getCount() depends on it.
            updateDividerPosition();
		    super.notifyDataSetChanged();
		}
		
		private LayoutInflater inflater;
	}
	
    
    /**
     * Converts a list position to a feed index. Headers are subtracted first, the divider row
     * gives -1, and rows after the divider move back by one. With one header and dividerPosition
     * 4, list position 5 gives -1, and position 6 gives feed index 4.
     */
    private int toFeedIndex(int index) {
        index -= listView.getHeaderViewsCount();
        if (index == dividerPosition) {
            index = -1;
        } else if (index > dividerPosition && dividerPosition > 0) {
            index -= 1;
        }
        return index;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        int _index = toFeedIndex(index);
        
        // Header and divider rows return false, so the long press is not consumed.
        if (_index < 0) {
            return false;
        }
        
        WineResource resource = feeds.get(_index);

        if(!TextUtils.isEmpty(resource.content)){
            String content = resource.content;
            // URLs are extracted from the content before contentUrl is appended, so contentUrl
            // appears only in the copied text.
            ArrayList<String> urls = URLTextView.UrlExtractor.extractUrls(content);
            
            if (! TextUtils.isEmpty(resource.contentUrl)) {
                content = content + resource.contentUrl;
            }
            
            CopyDialog dialog = null;
            if(urls != null && urls.size() > 0){
                dialog = CopyDialog.newInstanceWithUrls(content, urls);
            }else{
                dialog = CopyDialog.newInstance(content);
            }
            dialog.show(getFragmentManager(), CopyDialog.class.getName());
        }
        // Feed rows always consume the long press, even when there is nothing to copy.
        return true;
    }
    
    /**
     * The base receiver is handed the live feeds list, and the adapter is redrawn through
     * onFeedsChanged.
     */
    private BroadcastReceiver likeRetweetReceiver = new FeedLikeAndRetweetBroadcastReceiver() {
        @Override
        protected void onFeedsChanged() {
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<WineResource> getFeeds() {
            return feeds;
        }
    };
    
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final WineComment comment = (WineComment) intent.getSerializableExtra("data_comment");

            if (feeds != null) {
                // Runs on the main thread and changes the shared feed objects in place. Only the
                // first feed whose id matches is updated.
                for (final WineResource feed : feeds) {
                    if (feed.resourceId != null && feed.resourceId.equals(comment.sourceId)) {
                        if ("action_comment_publish".equals(action)) {
                            // A published comment goes to the front of the list; type 2 comments
                            // also raise rewardsCount.
                            feed.comments.add(0, comment);
                            ++feed.commentCount;
                            if (comment.type == 2) {
                                ++feed.rewardsCount;
                            }
                        } else if ("action_delete_comment".equals(action)) {
                            // Deletes the first comment with a matching id and breaks right after
                            // the removal, so the loop does not continue over the changed list.
                            for (WineComment commentE : feed.comments) {
                                if (commentE.commentId.equals(comment.commentId)) {
                                    feed.comments.remove(commentE);
                                    break;
                                }
                            }
                            if (comment.type == 2) {
                                --feed.rewardsCount;
                                feed.rewardsCount = (feed.rewardsCount < 0) ? 0 : feed.rewardsCount;
                            }
                            --feed.commentCount;
                            // Counts are clamped at zero, so a delete with no matching earlier
                            // publish cannot drive them negative.
                            feed.commentCount = (feed.commentCount < 0) ? 0 : feed.commentCount;
                        }
                        // Saves the changed feed in the background. The dynamic items are rebuilt
                        // on completion even if the fragment has detached, but the adapter is
                        // notified only while it is still attached.
                        new BackgroundTask() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                ResourceDao.saveResource(attachedContext, feed);
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                WineResource.rebuildDynamicItems(feed);
                                if (attachedContext == null) {
                                    return;
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }.execute();
                        break;
                    }
                }
            }
        }
    };
    
    private BroadcastReceiver newFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only marks the list as stale; onResume triggers the refresh.
            needsRefresh = true;
        }
    };
    
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Removes the first feed with the given id and ends the loop right after the removal.
            // The adapter is notified whether or not anything matched.
            if (action.equals("action_delete_resource")) {
                String resourceId = intent.getStringExtra("data_feed_id");
                if (null != feeds) {
                     for (WineResource feed : feeds) {
                        if (null != feed.resourceId && feed.resourceId.equals(resourceId)) {
                            feeds.remove(feed);
                            break;
                        }
                     }
                     adapter.notifyDataSetChanged();
                     
                }
            }
        }
    };

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Kept for getScrollState, which implements AnimationLayout.PageSource.
		this.scrollState = scrollState;
	}
	
	@Override
	public final int getScrollState() {
		return scrollState;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each receiver registered here is unregistered in onDestroy, so the two lists must stay
        // in step.
        IntentFilter likeRetweetFilter = new IntentFilter("action_like_up");
        likeRetweetFilter.addAction("action_like_down");
        likeRetweetFilter.addAction("action_retweet_up");
        likeRetweetFilter.addAction("action_retweet_down");
        likeRetweetFilter.addAction("action_modify_forward_reward_total");
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(likeRetweetReceiver, likeRetweetFilter);
        
        IntentFilter commentFilter = new IntentFilter("action_comment_publish");
        commentFilter.addAction("action_delete_comment");
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(commentReceiver, commentFilter);
        
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(newFeedReceiver, new IntentFilter("action_new_feed_post"));
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(deleteReceiver, new IntentFilter("action_delete_resource"));
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new-post broadcast received while away triggers completeRefresh once. The flag is
        // cleared first, so later resumes do not repeat it.
        if (needsRefresh) {
            needsRefresh = false;
            listView.completeRefresh();
        }
        // Runs on every resume, so the rows show the reloaded SdidNameCache.
        new MarkReadTask().execute();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(likeRetweetReceiver);
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(commentReceiver);
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(newFeedReceiver);
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(deleteReceiver);
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset for every result, whatever the request code.
        AppContext.putPreference("temp_youni_call_activity", "0");
        
        switch (requestCode) {
            // Request 20001 returns recipient numbers, and share records are saved for the feed
            // and position stored earlier by setSelectedFeed.
            case 20001:
                if (data != null) {
                    String[] recipientNumbers = data.getStringArrayExtra("recipients_numbers");
                    
                    if (recipientNumbers != null && recipientNumbers.length > 0) {
                        ShareRecordSaver.saveRecords(recipientNumbers, selectedFeed, attachedContext, selectedPosition);
                    }
                }
                break;
        }
    }
    
    /**
     * Starts a LoadFeedsTask with the empty hint off, so an empty reload leaves the list as it is;
     * any results are appended to feeds.
     */
    protected final void reloadFeeds(boolean showEmptyHint) {
        new LoadFeedsTask(false).execute();
    }
    
    public final void setSelectedFeed(WineResource feed, int position) {
        this.selectedFeed = feed;
        this.selectedPosition = position;
    }
    
    public final void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }
    
    public final void scrollToTop() {
        // Scrolls to list position 0, which is the header when createHeaderView supplies one.
        listView.setSelectionFromTop(0, 0);
    }
}
