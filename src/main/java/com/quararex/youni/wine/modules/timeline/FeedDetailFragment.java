/*
 * Shows one wine resource as a list page: a header item, a header with like, forward and "show all
 * comments" rows, and the comments below them, kept in step with the server and with local
 * broadcasts. onCreate registers the comment and forward-reward receivers. onActivityCreated reads
 * the resource from the arguments, builds both headers ahead of the adapter, seeds comments from
 * the resource and starts an async comment load. The ProgressRefreshListView drives two refresh
 * paths: refreshListener reloads detail and comments as a whole, and the fragment's own
 * RefreshCallback pages older comments after the last timestamp. Each change to the resource or
 * the comments ends by rebinding the headers and notifying the adapter, and onDestroy unregisters
 * the receivers.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.v2.model.ContentType;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.providers.TransMySalesContracts;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.wine.activity.WineEditActivity;
import com.quararex.youni.wine.activity.WineResourceLoverListActivity;
import com.quararex.youni.wine.api.CommentListResponse;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceListRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.api.ReturnCodeResponse;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.modules.publish.WineCommentPublisher;
import com.quararex.youni.wine.modules.timeline.actions.ShareTask;
import com.quararex.youni.wine.modules.timeline.actions.UndercarriageTask;
import com.quararex.youni.wine.modules.timeline.listeners.CommentClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.MoreMenuClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.TimelineImageClickListener;
import com.quararex.youni.wine.modules.timeline.player.VideoPlayer;
import com.quararex.youni.wine.modules.timeline.utils.NetworkUtils;
import com.quararex.youni.wine.modules.timeline.utils.ShareRecordSaver;
import com.quararex.youni.wine.modules.timeline.utils.TimelineSpanBuilder;
import com.quararex.youni.wine.modules.timeline.utils.WineMoreDialog;
import com.quararex.youni.wine.modules.timeline.view.ClickListenerBinder;
import com.quararex.youni.wine.modules.timeline.view.ImageZoomAnimator;
import com.quararex.youni.wine.modules.timeline.view.TimelineViewHolder;
import com.quararex.youni.wine.modules.timeline.view.WineTimelineBinder;
import com.quararex.youni.wine.modules.trade.publish.EditRewardActivity;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.wine.widget.AnimationLayout;
import com.quararex.youni.wine.widget.URLTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own click, long-click, item-click and RefreshCallback listener. List
 * positions count the two header views, so item handlers subtract getHeaderViewsCount before
 * indexing comments.
 */
public class FeedDetailFragment extends WineBaseFragment implements View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        RefreshableListView.RefreshCallback {
    /**
     * Rebuilt each time index 0 of the action sheet is picked on someone else's feed;
     * cancelListener and confirmListener read this field, so they act on the most recently created
     * dialog.
     */
    WineAlertDialog alertDialog;
    /**
     * Holds the last sheet built by showMoreMenu; canGoBack reports true while it is still added
     * to the fragment manager.
     */
    public ActionSheet actionSheet;
    private ProgressRefreshListView listView;
    /**
     * Read from the "PARAM_WINE_RESOURCE" argument in onActivityCreated and replaced by a
     * successful full refresh; receivers and click handlers change its counts in place, and every
     * later method dereferences it.
     */
    public WineResource resource;
    /**
     * Backing list for CommentAdapter, created in onActivityCreated; an index in it equals a list
     * position minus the header count.
     */
    private ArrayList<WineComment> comments;
    private CommentAdapter commentAdapter;
    /**
     * First header view; bindHeader casts its tag to TimelineViewHolder after the
     * WineTimelineBinder calls, so it must only be passed to bindHeader.
     */
    private View timelineItemView;
    /**
     * Second header, holding the like row, the forward row and the expand-all-comments row that
     * bindLikeAndForward looks up on every call.
     */
    private View likeForwardView;
    /**
     * 根据这个字段判断是否展示该资源的所有评论
     */
    private boolean showAllComments = true;
    /**
     * Set only when the activity implements TimelineHost; imageZoomAnimator and imageClickListener
     * are built from it, so all three stay null otherwise and bindHeader then installs a null
     * image listener.
     */
    WineTimelineBaseFragment.TimelineHost host;
    private TimelineImageClickListener imageClickListener;
    DialogInterface.OnClickListener cancelListener;
    DialogInterface.OnClickListener confirmListener;
    private ActionSheet.ActionSheetListener actionSheetListener;
    private LinearLayout likeLayout;
    private TextView likeText;
    private ImageView likeImage;
    private LinearLayout forwardLayout;
    private TextView forwardText;
    private ImageView forwardImage;
    /**
     * Copied from FeedDetailActivity when that is the host; it is sent with the detail request,
     * and a value of 1 makes the header text show detail.
     */
    public int timelineType = 0;
    private ImageZoomAnimator imageZoomAnimator;

