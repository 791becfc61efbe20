/*
 * Renders a list of feed posts from a cursor, with each row showing a date badge, a time, a text
 * body, a grid of thumbnail images, a list of replies and a wrapped list of people who liked the
 * post. Data reaches the rows in two ways: per-row fields come from the cursor, while images and
 * comments are looked up by feed id in two shared concurrent maps that bindView and bindComments
 * only read. Thumbnails that are not yet on disk are queued with the downloader, which reports
 * back through the adapter's Handler; that Handler, like a successful like request, then asks the
 * hosting ZiyanziyuActivity to re-query its data. Clicks open the image viewer, the comment editor
 * or a user's info wall, or send a like request to the server.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.activities.ZiyanziyuActivity;
import com.quararex.youni.activities.ZyzyEditActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.upload.AttachmentDownloader2;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.modules.playimage.PlayImageActivity;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.CommentResponse;
import com.quararex.youni.net.FeedCommentRequest;
import com.quararex.youni.net.model.Attachment;
import com.quararex.youni.net.model.Comment;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The adapter is its own Handler.Callback, so download progress posted to the handler is
 * dispatched to handleMessage on the thread whose looper the handler was bound to.
 */
public final class FeedListAdapter extends CursorAdapter implements Handler.Callback, AbsListView.OnScrollListener {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
    /**
     * Comments keyed by feed id, where type 0 is a reply and type 1 is a like. bindComments and
     * the like-click listener only read this map, so nothing shows until the lists are stored
     * here.
     */
    public final ConcurrentHashMap<String, ArrayList<Comment>> commentsByFeed = new ConcurrentHashMap<>();
    /**
     * Attachments keyed by feed id. bindView reads them and writes back each Attachment's resolved
     * thumbnail fileName, or null when the file is gone, so those objects change while rows are
     * bound.
     */
    public final ConcurrentHashMap<String, ArrayList<Attachment>> imagesByFeed = new ConcurrentHashMap<>();
    private Activity activity;
    private ContactPhotoLoader avatarLoader;
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the adapter; messages
     * the downloader sends to it reach handleMessage below.
     */
    private Handler handler = new Handler(this);
    private LayoutInflater inflater;
    /**
     * One shared listener for every thumbnail; the clicked view's tag must be a PhotoTag, or the
     * cast fails.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            PhotoTag photos = (PhotoTag) v.getTag();
            // Counts as having a file only if the array exists and holds at least one non-empty
            // path, so a feed whose images are all still downloading does not open the viewer.
            boolean hasFile = photos.localFiles != null;
            if (hasFile) {
                boolean isEmpty = true;
                for (String file : photos.localFiles) {
                    if (!TextUtils.isEmpty(file)) {
                        isEmpty = false;
                        break;
                    }
                }
                hasFile = isEmpty ? false : true;
            }
            // only open the viewer when at least one image is available locally
            if (hasFile) {
                // The viewer receives the whole feed's local paths and short URLs plus the index
                // of the tapped image, so it can page across all of the images; entries that are
                // still null are still being downloaded.
                Intent i = new Intent(FeedListAdapter.this.activity, PlayImageActivity.class);
                i.putExtra("zyzy_published", true);
                i.putExtra("allfiles", photos.localFiles);
                i.putExtra("selected", photos.selectedIndex);
                i.putExtra("shortUrls", photos.shortUrls);
                i.putExtra("feed", photos.feedId);
                FeedListAdapter.this.activity.startActivity(i);
            }
        }
    };

    /**
     * Caches a row's child views once per inflated row so that bindView avoids repeated
     * findViewById calls; feedId is rewritten on every bind and read later by click listeners.
     */
    public final class FeedItemViewHolder {
        public String feedId;
        public TextView leftDateView;
        public View feedView;
        public TextView bodyView;
        public LinearLayout imagesContainer;
        public TextView dateView;
        public LinearLayout repliesContainer;
        public TextView replyCountView;
        public TextView praiseCountView;
        public TextView praiseAnimationView;
        public LinearLayout praisedContainer;
    }

    /**
     * Click tag for one thumbnail. All tags of one feed hold the same two arrays, so filling an
     * array slot for one image is seen by every tag of that feed.
     */
    private final class PhotoTag {
        public String feedId;
        public int selectedIndex;
        public String[] localFiles;
        public String[] shortUrls;

        public PhotoTag(String feedId, String[] localFiles, String[] shortUrls) {
            this.feedId = feedId;
            this.localFiles = localFiles;
            this.shortUrls = shortUrls;
        }
    }

    /**
     * The context must be an Activity, because the cast below throws otherwise, and it must be a
     * ZiyanziyuActivity for the like request and the re-query in handleMessage to work. The cursor
     * argument is not passed to the superclass, which is given null.
     */
    public FeedListAdapter(Context context, Cursor c, ContactPhotoLoader avatarLoader) {
        super(context, null, false);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.avatarLoader = avatarLoader;
        // Kept for starting activities and running code on the UI thread from the like callback.
        this.activity = (Activity) context;
    }

    /**
     * Inflates one feed row and stores its child views in a holder on the row's tag, which
     * bindView reads back.
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        FeedItemViewHolder holder = new FeedItemViewHolder();
        View rootView = this.inflater.inflate(R.layout.list_item_ziyanziyu, parent, false);
        holder.leftDateView = (TextView) rootView.findViewById(R.id.left_date);
        holder.feedView = rootView.findViewById(R.id.ziyanziyu);
        holder.bodyView = (TextView) rootView.findViewById(R.id.body);
        holder.imagesContainer = (LinearLayout) rootView.findViewById(R.id.images);
        holder.dateView = (TextView) rootView.findViewById(R.id.date);
        holder.repliesContainer = (LinearLayout) rootView.findViewById(R.id.replys);
        holder.praiseCountView = (TextView) rootView.findViewById(R.id.praise_count);
        holder.replyCountView = (TextView) rootView.findViewById(R.id.reply_count);
        holder.praiseAnimationView = (TextView) rootView.findViewById(R.id.txtAnimation);
        holder.praisedContainer = (LinearLayout) rootView.findViewById(R.id.praiseds);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Fills a recycled row from the cursor's current position. Column 1 is the feed id, column 2
     * the timestamp in milliseconds and column 3 the body text.
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        FeedItemViewHolder holder = (FeedItemViewHolder) view.getTag();
        holder.feedId = cursor.getString(1);
        long timeStamp = cursor.getLong(2);
        Date date = new Date(timeStamp);
        Time t = new Time();
        t.set(timeStamp);
        // The language code decides whether today's posts get the localized "today" label or the
        // month and day badge.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        SpannableStringBuilder dateTag = new SpannableStringBuilder();
        // Time.month is zero-based, so it indexes the month string array directly; any dots in the
        // chosen name are stripped.
        String monthName = context.getResources().getStringArray(R.array.month)[t.month];
        String month = monthName.replace(".", "");
        // In Chinese, posts from today show the today string with a large 14dip first character
        // and an 8dip second one. The string must be at least two characters long, or setSpan
        // throws.
        if (TimeFormatter.isToday(timeStamp) && "zh".equals(lang)) {
            dateTag.append(context.getResources().getString(R.string.zyzy_date_tag_today));
            dateTag.setSpan(new AbsoluteSizeSpan(14, true), 0, 1, 33);
            dateTag.setSpan(new StyleSpan(1), 0, 1, 33);
            dateTag.setSpan(new AbsoluteSizeSpan(8, true), 1, 2, 33);
        } else {
            // Pads the day to two digits: monthDay 5 gives "05", while 12 stays "12".
            String day = String.valueOf(t.monthDay);
            if (day.length() == 1) {
                day = "0" + day;
            }
            dateTag.append(month);
            dateTag.append("\n");
            dateTag.append(day);
            // The month name above the newline is small at 8dip; the day after the newline is
            // 14dip and gets a style span. The offsets depend on month.length(), so a month "Mar"
            // gives 0..3 for the name and 4..end for the day.
            dateTag.setSpan(new AbsoluteSizeSpan(8, true), 0, month.length(), 33);
            dateTag.setSpan(new AbsoluteSizeSpan(14, true), month.length() + 1, dateTag.length(), 33);
            dateTag.setSpan(new StyleSpan(1), month.length() + 1, dateTag.length(), 33);
        }
        holder.leftDateView.setText(dateTag);
        // The right-hand time always uses the 24-hour HH:mm pattern, whatever the date badge
        // shows.
        holder.dateView.setText(timeFormat.format(date));
        // The body is rendered through SpanFormatter, and the view is hidden when the result is
        // blank after trimming.
        CharSequence snippet = SpanFormatter.buildSnippet(this.activity, cursor.getString(3), 0);
        holder.bodyView.setText(snippet);
        if ("".equals(snippet.toString().trim()) || snippet == null) {
            holder.bodyView.setVisibility(View.GONE);
        } else {
            holder.bodyView.setVisibility(View.VISIBLE);
        }
        // Reply and like views are cleared on every bind because rows are recycled; without this,
        // a recycled row would show the previous feed's entries on top of the new ones.
        holder.repliesContainer.removeAllViews();
        holder.praisedContainer.removeAllViews();
        String feedId = holder.feedId;
        int itemCount;
        // With a null feed id, images, comments and click handlers are all skipped for this row.
        if (feedId != null) {
            holder.imagesContainer.removeAllViews();
            ArrayList<Attachment> attachments = this.imagesByFeed.get(feedId);
            if (attachments == null || attachments.size() <= 0) {
                holder.imagesContainer.setVisibility(View.GONE);
            } else {
                String[] localFiles = new String[attachments.size()];
                String[] shortUrls = new String[attachments.size()];
                holder.imagesContainer.setVisibility(View.VISIBLE);
                itemCount = attachments.size();
                int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.z_image_max_width);
                int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.z_image_max_height);
                // Local thumbnails are named md5(feedId) + "_" + index + extension, so image 2 of
                // a feed is looked for as "<md5>_2.jpg" and then as the other extensions.
                String md5 = new StringBuilder(String.valueOf(Md5Util.md5(feedId))).append("_").toString();
                AttachmentDownloader2 downloader = AttachmentDownloader2.getInstance();
                // A single image is shown on its own, scaled to fit within the max width and
                // height dimens while keeping its aspect ratio; two or more images go into a grid.
                if (itemCount == 1) {
                    PhotoTag photos = new PhotoTag(feedId, localFiles, shortUrls);
                    photos.selectedIndex = 0;
                    ImageView avatar = new ImageView(context);
                    avatar.setAdjustViewBounds(true);
                    avatar.setMaxWidth(maxWidth);
                    avatar.setMaxHeight(maxHeight);
                    Attachment attachment = attachments.get(0);
                    // With no file name stored, the extensions are tried in the order jpg, png,
                    // gif, bmp, and the first file that exists is adopted. With a stored name
                    // whose file has been removed, the name is cleared so that the image is
                    // downloaded again.
                    if (TextUtils.isEmpty(attachment.fileName)) {
                        if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append("0.jpg").toString()).exists()) {
                            attachment.fileName = new StringBuilder(String.valueOf(md5)).append("0.jpg").toString();
                        } else {
                            if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append("0.png").toString()).exists()) {
                                attachment.fileName = new StringBuilder(String.valueOf(md5)).append("0.png").toString();
                            } else {
                                if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append("0.gif").toString()).exists()) {
                                    attachment.fileName = new StringBuilder(String.valueOf(md5)).append("0.gif").toString();
                                } else {
                                    if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append("0.bmp").toString()).exists()) {
                                        attachment.fileName = new StringBuilder(String.valueOf(md5)).append("0.bmp").toString();
                                    }
                                }
                            }
                        }
                    } else if (!new File(AttachmentPaths.isayThumbnailDir, attachment.fileName).exists()) {
                        attachment.fileName = null;
                    }
                    // With no local file, the image is queued for download with index 0, a
                    // placeholder is shown and the local path stays null, which keeps the viewer
                    // from opening on this image alone.
                    if (TextUtils.isEmpty(attachment.fileName)) {
                        downloader.enqueue(attachment.url, holder.feedId, 0, this.handler, 0);
                        avatar.setImageResource(R.drawable.z_default_image);
                        localFiles[0] = null;
                        shortUrls[0] = attachment.url;
                    } else {
                        String localFile = new StringBuilder(String.valueOf(AttachmentPaths.isayThumbnailDir)).append(File.separator).append(attachment.fileName).toString();
                        // Decodes the local thumbnail through BitmapUtils2 with a fixed limit, on
                        // the UI thread during bind.
                        avatar.setImageBitmap(BitmapUtils2.decodeSampledBitmap(context, 2073600, Uri.fromFile(new File(localFile))));
                        localFiles[0] = localFile;
                        shortUrls[0] = attachment.url;
                    }
                    avatar.setOnClickListener(this.imageClickListener);
                    avatar.setTag(photos);
                    holder.imagesContainer.addView(avatar);
                } else {
                    // Grid of up to three per row: 5 images give (5-1)/3+1 = 2 rows, with indices
                    // 0-2 in row 0 and 3-4 in row 1.
                    int rows = (itemCount - 1) / 3 + 1;
                    int imageSize;
                    int spaceSize;
                    // Two images use a larger square size than three or more; the gap between
                    // images is the same in both cases.
                    if (itemCount == 2) {
                        imageSize = context.getResources().getDimensionPixelSize(R.dimen.z_2images_size);
                        spaceSize = context.getResources().getDimensionPixelSize(R.dimen.z_image_margin);
                    } else {
                        imageSize = context.getResources().getDimensionPixelSize(R.dimen.z_image_size);
                        spaceSize = context.getResources().getDimensionPixelSize(R.dimen.z_image_margin);
                    }
                    int j = 0;
                    while (j < rows) {
                        int i;
                        LinearLayout row = new LinearLayout(context);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Rows after the first get a top gap, and images after the first in a row
                        // get a left gap, so gaps fall only between images.
                        if (j > 0) {
                            row.setPadding(0, spaceSize, 0, 0);
                        }
                        // Stops at three per row or at the last attachment. In the example, the
                        // second row stops after index 4, because 1*3+2 = 5 is not below 5.
                        for (i = 0; i < 3 && (j * 3) + i < itemCount; i++) {
                            // Every tag in this feed gets the same arrays, so a tap on any image
                            // passes all of the feed's paths, including ones filled later in this
                            // loop.
                            PhotoTag tag = new PhotoTag(feedId, localFiles, shortUrls);
                            tag.selectedIndex = (j * 3) + i;
                            ImageView image = new ImageView(context);
                            Attachment attachment2 = attachments.get((j * 3) + i);
                            if (TextUtils.isEmpty(attachment2.fileName)) {
                                if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".jpg").toString()).exists()) {
                                    attachment2.fileName = new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".jpg").toString();
                                } else {
                                    if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".png").toString()).exists()) {
                                        attachment2.fileName = new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".png").toString();
                                    } else {
                                        if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".gif").toString()).exists()) {
                                            attachment2.fileName = new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".gif").toString();
                                        } else {
                                            if (new File(AttachmentPaths.isayThumbnailDir, new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".bmp").toString()).exists()) {
                                                attachment2.fileName = new StringBuilder(String.valueOf(md5)).append((j * 3) + i).append(".bmp").toString();
                                            }
                                        }
                                    }
                                }
                            } else if (!new File(AttachmentPaths.isayThumbnailDir, attachment2.fileName).exists()) {
                                attachment2.fileName = null;
                            }
                            if (TextUtils.isEmpty(attachment2.fileName)) {
                                // The last argument is the image's position in the feed, so the
                                // downloader can tell which of this feed's images it is fetching.
                                downloader.enqueue(attachment2.url, holder.feedId, 0, this.handler, (j * 3) + i);
                                image.setImageResource(R.drawable.z_default_image);
                                localFiles[(j * 3) + i] = null;
                                shortUrls[(j * 3) + i] = attachment2.url;
                            } else {
                                String localFile = new StringBuilder(String.valueOf(AttachmentPaths.isayThumbnailDir)).append(File.separator).append(attachment2.fileName).toString();
                                image.setImageBitmap(BitmapUtils2.decodeSampledBitmap(context, 2073600, Uri.fromFile(new File(localFile))));
                                localFiles[(j * 3) + i] = localFile;
                                shortUrls[(j * 3) + i] = attachment2.url;
                            }
                            // Fixed square size with center crop, so images of any shape fill
                            // equal cells.
                            image.setLayoutParams(new ViewGroup.MarginLayoutParams(imageSize, imageSize));
                            if (i > 0) {
                                image.setPadding(spaceSize, 0, 0, 0);
                            }
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.setOnClickListener(this.imageClickListener);
                            image.setTag(tag);
                            row.addView(image);
                        }
                        holder.imagesContainer.addView(row);
                        j++;
                    }
                }
            }
            // Builds the reply list and like list and sets both count labels for this feed.
            bindComments(holder, holder.feedId, context);
            final FeedItemViewHolder feedItemViewHolder = holder;
            // Opens the comment editor with action 1 for this feed. Because the result is
            // requested with code 1, the activity's onActivityResult sees it when the editor
            // finishes.
            holder.replyCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(AppContext.getInstance(), ZyzyEditActivity.class);
                    intent.putExtra("action", 1);
                    intent.putExtra("feedId", feedItemViewHolder.feedId);
                    FeedListAdapter.this.activity.startActivityForResult(intent, 1);
                }
            });
            final FeedItemViewHolder feedItemViewHolder2 = holder;
            // Sends a like unless the current user has liked this feed already, then plays a short
            // floating animation on the row's overlay text.
            holder.praiseCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    boolean praised = false;
                    // Finds an earlier like by matching type 1 comments whose node equals the
                    // user's own number under PhoneNumberUtils.compare, so numbers in different
                    // formats still match.
                    ArrayList<Comment> comments = FeedListAdapter.this.commentsByFeed.get(feedItemViewHolder2.feedId);
                    if (!(comments == null || comments.size() == 0)) {
                        Iterator<Comment> it = comments.iterator();
                        while (it.hasNext()) {
                            Comment comment = it.next();
                            // the current user already liked this feed
                            if (comment.type == 1 && PhoneNumberUtils.compare(AccountUtils.getSelfPhoneNumber(), comment.node)) {
                                praised = true;
                                break;
                            }
                        }
                    }
                    if (!praised) {
                        FeedCommentRequest feedRequest = new FeedCommentRequest();
                        feedRequest.setFeedId(feedItemViewHolder2.feedId);
                        // The like is addressed to the phone number the hosting activity exposes,
                        // and the server's answer is handled by praiseCallback.
                        feedRequest.setToNode(((ZiyanziyuActivity) FeedListAdapter.this.activity).getPhoneNumber());
                        feedRequest.setType(1);
                        ApiRequests.fetchComments(feedRequest, FeedListAdapter.this.praiseCallback, null, AppContext.getInstance());
                        // The overlay is visible only while the animation runs: it fades from
                        // opaque to clear over 1000 ms and is hidden again at the end.
                        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                        alpha.setDuration(1000);
                        alpha.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public final void onAnimationStart(Animation arg0) {
                                feedItemViewHolder2.praiseAnimationView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public final void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public final void onAnimationEnd(Animation arg0) {
                                feedItemViewHolder2.praiseAnimationView.setVisibility(View.GONE);
                            }
                        });
                        // At the same time it drifts 20 px right and 25 px up; the set shares one
                        // interpolator across both animations.
                        TranslateAnimation translate = new TranslateAnimation(0.0f, 20.0f, 0.0f, -25.0f);
                        translate.setDuration(1000);
                        AnimationSet set = new AnimationSet(true);
                        set.addAnimation(alpha);
                        set.addAnimation(translate);
                        feedItemViewHolder2.praiseAnimationView.startAnimation(set);
                    }
                }
            });
        }
    }

    /**
     * Adds one reply view per type 0 comment and one like name per type 1 comment, wrapping the
     * like names into rows, then shows the counts and the like icon. Comments of any other type
     * are skipped.
     */
    private void bindComments(final FeedItemViewHolder holder, String feedId, Context context) {
        LinearLayout layout_replys = holder.repliesContainer;
        int repliesCount = 0;
        LinearLayout layout_praise = holder.praisedContainer;
        int praisedCount = 0;
        int praised_sum_length = 0;
        boolean isFirst = true;
        // The like row currently being filled; it is added to the like container only when it is
        // full or when the loop ends, which is why the trailing add at the end of the method is
        // needed.
        LinearLayout praiseLayout = (LinearLayout) this.inflater.inflate(R.layout.praised_layout, layout_praise, false);
        ArrayList<Comment> comments = this.commentsByFeed.get(feedId);
        // With no comments, both count labels show their default text and nothing else is built;
        // the containers were already emptied by bindView.
        if (comments == null || comments.size() == 0) {
            DebugLog.log();
            holder.praiseCountView.setText(R.string.feed_like);
            holder.replyCountView.setText(R.string.feed_comment);
            return;
        }
        Iterator<Comment> it3 = comments.iterator();
        while (it3.hasNext()) {
            final Comment comment = it3.next();
            // Every comment triggers a contact lookup by phone number during bind.
            ContactNameResolver.ContactInfo info = ContactNameResolver.getInstance().lookup(AppContext.getInstance(), comment.node, true);
            String name;
            long photoId;
            // A contact name is used only when a contact with a photo is found; otherwise the name
            // shows the last four characters of the number.
            if (info == null || info.photoId <= 0) {
                name = lastFourChars(comment.node);
                photoId = 0;
            } else {
                name = info.name;
                photoId = info.photoId;
            }
            // Reply: an inflated row with the time, the body, the name and the avatar, where a tap
            // on the name or the avatar opens that user's info wall.
            if (comment.type == 0) {
                View v = this.inflater.inflate(R.layout.list_item_reply, layout_replys, false);
                ((TextView) v.findViewById(R.id.date)).setText(MmsUtils.formatTimestamp(AppContext.getInstance(), comment.timestamp));
                String body = comment.content;
                // When the reply targets another user, a fixed prefix, the target's name and a
                // colon are placed before the body, with the name resolved by the same contact
                // rule.
                if (!TextUtils.isEmpty(comment.toNode)) {
                    String replyName;
                    info = ContactNameResolver.getInstance().lookup(AppContext.getInstance(), comment.toNode, true);
                    if (info == null || info.photoId <= 0) {
                        replyName = lastFourChars(comment.toNode);
                    } else {
                        replyName = info.name;
                    }
                    body = new StringBuilder("\u56de\u590d").append(replyName).append(":").append(body).toString();
                }
                ((TextView) v.findViewById(R.id.body)).setText(SpanFormatter.buildSnippet(this.activity, body, 0));
                TextView name_view = (TextView) v.findViewById(R.id.name);
                name_view.setText(name);
                // Final copies let each anonymous listener capture the name of this loop
                // iteration.
                final String name_log2 = name;
                name_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent commentInfo = new Intent(FeedListAdapter.this.activity, UserInfoWallActivity.class);
                        commentInfo.putExtra("name", name_log2);
                        commentInfo.putExtra("mobile", comment.node);
                        FeedListAdapter.this.activity.startActivity(commentInfo);
                    }
                });
                ImageView photo_view = (ImageView) v.findViewById(R.id.reply_photo);
                final String name_log = name;
                photo_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent commentInfo = new Intent(FeedListAdapter.this.activity, UserInfoWallActivity.class);
                        commentInfo.putExtra("name", name_log);
                        commentInfo.putExtra("mobile", comment.node);
                        FeedListAdapter.this.activity.startActivity(commentInfo);
                    }
                });
                layout_replys.addView(v);
                // The avatar loads for the contact photo id found above, or with 0 when the
                // fallback name was used.
                this.avatarLoader.loadPhoto(photo_view, photoId, 0);
                final FeedItemViewHolder feedItemViewHolder = holder;
                final String str = name;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(AppContext.getInstance(), ZyzyEditActivity.class);
                        intent.putExtra("action", 1);
                        intent.putExtra("feedId", feedItemViewHolder.feedId);
                        // Tapping a reply opens the editor aimed at that commenter, with the
                        // number normalized against the user's own number and the commenter's
                        // display name.
                        intent.putExtra("toNode", PhoneNumberNormalizer.normalize(comment.node, AccountUtils.getSelfPhoneNumber()));
                        intent.putExtra("toNodeName", str);
                        FeedListAdapter.this.activity.startActivityForResult(intent, 1);
                    }
                });
                repliesCount++;
            } else if (comment.type == 1) {
                LinearLayout praiseView = (LinearLayout) this.inflater.inflate(R.layout.praised_view, null);
                TextView name_view2 = (TextView) praiseView.findViewById(R.id.name);
                TextView tv_separate = (TextView) praiseView.findViewById(R.id.separate);
                if (isFirst) {
                    tv_separate.setVisibility(View.GONE);
                    isFirst = false;
                } else {
                    tv_separate.setVisibility(View.VISIBLE);
                }
                name_view2.setText(name);
                final String name_log = name;
                name_view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent commentInfo = new Intent(FeedListAdapter.this.activity, UserInfoWallActivity.class);
                        commentInfo.putExtra("name", name_log);
                        commentInfo.putExtra("mobile", comment.node);
                        FeedListAdapter.this.activity.startActivity(commentInfo);
                    }
                });
                // Measures the name with the view's own text size so that the wrap check below
                // uses real pixel widths.
                Paint paint = new Paint();
                paint.setTextSize(name_view2.getTextSize());
                float praised_width = paint.measureText(name);
                float moreW = paint.measureText(",");
                if (isFirst) {
                    moreW = 0.0f;
                }
                // start a new row once the names no longer fit
                if (praised_sum_length + praised_width + moreW > 245.0f) {
                    praised_sum_length = 0;
                    layout_praise.addView(praiseLayout);
                    praiseLayout = (LinearLayout) this.inflater.inflate(R.layout.praised_layout, layout_praise, false);
                }
                praiseLayout.addView(praiseView);
                praisedCount++;
                praised_sum_length = (int) (praised_sum_length + (praised_width + moreW));
            }
        }
        // The last reply gets the bottom background, and the post itself switches to the middle
        // background so that it joins the replies below it.
        if (repliesCount > 0) {
            layout_replys.getChildAt(repliesCount - 1).setBackgroundResource(R.drawable.z_bg_reply_bottom);
            holder.feedView.setBackgroundResource(R.drawable.z_bg_ziyanziyu_mid);
        }
        // Adds the trailing "liked" label; if it does not fit in the current row (width + used + 6
        // > 245), the full row is added first and the label starts a new one. The last row is
        // always added here.
        if (praisedCount > 0) {
            TextView tv_praisedcount = (TextView) this.inflater.inflate(R.layout.praised_textview, null);
            String praisedcount = context.getResources().getString(R.string.praised);
            Paint paint2 = new Paint();
            paint2.setTextSize(tv_praisedcount.getTextSize());
            float praisedCount_width = paint2.measureText(praisedcount);
            if (praisedCount_width + praised_sum_length + 6.0f > 245.0f) {
                layout_praise.addView(praiseLayout);
                praiseLayout = (LinearLayout) this.inflater.inflate(R.layout.praised_layout, layout_praise, false);
            }
            praiseLayout.addView(tv_praisedcount);
            layout_praise.addView(praiseLayout);
            // The liked icon is set only when there is at least one like.
            holder.praiseCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_icon_praised, 0, 0, 0);
        }
        // The counts show as numbers up to 99; 100 or more show "99+", and zero shows the default
        // text.
        if (praisedCount > 99) {
            holder.praiseCountView.setText("99+");
        } else if (praisedCount > 0) {
            holder.praiseCountView.setText(new StringBuilder(String.valueOf(praisedCount)).toString());
        } else {
            holder.praiseCountView.setText(R.string.feed_like);
        }
        if (repliesCount > 99) {
            holder.replyCountView.setText("99+");
        } else if (repliesCount > 0) {
            holder.replyCountView.setText(new StringBuilder(String.valueOf(repliesCount)).toString());
        } else {
            holder.replyCountView.setText(R.string.feed_comment);
        }
    }

    /**
     * Returns the last four characters, so "13800001234" gives "1234"; a string of four characters
     * or fewer comes back unchanged. The argument must not be null.
     */
    private static String lastFourChars(String phone) {
        if (phone.length() > 4) {
            return phone.substring(phone.length() - 4);
        }
        return phone;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
    }

    /**
     * Receives messages from the downloader through the handler. A what of 0 makes the hosting
     * activity re-query its data, so finished thumbnails are picked up on the next bind.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        String str = "handleMessage, msg=" + msg.what;
        DebugLog.log();
        switch (msg.what) {
            case 0:
                ((ZiyanziyuActivity) this.activity).queryMessages();
                break;
        }
        // Returning false reports the message as not fully handled to Handler's dispatch.
        return false;
    }

    /**
     * Handles the server's reply to a like request sent from the like click.
     */
    HttpCallback<FeedCommentRequest, CommentResponse> praiseCallback = new HttpCallback<FeedCommentRequest, CommentResponse>() {
        @Override
        public final void onError(Exception exception, String errorString) {
        }

        @Override
        public final void onResponse(HttpRequest<FeedCommentRequest> request, HttpResponse<CommentResponse> response) {
            final ContentValues praised;
            final FeedCommentRequest commentRequest = request.getMessage();
            boolean success = false;
            // Body lengths of 1, 3, 4, 7, 8 or 9 end handling at once, and any other length goes
            // on to parse the response.
            switch (response.getBodyLength()) {
                case 0:
                    break;
                case 1:
                    return;
                case 2:
                    break;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    return;
                case 8:
                    return;
                case 9:
                    return;
                default:
                    break;
            }
            CommentResponse commentResponse = response.getMessage();
            if (commentResponse != null) {
                // Result code 0 means success. The listed error code shows a toast that the feed
                // was deleted and stores nothing.
                switch (commentResponse.getResultCode()) {
                    case 0:
                        success = true;
                        break;
                    case -10003001:
                        Toast.makeText(FeedListAdapter.this.activity, R.string.publish_feed_like_deleted, Toast.LENGTH_SHORT).show();
                        break;
                }
                if (success) {
                    // Stores the new like locally with the feed id, the server's comment id, the
                    // request content, the user's own number, the target number, type 1 and the
                    // server timestamp.
                    praised = new ContentValues();
                    praised.put("ziyanziyu_server_id", commentRequest.getFeedId());
                    praised.put("server_id", commentResponse.getCommentId());
                    praised.put("body", commentRequest.getContent());
                    praised.put("phone_number", AccountUtils.getSelfPhoneNumber());
                    praised.put("reply_to", commentRequest.getToNode());
                    praised.put("type", Integer.valueOf(1));
                    praised.put("date", Long.valueOf(commentResponse.getTimestamp()));
                    // The provider insert runs on a new thread to keep disk work off the UI
                    // thread; the re-query must come after the insert so that the new like is in
                    // the results.
                    new Thread() {
                        @Override
                        public final void run() {
                            AppContext.getInstance().getContentResolver().insert(YouniContracts.CommentsTable.uri, praised);
                            // The re-query goes back to the UI thread through the activity, since
                            // queryMessages is called on the activity.
                            FeedListAdapter.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    ((ZiyanziyuActivity) FeedListAdapter.this.activity).queryMessages();
                                }
                            });
                        }
                    }.start();
                    return;
                }
                return;
            }
            return;
        }
    };
}