    private VideoPlayer videoPlayer;

    /**
     * Full-page refresh: onRefresh makes blocking sendSync calls and shows its toast through
     * runOnUiThread, while onRefreshComplete touches views; the three fields below carry the
     * results from the first to the second.
     */
    private RefreshableListView.RefreshListener refreshListener = new RefreshableListView.RefreshListener() {
        List<WineComment> fetchedComments;
        WineResource fetchedResource;
        boolean loaded;

        @Override
        public void onRefreshPrepare() {

        }

        @Override
        public void onRefresh() {
            // Clearing these at the start of each run keeps a failed refresh from reapplying the
            // data of an earlier one.
            loaded = false;
            fetchedResource = null;
            fetchedComments = null;
            final Activity activity = getActivity();
            // With a null activity the network check is skipped and the requests still go out;
            // when offline, loaded stays false, so onRefreshComplete only rebinds the current
            // data.
            if (activity != null && !NetworkUtils.isNetworkAvailable(activity)) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.wine_netWork_not_available, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // 刷新资源
            ResourceListResponse newResourceDetail = (ResourceListResponse) RequestDispatcher.sendSync(
                    ResourceDetailRequest.newResourceDetailWithType(new String[] {
                        resource.resourceId
                    }, timelineType), attachedContext);
            // 正确获得结果
            if (newResourceDetail != null && newResourceDetail.getResultCode() == 0) {
                ArrayList<WineResource> results = newResourceDetail.getResults();
                // An empty result list returns before the comment request, leaving loaded false so
                // nothing on screen is replaced.
                if (results.size() == 0)
                    return;

                fetchedResource = results.get(0);
                WineResource newR = fetchedResource;
                WineResource oldR = resource;
                // The creator, forwarder and rewardOutput fields are copied over from the resource
                // on screen, so the refreshed object keeps the identity the page was opened with.
                newR.createrSdid = oldR.createrSdid;
                newR.setCreaterName(oldR.getCreaterName());
                newR.createrPhotoUrl = oldR.createrPhotoUrl;
                newR.forwarderSdid = oldR.forwarderSdid;
                newR.forwarderName = oldR.forwarderName;
                newR.rewardOutput = oldR.rewardOutput;
                fetchedComments = fetchedResource.comments;
            }

            // 0 when all comments are shown and 1 otherwise, the same mapping loadCommentsByType
            // receives from onActivityCreated.
            int type = showAllComments ? 0 : 1;

            // 加载新的评论列表
            ResourceListRequest commentRequest = ResourceListRequest.create(resource.resourceId,
                    0,
                    0, type);
            // Without an attached context no comment request is sent, so loaded stays false and
            // the page is only rebound.
            if (attachedContext != null) {
                CommentListResponse commentResponse = (CommentListResponse) RequestDispatcher
                        .sendSync(commentRequest, attachedContext.getApplicationContext());

                if (commentResponse != null) {
                    // A parse state of 0 is the success check this class uses for every comment
                    // response.
                    if (commentResponse.getParseState() == 0) {
                        fetchedComments = commentResponse.comments;
                        // loaded is set only when the comment request parses; it is cleared at the
                        // start of each refresh together with the fetched data.
                        loaded = true;
                    }
                }

            }

        }

        @Override
        public void onRefreshComplete() {
            if (loaded) {
                // fetchedResource can still be null here if the detail call failed while the
                // comment call succeeded; the resource on screen is then kept.
                if (fetchedResource != null) {
                    resource = fetchedResource;
                }
                // The list is cleared and refilled, and each comment is stamped with the current
                // resource id, as every other path that adds server comments does.
                comments.clear();
                if (fetchedComments != null) {
                    for (WineComment item : fetchedComments) {
                        item.sourceId = resource.resourceId;
                    }
                    comments.addAll(fetchedComments);
                }
                // Collections.sort relies on WineComment's natural ordering; the paging onRefresh
                // takes the last element's timestamp as its cursor, so the list is re-sorted after
                // each bulk change.
                Collections.sort(comments);
            }

            // 无论如何都重新绑定一下数据
            bindHeader(timelineItemView);
            bindLikeAndForward(likeForwardView);
            commentAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Passed from the fragment's onRefresh to its onRefreshComplete; it is not cleared between
     * runs, so an early return in onRefresh leaves the previous response for onRefreshComplete to
     * merge again.
     */
    CommentListResponse moreCommentsResponse;

    /**
     * Receives the async load started by loadCommentsByType. It replaces the whole comment list
     * rather than merging, and does nothing once the fragment has no view, so no binding happens
     * on a torn-down layout.
     */
    ResultCallback commentsCallback = new ResultCallback() {

        @Override
        public void onResult(BaseRequest req, BaseResponse resp) {
            if (getView() != null) {
                CommentListResponse r = (CommentListResponse) resp;
                if (r != null && r.getParseState() == 0) {
                    comments.clear();
                    comments.addAll(r.comments);
                    for (WineComment item : comments) {
                        item.sourceId = resource.resourceId;
                    }
                    Collections.sort(comments);
                    commentAdapter.notifyDataSetChanged();
                    bindHeader(timelineItemView);
                    bindLikeAndForward(likeForwardView);
                }
            }
        }

        @Override
        public void onCancelled() {

        }
    };

    ResultCallback deleteCallback = new ResultCallback() {

        @Override
        public void onResult(BaseRequest req, BaseResponse resp) {
            ReturnCodeResponse r = (ReturnCodeResponse) resp;
            if (r != null && r.getParseState() == 0) {
                r.getReturnCode();
            }
        }

        @Override
        public void onCancelled() {

        }
    };

    /**
     * Registered in onCreate for "action_modify_forward_reward_total". getFeeds wraps the current
     * resource in a fresh one-element list on each call, so a resource replaced by a refresh is
     * the one handed over; onFeedsChanged rebinds both headers.
     */
    private BroadcastReceiver likeRetweetReceiver = new FeedLikeAndRetweetBroadcastReceiver() {

        @Override
        protected void onFeedsChanged() {
            bindHeader(timelineItemView);
            bindLikeAndForward(likeForwardView);
        }

        @Override
        protected List<WineResource> getFeeds() {
            List<WineResource> feeds = new ArrayList<WineResource>();
            feeds.add(resource);
            return feeds;
        }

    };
    /**
     * Handles "action_comment_publish" and "action_delete_comment", both carrying the comment as
     * the serializable "data_comment" extra, and keeps resource counts and the list in step with
     * comments made elsewhere.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_comment_publish".equals(action)) {
                WineComment comment = (WineComment) intent
                        .getSerializableExtra("data_comment");
                // A comment for another resource returns before any rebind.
                if (!comment.sourceId.equals(resource.resourceId)) {
                    return;
                }
                // Type 2 comments count toward rewardsCount as well as commentCount; the delete
                // branch reverses both.
                if (comment.type == 2) {
                    resource.rewardsCount = resource.rewardsCount + 1;
                }

                resource.commentCount = resource.commentCount + 1;
                // A new comment goes to the top of the list without re-sorting.
                comments.add(0, comment);
            }
            else if ("action_delete_comment".equals(action)) {
                WineComment comment = (WineComment) intent
                        .getSerializableExtra("data_comment");
                // Comments deleted on other resources share this action and are ignored.
                if (!resource.resourceId.equals(comment.sourceId)) {
                    return;
                }
                // Breaking right after remove keeps the for-each iterator from advancing over a
                // modified list, which would throw ConcurrentModificationException.
                for (WineComment item : comments) {
                    if (item.commentId.equals(comment.commentId)) {
                        comments.remove(item);
                        break;
                    }
                }
                // The counts drop even when no comment with a matching id was in the list.
                if (comment.type == 2) {
                    resource.rewardsCount = resource.rewardsCount - 1;
                }

                resource.commentCount = resource.commentCount - 1;
            }
            // Reached after either branch passes its resource check, so the headers and rows show
            // the new counts.
            bindHeader(timelineItemView);
            bindLikeAndForward(likeForwardView);
            commentAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Steps are ordered: comments and resource are set before any binding, and both headers are
     * added before setAdapter, which older ListView versions require. The async comment load is
     * started last, after the seeded comments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        commentAdapter = new CommentAdapter();
        listView = (ProgressRefreshListView) getView().findViewById(R.id.list);
        listView.setRefreshListener(refreshListener);
        listView.setRefreshCallback(this);

        listView.setOnItemLongClickListener(this);
        comments = new ArrayList<WineComment>();
        // The argument must be present; every method after this dereferences resource.
        resource = (WineResource) getArguments().getSerializable("PARAM_WINE_RESOURCE");
        getView().findViewById(R.id.btn_comment).setOnClickListener(this);
        // The tag hands the resource to commentClickListener when the comment button is pressed.
        getView().findViewById(R.id.btn_comment).setTag(resource);
        timelineItemView = LayoutInflater.from(getActivity()).inflate(
                R.layout.wine_list_item_timeline_silver, listView, false);
        likeForwardView = LayoutInflater.from(attachedContext).inflate(
                R.layout.wine_feed_detail_like_and_foward, listView, false);
        // Passing false for isSelectable makes the headers non-selectable; list positions still
        // count them.
        listView.addHeaderView(timelineItemView, null, false);
        listView.addHeaderView(likeForwardView, null, false);

        listView.setAdapter(commentAdapter);
        listView.setOnItemClickListener(this);

        cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        };
        confirmListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text shows a warning and leaves the dialog open; otherwise ShareTask
                // receives this fragment, the resource and the dialog, and runs on that resource.
                if (alertDialog.getEditText().getText().length() == 0)
                    Toast.makeText(getActivity(), R.string.wine_no_content_warning,
                            Toast.LENGTH_SHORT).show();
                else {
                    new ShareTask(FeedDetailFragment.this, resource, alertDialog).execute(new WineResource[] {
                        resource
                    });
                }
            }
        };

        // Indexes follow the order showMoreMenu fills its menu: 0 is the only entry on someone
        // else's feed, or the delete entry on one's own; 1 (modify reward) and 2 (cancel reward)
        // exist only on own feeds with perForwardPrice above 0.
        actionSheetListener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    if (!isOwnFeed()) {
                        alertDialog = new WineAlertDialog.Builder(getActivity()).setEditMode(4)
                                .setNegativeButton(R.string.wine_cancel, cancelListener)
                                .setPositiveButton(R.string.wine_confirm, confirmListener).create();
                        alertDialog.show();
                    }
                    else {
                        WineMoreDialog.showDeleteDialog(resource, FeedDetailFragment.this);
                    }
                }
                if (index == 1) {
                    Intent intent = new Intent(getActivity(), EditRewardActivity.class);
                    intent.putExtra("wineResource", resource);
                    startActivity(intent);
                }
                if (index == 2) {
                    WineMoreDialog.confirmDeleteReward(attachedContext, resource);
                }
            }
        };

        // Image zoom is only wired up when the activity implements TimelineHost.
        if (getActivity() instanceof WineTimelineBaseFragment.TimelineHost) {
            host = (WineTimelineBaseFragment.TimelineHost) getActivity();
            imageZoomAnimator = new ImageZoomAnimator(getFragmentManager(), host);
            imageClickListener = new TimelineImageClickListener(imageZoomAnimator);
        }

        if (getActivity() instanceof FeedDetailActivity) {
            timelineType = ((FeedDetailActivity) getActivity()).timelineType;
        }

        // Example: with the default of 1, rewardsCount 1 gives showAllComments true and request
        // type 0, while rewardsCount 3 gives false, request type 1, a filtered seed list and a
        // visible expand row.
        int comment_min_count = ActivityStack.getUiPreferences(attachedContext).getInt(
                "rewards_comment_min_count", 1);
        showAllComments = resource.rewardsCount <= comment_min_count ? true : false;

        // The resource's embedded comments fill the list at once; loadCommentsByType replaces them
        // when its response parses.
        appendComments(resource.comments);

        loadCommentsByType(showAllComments ? 0 : 1);// 加载评论。

        bindHeader(timelineItemView);
        bindLikeAndForward(likeForwardView);
    }

    /**
     * In filtered mode only type 0 comments and type 2 comments with subType 1 are kept, and all
     * others are dropped. Items are neither stamped with sourceId nor sorted here.
     */
    private void appendComments(ArrayList<WineComment> items) {
        if (items != null) {
            if (showAllComments) {
                comments.addAll(items);
            }
            else {
                for (WineComment item : items) {
                    if (item.type == 0)
                        comments.add(item);
                    else if (item.type == 2 && item.subType == 1)
                        comments.add(item);
                }
            }
        }
    }

    /**
     * Set on each row's touchImage, whose tag is updated in getView to that row's comment.
     */
    private View.OnClickListener moreMenuListener = new MoreMenuClickListener(this);

    // 评论的点击事件
    private View.OnClickListener commentClickListener = new CommentClickListener(this, false);

    /**
     * The network check passes if any entry from getAllNetworkInfo is CONNECTED; "connectivity" is
     * the value of Context.CONNECTIVITY_SERVICE. When offline a toast is shown and nothing is
     * sent.
     */
    public final void deleteFeed(WineResource wineResource) {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance()
                .getSystemService("connectivity");
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }
        }
        if (!connected) {
            Toast.makeText(attachedContext, R.string.network_exception_title, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // When the creator is not the current account, nothing happens and no message is shown.
        if (wineResource.createrSdid.equals(AccountUtils.getNumAccount())) {
            new UndercarriageTask(this) {
                @Override
                protected void onFeedItemChanged(WineResource result) {
                    FeedDetailFragment.this.getActivity().finish();
                    LocalBroadcastManager.getInstance(FeedDetailFragment.this.attachedContext).sendBroadcast(
                            new Intent("action_delete_resource")
                                    .putExtra("data_feed_id", result.resourceId));
                    FeedDetailFragment.this.attachedContext.getContentResolver().delete(
                            WineResourceContracts.WineResourceTable.uri, "resource_id=?",
                            new String[] {
                                result.resourceId
                            });
                    Context context = FeedDetailFragment.this.attachedContext;
                    String resourceId = result.resourceId;
                    // The sales update is skipped for a null context or empty id, and an exception
                    // from it is only printed, since the resource row has already been deleted.
                    if (context != null && !TextUtils.isEmpty(resourceId)) {
                        ContentValues values = new ContentValues();
                        values.put("sale_state", Integer.valueOf(0));
                        try {
                            context.getContentResolver().update(
                                    TransMySalesContracts.TransMySalesTable.uri, values,
                                    "resource_id=?", new String[] {
                                        resourceId
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute(new WineResource[] {
                wineResource
            });
        }
    }

    /**
     * Null arguments return silently. Otherwise listeners get the forwarded id and its
     * perForwardPrice, then the header and forward row are rebound; the like row is left as it is.
     */
    public final void notifyRetweetUp(Context context, WineResource forward) {
        if (context == null || forward == null) {
            return;
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("action_retweet_up").putExtra(
                        "data_feed_id", forward.resourceId).putExtra(
                        "data_forward_reward", forward.perForwardPrice));
        bindHeader(timelineItemView);
        updateForwardRow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wine_fragment_feed, container, false);
    }

    /**
     * Uses the forward views that bindLikeAndForward caches, so it may only run after that method
     * has run once. The row shows only when forwardUsers is non-empty and forwardCount is above 0.
     */
    private void updateForwardRow() {
        WineResource resource = this.resource;

        if (resource.forwardUsers.size() > 0 && resource.forwardCount > 0) {
            forwardLayout.setVisibility(View.VISIBLE);
            forwardLayout.setOnClickListener(this);
            forwardImage.setImageResource(R.drawable.timeline_ic_retweet_normal);
            forwardImage.setBackgroundColor(Color.TRANSPARENT);
            forwardImage.setScaleType(ScaleType.CENTER);
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                    R.color.wine_timeline_base_color_light_gray));
            SpannableStringBuilder summary = new SpannableStringBuilder();
            summary = TimelineSpanBuilder.appendShareSummary(resource, summary, fcs,
                    attachedContext);
            forwardText.setText(summary);
        }
        else {
            forwardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds data, click actions and animation through WineTimelineBinder, then hides
     * animation_layout regardless of that binding, and routes long presses on content_root to
     * onLongClick.
     */
    private void bindHeader(View itemView) {
        WineResource resource = this.resource;
        WineTimelineBinder.bindItem(itemView, resource);
        WineTimelineBinder.bindAction(itemView, clickBinder);
        WineTimelineBinder.bindAnimation(itemView, resource);

        TimelineViewHolder holder = (TimelineViewHolder) itemView.getTag();
        holder.imagesView.setOnImageClickListener(imageClickListener);
        // Header text shows in detail mode only when timelineType is 1.
        holder.contentText.setShowDetail(timelineType == 1);

        AnimationLayout animationLayout = (AnimationLayout) itemView
                .findViewById(R.id.animation_layout);
        animationLayout.setVisibility(View.GONE);

        View contentLayer = itemView.findViewById(R.id.content_root);
        contentLayer.setOnLongClickListener(this);
    }

    /**
     * Field initializers run when the fragment is constructed, so this binder exists before
     * onActivityCreated first calls bindHeader.
     */
    private ClickListenerBinder clickBinder = new ClickListenerBinder(this);

    /**
     * Child views are looked up again on each call and cached in fields for updateForwardRow and
     * onClick. The like row shows only when likers is non-empty, and the expand row only while
     * showAllComments is false.
     */
    private void bindLikeAndForward(View view) {
        likeLayout = (LinearLayout) view.findViewById(R.id.wine_feed_like);
        likeText = (TextView) likeLayout.findViewById(R.id.text_comment);
        likeImage = (ImageView) likeLayout.findViewById(R.id.image_comment);

        WineResource resource = this.resource;

        if (resource.likers.size() > 0) {
            likeLayout.setVisibility(View.VISIBLE);
            likeLayout.setOnClickListener(this);
            likeImage.setImageResource(R.drawable.timeline_ic_fav_normal);
            likeImage.setBackgroundColor(Color.TRANSPARENT);
            likeImage.setScaleType(ScaleType.CENTER);
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                    R.color.wine_timeline_base_color_light_gray));
            SpannableStringBuilder summary = new SpannableStringBuilder();
            summary = TimelineSpanBuilder.appendLikeSummary(resource, summary, fcs, attachedContext);
            likeText.setText(summary);
        }
        else {
            likeLayout.setVisibility(View.GONE);
        }

        forwardLayout = (LinearLayout) view.findViewById(R.id.wine_feed_forward);
        forwardText = (TextView) forwardLayout.findViewById(R.id.text_comment);
        forwardImage = (ImageView) forwardLayout.findViewById(R.id.image_comment);
        updateForwardRow();
        commentAllView = (LinearLayout) view.findViewById(R.id.wine_feed_comment_all);

        if (showAllComments) {
            commentAllView.setVisibility(View.GONE);
        }
        else {
            commentAllView.setVisibility(View.VISIBLE);
        }
        // 展开所有评论
        commentAllView.findViewById(R.id.timeline_feed_comment);
        // A click on the expand row arrives in onClick as wine_feed_comment_all.
        commentAllView.setOnClickListener(this);
    }

    /**
     * Registration here pairs with the unregister calls in onDestroy on the same
     * LocalBroadcastManager; the handlers use the comments list and header views created later in
     * onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_comment_publish");
        filter.addAction("action_delete_comment");
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(commentReceiver,
                filter);
        LocalBroadcastManager.getInstance(attachedContext).registerReceiver(likeRetweetReceiver,
                new IntentFilter("action_modify_forward_reward_total"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(commentReceiver);
        LocalBroadcastManager.getInstance(attachedContext).unregisterReceiver(likeRetweetReceiver);
        if (videoPlayer != null) {
            videoPlayer.reset();
        }
        NotificationHelper.markResourceNotificationsRead(attachedContext, resource.resourceId);
        InboxTipManager.dismissAllTrackedTips();
    }

    /**
     * Row count comes straight from comments. getItem returns null and getItemId 0, so the item
     * handlers index comments themselves rather than asking the adapter.
     */
    final class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder viewHolder;
            // A new row gets its holder and the touchImage listener once; recycled rows reuse the
            // holder from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.wine_layout_comment_white, parent, false);
                viewHolder = new CommentViewHolder();
                viewHolder.avatar = (BasicLazyLoadImageView) convertView
                        .findViewById(R.id.image_comment);
                viewHolder.touchImage = (ImageView) convertView.findViewById(R.id.touch_image);
                viewHolder.content = (TextView) convertView.findViewById(R.id.text_comment);
                viewHolder.time = (TextView) convertView.findViewById(R.id.text_comment_time);
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_username);
                viewHolder.name.getPaint().setFakeBoldText(true);
                viewHolder.touchImage.setOnClickListener(moreMenuListener);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (CommentViewHolder) convertView.getTag();
            }
            WineComment data = comments.get(position);
            // Tags are reset on every bind so the avatar and menu listeners see this row's
            // comment, not the one the recycled row showed before.
            viewHolder.avatar.setTag(data);
            viewHolder.touchImage.setTag(data);
            viewHolder.avatar.setBackgroundColor(0x3f000000);
            viewHolder.avatar.loadUrl(data.userPicUrl);
            // The comment text marks the resource's creator through createrSdid and creator name;
            // any exception is printed, and the row may then keep text from the comment it showed
            // before recycling.
            try {
                final SpannableStringBuilder text = WineCommentPublisher.buildCommentTextClickable(
                        attachedContext.getApplicationContext(), data,
                        resource.createrSdid, resource.getCreaterName());
                viewHolder.name.setText(data.getDisplayName());
                if (WineUser.isVip(data.sdid)) {
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_wine_v);
                    viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,
                            null);
                }
                else {
                    // The badge is cleared explicitly because a recycled row may still carry it
                    // from a VIP comment.
                    viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                viewHolder.content.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.time.setText(TimeFormatter.formatTime(data.timestamp, attachedContext));
            viewHolder.time.setText(TimeFormatter.formatTime(data.timestamp, attachedContext));
            return convertView;
        }
    }

    /**
     * Holds one comment row's views so getView avoids repeated findViewById calls.
     */
    static final class CommentViewHolder {
        BasicLazyLoadImageView avatar;
        ImageView touchImage;
        TextView content;
        TextView name;
        TextView time;
    }

    private View commentAllView;
    /**
     * Set through setSourceType and passed to ShareRecordSaver in onActivityResult.
     */
    private int sourceType;

    /**
     * Rebinds both headers, then broadcasts "action_like_up" or "action_like_down" with the
     * resource id, chosen by isLiked.
     */
    public final void notifyLikeChanged() {
        bindHeader(timelineItemView);
        bindLikeAndForward(likeForwardView);
        if (resource.isLiked) {
            // A forwarderSdid that is not numeric is only logged, so the broadcast below is still
            // sent.
            try {
                Long.parseLong(resource.forwarderSdid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("action_like_up").putExtra("data_feed_id",
                            resource.resourceId));
        }
        else {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("action_like_down").putExtra("data_feed_id",
                            resource.resourceId));
        }
    }

    /**
     * The like and forward rows open the same list activity; box_type true selects likers and
     * false forwarders, and both pass likeCount and forwardCount in that order.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comment:
                commentClickListener.onClick(view);
                break;
            case R.id.wine_feed_like: {
                Intent i = new Intent(attachedContext, WineResourceLoverListActivity.class);
                i.putExtra("resource_id", resource.resourceId);
                i.putExtra("box_type", true);
                int[] counts = {
                        resource.likeCount, resource.forwardCount
                };
                i.putExtra("wine_lover_sharer_counts", counts);
                startActivity(i);
                break;
            }
            case R.id.wine_feed_forward: {
                Intent i = new Intent(attachedContext, WineResourceLoverListActivity.class);
                i.putExtra("resource_id", resource.resourceId);
                i.putExtra("box_type", false);
                int[] counts = {
                        resource.likeCount, resource.forwardCount
                };
                i.putExtra("wine_lover_sharer_counts", counts);
                startActivity(i);
                break;
            }
            case R.id.wine_feed_comment_all:
                // Works only when online: the row is hidden, the flag flips and an unfiltered load
                // starts, whose callback replaces the list.
                if (NetworkUtils.isNetworkAvailable(attachedContext)) {
                    commentAllView.setVisibility(View.GONE);
                    showAllComments = true;
                    loadCommentsByType(0);
                }
                else {
                    Toast.makeText(attachedContext, R.string.wine_netWork_not_available,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:

                break;
        }
    }

    /**
     * Compares the creator's id with the current account number from AccountUtils.
     */
    final boolean isOwnFeed() {
        return resource.createrSdid.equals(AccountUtils.getNumAccount());
    }

    /**
     * Builds the sheet whose indexes actionSheetListener decodes. Example: an own feed with price
     * 0, perForwardPrice 5 and restPrice 0 gets [delete, modify reward]; restPrice 10 adds cancel
     * reward as index 2.
     */
    public final void showMoreMenu() {
        if (!isOwnFeed()) {
            CharSequence[] menuStrings = {
                getResources().getString(R.string.wine_report)
            };
            actionSheet = ActionSheet.newInstance(menuStrings, actionSheetListener, null);
            actionSheet.show(getFragmentManager());
        }
        else {
            CharSequence[] menuStrings;
            final CharSequence modifyRewardText = getResources().getString(
                    R.string.wine_feed_forward_reward_modify);
            final CharSequence cancelRewardText = getResources().getString(
                    R.string.wine_feed_forward_reward_cancel);
            // 出售/删除
            CharSequence deleteText;
            // A priced resource gets the undercarriage label instead of delete.
            if (resource.price == 0 || !resource.createrSdid.equals(AccountUtils.getNumAccount())) {
                deleteText = getResources().getString(R.string.wine_feed_delete);
            }
            else {
                deleteText = getResources().getString(R.string.wine_undercarriage);
            }

            if (resource.perForwardPrice > 0 && resource.restPrice > 0) {
                menuStrings = new CharSequence[3];
                menuStrings[0] = deleteText;
                menuStrings[1] = modifyRewardText;
                menuStrings[2] = cancelRewardText;
            }
            else if (resource.perForwardPrice > 0) {
                menuStrings = new CharSequence[2];
                menuStrings[0] = deleteText;
                menuStrings[1] = modifyRewardText;
            }
            else {
                menuStrings = new CharSequence[] {
                    deleteText
                };
            }

            actionSheet = ActionSheet.newInstance(menuStrings, actionSheetListener, null);
            actionSheet.show(getFragmentManager());
        }
    }

    /**
     * When NameLookup.isValidSdid accepts the creator id, replying is refused with a toast;
     * otherwise WineEditActivity opens with action 1 to reply to the tapped comment.
     * onActivityResult acts only on request code 20001.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (NameLookup.isValidSdid(resource.createrSdid)) {
            Toast.makeText(attachedContext, R.string.resource_conot_comment, Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            // Subtracting the header count maps the list position to the comment index.
            WineComment comment = comments.get(position - listView.getHeaderViewsCount());
            Intent i = new Intent(attachedContext, WineEditActivity.class);
            i.putExtra("action", 1);
            i.putExtra("feedId", resource.resourceId);
            // 目标用户
            i.putExtra("toNode", comment.sdid);
            i.putExtra("toNodeName", comment.getDisplayName());
            i.putExtra("postNode", resource.forwarderSdid);
            // 评论者的头像
            i.putExtra("photo", comment.userPicUrl);
            // 评论id
            i.putExtra("commentId", comment.commentId);
            i.putExtra("comment", comment);
            i.putExtra("type", ContentType.COMMENT.getCode());
            i.putExtra("feed", resource);
            i.putExtra("comment", comment);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Sends the comment request asynchronously with the same 0, 0 arguments as the full refresh;
     * paging instead passes the last timestamp and 1. The result goes to commentsCallback.
     */
    private void loadCommentsByType(final int type) {
        ResourceListRequest request = ResourceListRequest.create(resource.resourceId, 0, 0, type);
        RequestDispatcher.send(request, commentsCallback, attachedContext, true, false);
    }

    @Override
    public void onRefreshPrepare() {
    }

    /**
     * Paging refresh: an empty list returns at once. Example: if the last comment's timestamp is
     * T, the request is create(id, T, 1, type), with type 0 or 1 from showAllComments.
     */
    @Override
    public void onRefresh() {
        if (comments.size() == 0) {
            return;
        }

        long timestamp = comments.get(comments.size() - 1).timestamp;
        int type = showAllComments ? 0 : 1;
        ResourceListRequest request = ResourceListRequest
                .create(resource.resourceId, timestamp, 1, type);
        moreCommentsResponse = (CommentListResponse) RequestDispatcher.sendSync(request,
                attachedContext);
    }

    @Override
    public void onRefreshComplete() {
        // A missing, failed or empty response leaves the list unchanged.
        if (moreCommentsResponse == null || moreCommentsResponse.getParseState() != 0
                || moreCommentsResponse.comments == null
                || moreCommentsResponse.comments.size() == 0) {
            return;
        }

        // The contains check skips comments already shown; only new ones are stamped with the
        // resource id and appended before the re-sort.
        for (WineComment item : moreCommentsResponse.comments) {
            if (!comments.contains(item)) {
                item.sourceId = resource.resourceId;
                comments.add(item);
            }
        }
        Collections.sort(comments);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Only RESULT_OK with request code 20001 and a non-empty "recipients_numbers" array saves
     * share records, tagged with sourceType.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 20001) {
            if (data == null)
                return;
            String[] ids = data.getStringArrayExtra("recipients_numbers");
            if (ids != null && ids.length > 0) {
                ShareRecordSaver.saveRecords(ids, resource, attachedContext, sourceType);
            }
        }
    }

    /**
     * 判断长按动作是否被消费掉
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative value means a header was pressed. Example: with 2 headers, position 1 gives
        // -1, a header, and position 3 gives comment index 1.
        int headerViewsCount = position - listView.getHeaderViewsCount();
        boolean consumed = false;
        if (headerViewsCount < 0) {
            // On a header the press is consumed only when there is content to copy; the copied
            // text is content followed by contentUrl.
            if (!TextUtils.isEmpty(resource.content)) {
                String content = resource.content;
                if (!TextUtils.isEmpty(resource.contentUrl)) {
                    content += resource.contentUrl;
                }
                CopyDialog.newInstance(content).show(getFragmentManager(),
                        CopyDialog.class.getName());
                consumed = true;
            }
        }
        else {
            Object data = comments.get(position - listView.getHeaderViewsCount());
            WineComment comment = (WineComment) data;
            CommentClickDialog cd = CommentClickDialog.newInstance(resource, comment);
            // Setting this fragment as target lets the dialog report back to it.
            cd.setTargetFragment(this, 0);
            cd.show(getFragmentManager(), CommentClickDialog.class.getName());
            consumed = true;
        }
        return consumed;
    }

    /**
     * Long press on the header's content_root. URLs are taken from content before contentUrl is
     * appended, and the copy dialog lists them when any are found. It returns true even when there
     * is no content.
     */
    @Override
    public boolean onLongClick(View v) {
        WineResource resource = this.resource;
        if (!TextUtils.isEmpty(resource.content)) {

            String target = resource.content;
            ArrayList<String> urls = URLTextView.UrlExtractor.extractUrls(target);
            boolean hasUrl = urls != null && urls.size() > 0;
            if (!TextUtils.isEmpty(resource.contentUrl)) {
                target += resource.contentUrl;
            }
            CopyDialog dialog = hasUrl ? CopyDialog.newInstanceWithUrls(target, urls)
                    : CopyDialog.newInstance(target);
            dialog.show(getFragmentManager(), CopyDialog.class.getName());
        }
        return true;
    }

    @Override
    public boolean canGoBack() {
        // closeGallery is only called when no action sheet is added, because of short-circuit
        // evaluation; true means the back press was handled here.
        return (actionSheet != null && actionSheet.isAdded())
                || (imageZoomAnimator != null && imageZoomAnimator.closeGallery());
    }

    public final void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    final void scrollToTop() {
        // Position 0 is the first header, so this shows the resource item at the top.
        listView.setSelectionFromTop(0, 0);
    }
}
