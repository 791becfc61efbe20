/*
 * Shows a swipeable, looping full-screen viewer for images from conversation messages, archived
 * messages, a local folder, or supplied path lists, and offers actions on the image being shown.
 * In conversation mode, an AsyncTask decodes the tapped image first. A PlayImageQueryHandler chain
 * then loads thread dates and image messages, sorts and groups them into GalleryItems, and hands
 * them to the ImageGallery adapter. The gallery reports each selection to uiHandler, which updates
 * the title, counter, saved flag and checkbox, and starts downloads whose progress returns through
 * progressHandler. The avatar, wallpaper, save, share and reply actions use the gallery's current
 * path and fall back to currentPath when that is empty.
 */
package com.quararex.youni.modules.playimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.ZyzyEditActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.multiimage.MediaImageHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ByteArrayRequest;
import com.quararex.youni.net.ResultCodeResponse;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.news.paper.NewsPaperMsgsActivity;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.modules.publish.PublishActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the gallery and all its controls. It listens to its own buttons as the click listener and
 * to the local-image checkbox as the checked-change listener, so both callbacks switch on the
 * source view.
 */
public class PlayImageFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = PlayImageFragment.class.getSimpleName();

    /**
     * Null in archive mode and in local-image mode, because onCreate assigns it only in the
     * non-archive conversation branch. Every use checks for null first, so those modes never
     * download.
     */
    private PlayImageDownloader imageLoader;
    private View rootView;
    private Button backButton;
    /**
     * Package-private and shared with both handlers and the query handler, which read its
     * bitmapCache, savedPaths, pathIndexes and current path.
     */
    ImageGallery gallery;
    GestureFrameLayout gestureLayout;
    private ImageButton moreButton;
    private LinearLayout operationsLayout;
    private TextView setAvatarView, setWallpaperView, cancelView;
    private ImageButton saveButton, shareButton, forwardButton;
    private ImageGallery.ImageAdapter galleryAdapter;
    private RelativeLayout topBar;
    private TextView titleView, counterView;
    /**
     * Shown only in local-image mode. Its listener adds the current path to selectedImages or
     * removes it, and message 4 resyncs its state on every selection.
     */
    private CheckBox checkBox;// multi view
    private ProgressBar progressBar;
    private ImageView fullImageView;
    private ProgressDialog loadingDialog;
    /**
     * Records whether the top bar should be visible when no download is covering it.
     * progressHandler brings the bar back after a finished or failed download only when this is
     * true.
     */
    private boolean controlsVisible;
    /**
     * Set to each image-query cursor while onQueryComplete reads it. That method closes the cursor
     * after the loop.
     */
    private Cursor cursor;
    /**
     * Optional "inboxItem" argument. When present, onActivityCreated reveals the reply button, and
     * the reply click opens the matching chat screen for it.
     */
    private ConversationInfo inboxItem;
    private int screenWidth, screenHeight;
    /**
     * Parallel arrays in lbs mode, where imageExtras[i] becomes the extra of the item built from
     * imagePaths[i].
     */
    String[] imagePaths;
    String[] imageExtras;
    /**
     * Path of the first image decoded in conversation mode. Actions and the progress handler fall
     * back to it whenever the gallery reports no current path.
     */
    String currentPath;
    /**
     * The "filename" argument names the tapped image. The query handler matches it against item
     * paths to choose the starting index, and message 4 clears it once the selection moves to a
     * different file.
     */
    private String fileName;
    private String shortUrl;
    private String identifyNumber;
    private String multiImageDir;
    private String multiImagePath;
    /**
     * Comes from the "multi_image_selected" argument in local-image mode only. In the other modes
     * it stays null.
     */
    private ArrayList<String> selectedImages;
    /**
     * Recomputed from gallery.savedPaths on each selection and set to true after a successful
     * save.
     */
    private boolean saved = false;
    /**
     * A value of -1 means the id was not supplied. After onCreate, threadId holds the valid id and
     * yThreadId holds the other one. queryImages picks threadId for type 1 and yThreadId for type
     * 0.
     */
    long threadId = -1, yThreadId = -1;
    private int paddingPx = 0;
    /**
     * The thread key of the previously handled selection, kept as a string. Message 4 compares it
     * with the new item's thread to detect a swipe into another conversation.
     */
    private String lastThreadId;
    /**
     * Used only in archive mode. address drives the archive queries, and encodedAddress is the
     * normalized form matched against privateAddresses.
     */
    String address;
    String encodedAddress;
    private Toast toast = null;
    /**
     * Index of the starting image within galleryItems. The query handler adds it to the offset of
     * the middle copy when it sets the selection, and message 4 replaces it with arg1 when the
     * reported selection differs.
     */
    private int currentIndex = 0;
    PlayImageQueryHandler queryHandler;
    private LinearLayout bottomLayout;
    private ImageView separatorLine;

    /**
     * Set to true when message 7 steps the gallery and to false when message 4 handles a
     * selection.
     */
    private boolean needsRefresh = true;

    /**
     * The UI message codes are: 1 show the bar, 2 hide it, 3 toggle it, 4 an item was selected, 7
     * step next/previous, 8 first image decoded, 10 set a black background. The bar is never shown
     * while the progress bar is visible.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Filled only in the branch that detects a move into a different thread. The toast
            // further down reuses it, and that toast's condition can hold only when this branch
            // has run.
            String title = "";
            switch (msg.what) {
            case 1:
                // Message 1 is ignored while a download's progress bar is visible, so the bar
                // never covers the progress indicator.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    controlsVisible = true;
                    topBar.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                controlsVisible = false;
                topBar.setVisibility(View.INVISIBLE);
                break;
            // Only the INVISIBLE and VISIBLE states are toggled. If the bar is INVISIBLE while a
            // download is running, the toggle does nothing, and a GONE bar is left as it is.
            case 3:
                if (topBar.getVisibility() == View.INVISIBLE) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        topBar.setVisibility(View.VISIBLE);
                        controlsVisible = true;
                    }
                } else if (topBar.getVisibility() == View.VISIBLE) {
                    topBar.setVisibility(View.INVISIBLE);
                    controlsVisible = false;
                }
                break;
            case 8:
                // Message 8 comes from the AsyncTask once the first image is in bitmapCache. The
                // same path key is used here to find it, and the full-screen placeholder view is
                // swapped for the gallery.
                if (currentPath != null) {
                    Bitmap bitmap = gallery.bitmapCache.get(currentPath);
                    if (bitmap != null) {
                        fullImageView.setImageBitmap(bitmap);
                        gallery.setVisibility(View.VISIBLE);
                        fullImageView.setVisibility(View.GONE);
                        topBar.setVisibility(View.VISIBLE);
                        controlsVisible = false;
                        // The bar appears briefly for the first image and auto-hides after one
                        // second. The background turns black half a second later (message 10).
                        uiHandler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        // Without a cached bitmap, the gallery is still revealed, and controls are
                        // marked visible without changing the bar's current visibility.
                        gallery.setVisibility(View.VISIBLE);
                        fullImageView.setVisibility(View.GONE);
                        controlsVisible = true;
                    }
                } else {
                    gallery.setVisibility(View.VISIBLE);
                    fullImageView.setVisibility(View.GONE);
                    controlsVisible = true;
                }
                uiHandler.sendEmptyMessageDelayed(10, 500);
                break;
            case 10:
                gestureLayout.setBackgroundColor(Color.BLACK);
                break;
            case 4:
                // The gallery fills this bundle. arg1 and arg2 give the position and total that
                // the counter text below shows as (arg1 + 1)/arg2. For example, arg1 2 with arg2 5
                // shows "3/5".
                Bundle bundle = msg.getData();
                String path = bundle.getString("filepath");
                String url = bundle.getString("url");
                String displayTitle = bundle.getString("address");
                String tempThreadId = bundle.getString("thread");
                String lastName = bundle.getString("name");
                int repeat = bundle.getInt("repeat");
                int selection = bundle.getInt("selection");
                // When the selection differs from the recorded index, the gallery's position
                // (arg1) becomes the new currentIndex.
                if (selection != currentIndex) {
                    currentIndex = msg.arg1;
                }
                // Activity and lbs images have no conversation, so they always show the fixed
                // title, and the contact lookup below is skipped.
                if (isActivityImages || isLbsImages) {
                    titleView.setText(R.string.play_image_title);
                } else if ((msg.arg1 == 0 || msg.arg1 == (msg.arg2 - 1))
                        && (TextUtils.isEmpty(lastThreadId)
                        || !lastThreadId.equalsIgnoreCase(tempThreadId))) {
                    // The title is recomputed only when arg1 sits at either end (0 or arg2 - 1)
                    // and the thread differs from the last one, that is, when the selection may
                    // have crossed into another thread.
                    title = displayTitle;
                    if (!isArchive) {
                        try {
                            // A thread key that is not a number leaves the title as the bundle's
                            // address. Archive mode skips the lookup because its keys come from
                            // the archive's "sid" column.
                            long l = Long.parseLong(tempThreadId);
                            List<RecipientUtils.Recipient> entries = MessageSender
                                    .getInstance().getContactsForThread(l);
                            // A recipient number replaces the title only for a single-recipient
                            // thread, so that the contact lookup below can resolve a display name
                            // from it.
                            if (entries != null && entries.size() == 1) {
                                RecipientUtils.Recipient entry = entries.get(0);
                                title = entry.number;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!TextUtils.isEmpty(title)) {
                        new ContactFinder(AppContext.getInstance());
                        ContactFinder.ContactInfo2 ci = ContactFinder.findContact(title);
                        if (ci != null) {
                            title = ci.displayName;
                        } else if (MucHelper.hasMucDomain(title)) {
                            title = getResources().getString(
                                    R.string.muc_chat_image_title);
                        }
                    }
                    // This runs even after a contact name was found, so a name that carries a MUC
                    // domain still shows the generic group-chat title.
                    if (MucHelper.hasCompactMucDomain(title)
                            || MucHelper.hasMucDomain(title)) {
                        title = getResources().getString(
                                R.string.muc_chat_image_title);
                    }
                    // When the selected item folded several same-time images, the title is wrapped
                    // in the group format together with that count.
                    if (repeat > 1) {
                        title = getResources().getString(
                                R.string.group_image_tile, title, repeat);
                    }
                    titleView.setText(title);
                }
                counterView.setText((msg.arg1 + 1) + "/" + msg.arg2);
                // The progress bar is hidden for every new selection and shown again just below if
                // the full-size file still has to be downloaded.
                progressBar.setVisibility(View.GONE);
                // Holds the full path unless the URL branch below cuts it to the last segment. It
                // shadows the field of the same name, which this method reaches through
                // PlayImageFragment.this.
                String fileName = path;
                // Thumbnail paths are mapped to their full-size image path before the existence
                // check, so a download is started only when the full image is absent.
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(url)) {
                    int pos = path.lastIndexOf("/");
                    if (pos != -1) {
                        fileName = path.substring(pos + 1);
                        if (path.startsWith(AttachmentPaths.thumbnailDir))
                            path = AttachmentPaths.attachmentImageDir + "/"
                                    + fileName;
                        if (path.startsWith(AttachmentPaths.isayThumbnailDir)) {
                            path = AttachmentPaths.isayImageDir + "/"
                                    + fileName;
                        }
                    }

                    // A download starts only when a downloader exists and the mapped full-size
                    // file is missing. The bar is hidden so that only the progress indicator
                    // shows.
                    if (imageLoader != null && !(new File(path)).exists()) {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                        if (topBar.getVisibility() == View.VISIBLE)
                            topBar.setVisibility(View.INVISIBLE);
                        // The downloader reports progress for this file to progressHandler, keyed
                        // by its bare file name.
                        imageLoader.downloadImage(path, url, progressHandler, 0);
                    }
                }
                // The "viewing images with X" toast appears only when a swipe crosses into a
                // different thread, and only while neither the top bar nor the progress bar is
                // showing.
                if (!isActivityImages && !isLbsImages && (msg.arg1 == 0 || msg.arg1 == (msg.arg2 - 1))
                        && !TextUtils.isEmpty(lastThreadId)
                        && !lastThreadId.equalsIgnoreCase(tempThreadId)) {
                    // Any earlier toast is cancelled first, so rapid swipes across threads do not
                    // queue up several toasts.
                    if (toast != null) {
                        toast.cancel();
                    }
                    if (topBar.getVisibility() != View.VISIBLE
                            && progressBar.getVisibility() != View.VISIBLE) {
                        toast = Toast.makeText(
                                AppContext.getInstance(),
                                getResources().getString(
                                        R.string.show_image_with_somebody, title),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // The fileName from the arguments is kept only while the displayed file still
                // matches it. After that it is cleared.
                if (PlayImageFragment.this.fileName == null
                        || !PlayImageFragment.this.fileName.equalsIgnoreCase(lastName)) {
                    PlayImageFragment.this.fileName = null;
                }
                needsRefresh = false;
                // This is updated only after the title and toast checks, so both compare against
                // the previous selection's thread.
                lastThreadId = tempThreadId;
                // savedPaths is keyed by the full-size path, which is why this runs after the
                // thumbnail mapping above.
                if (gallery.savedPaths.containsKey(path)) {
                    saved = true;
                } else {
                    saved = false;
                }
                // In local-image mode the checkbox reflects whether this file is in
                // selectedImages. No URL is involved, so the name matched is normally the full
                // path.
                if (isViewLocalImage) {
                    String log = "view multi is " + fileName + ", in all "
                            + selectedImages + ", "
                            + selectedImages.contains(fileName);
                    DebugLog.log();
                    // The listener is detached while the checkbox state is synced, so restoring
                    // the state does not add or remove the image from selectedImages.
                    checkBox.setOnCheckedChangeListener(null);
                    if (fileName != null
                            && selectedImages.contains(fileName)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(PlayImageFragment.this);
                }
                break;
            case 7:
                // The left button sends arg1 1 and scrolls to the next item. The right button
                // sends arg2 1 and scrolls to the previous one.
                boolean next = msg.arg1 == 1;
                boolean prev = msg.arg2 == 1;
                needsRefresh = true;
                if (next) {
                    gallery.scrollToNext();
                } else if (prev) {
                    gallery.scrollToPrevious();
                }
                break;
            }
        }
    };
    /**
     * The downloader reports progress as 0-99 while downloading, 200 when done and 300 on failure.
     * Downloads are tracked by bare file name, so the current path is cut down to its last segment
     * before comparing.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // The downloader sends a bare file name and a progress code. Messages without a
                // name, or that arrive before the adapter exists, are ignored.
                String str = bundle.getString("filename");
                int progress = bundle.getInt("progress");
                String log = "get download progress " + str + ", " + progress;
                DebugLog.log();
                if (!TextUtils.isEmpty(str) && galleryAdapter != null) {
                    // The gallery's current path is preferred, and the fallback is the first
                    // decoded path. Either one is reduced to its last segment so it can match the
                    // bare name. For example, a current path of dir/x.jpg becomes x.jpg.
                    String currentPath = gallery.getCurrentPath();
                    if (TextUtils.isEmpty(currentPath))
                        currentPath = PlayImageFragment.this.currentPath;
                    if (!TextUtils.isEmpty(currentPath)) {
                        int pos = currentPath.lastIndexOf("/");
                        if (pos != -1) {
                            currentPath = currentPath.substring(pos + 1);
                        }
                    }
                    if (progress >= 0 && progress < 100) {
                        // Progress is raised to at least 5 so the bar is visibly non-empty from
                        // the start.
                        if (progress < 5)
                            progress = 5;
                        // pathIndexes records the latest progress per file name while it
                        // downloads. The entry is removed on completion (200) or failure (300).
                        gallery.pathIndexes.put(str, progress);
                        if (str.equals(currentPath)) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                            // Only the image on screen drives the visible bar. Progress for other
                            // files is recorded in pathIndexes without touching the UI.
                            topBar.setVisibility(View.INVISIBLE);
                        }
                    } else if (progress == 200) {
                        gallery.pathIndexes.remove(str);
                        if (str.equals(currentPath)) {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                            // The top bar comes back only if it was meant to be visible before the
                            // download covered it.
                            if (controlsVisible)
                                topBar.setVisibility(View.VISIBLE);
                        }
                    } else if (progress == 300) {
                        gallery.pathIndexes.remove(str);
                        if (str.equals(currentPath)) {
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.GONE);
                            if (controlsVisible)
                                topBar.setVisibility(View.VISIBLE);
                        }
                    }
                    // Once the current image has finished downloading, only its bounds are decoded
                    // (inJustDecodeBounds), so the zoom range can be reset without allocating the
                    // bitmap.
                    if (progress == 200) {
                        if (galleryAdapter != null) {
                            // The adapter is refreshed for any completed file, not only the
                            // current one, so a finished download is redrawn wherever it appears.
                            galleryAdapter.notifyDataSetChanged();
                        }
                        if (str.equals(currentPath)) {
                            // The finished file is read from attachmentImageDir by its bare name,
                            // which is where the thumbnail mapping in message 4 points downloads.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            InputStream is = null;
                            try {
                                is = AppContext.getInstance()
                                        .getContentResolver()
                                        .openInputStream(
                                                Uri.fromFile(new File(
                                                        AttachmentPaths.attachmentImageDir,
                                                        str)));
                                options.inJustDecodeBounds = true;
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                BitmapFactory
                                        .decodeStream(is, null, options);
                                int inw = options.outWidth;
                                int inh = options.outHeight;
                                // The zoom limits are recomputed from the real pixel size of the
                                // downloaded image, which can differ from the thumbnail's size.
                                gallery.resetScaleRange(inw, inh);
                                String sizeLog = "restMaxAndMin with " + inw + ", "
                                        + inh + ", " + screenWidth + ", "
                                        + screenHeight;
                                DebugLog.log();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (is != null)
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Maps a thread key (a string of _id or sid) to its conversation date. Tokens 2 and 3 fill it,
     * and the image pass looks up each item's threadId here, both to filter items and to sort
     * them.
     */
    private HashMap<String, Long> threadDates = new HashMap<String, Long>();
    /**
     * The single list handed to the adapter. The query handler rebuilds it, or one of the
     * non-conversation branches of onActivityCreated fills it.
     */
    private ArrayList<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
    /**
     * Taken from the "archive" argument. Archive mode queries the archive content URIs and filters
     * private contacts by normalized address instead of by thread id.
     */
    boolean isArchive = false;
    boolean isActivityImages = false;// activity message
    boolean isLbsImages = false;// lbs
    private boolean isViewLocalImage = false;
    boolean isZyzyMode = false;
    boolean isForwardMode = false;
    /**
     * Parallel lists filled by loadSpecialContacts: entry i holds the normalized address and the
     * thread id of the same private contact.
     */
    ArrayList<String> privateAddresses = new ArrayList<String>();
    ArrayList<String> privateThreadIds = new ArrayList<String>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag set before launching the crop screen is cleared for every returned result,
        // whatever the request code.
        AppContext.putPreference("temp_youni_call_activity",
                String.valueOf(0));
        switch (requestCode) {
        case 1:
            // Without result data nothing happens, so backing out of the crop leaves the avatar
            // unchanged.
            if (data != null) {
                // Request code 1 is the square crop started by "set as avatar". The cropped bitmap
                // comes back inline because return-data was set.
                final Bitmap parcelableExtra = (Bitmap) data.getParcelableExtra("data");
                if (parcelableExtra != null) {
                    final FragmentActivity activity = getActivity();
                    // The user confirms before anything is uploaded. Choosing cancel discards the
                    // cropped bitmap.
                    new YNAlertDialog.Builder(activity)
                        .setMessage(R.string.settings_confirm_pic_title)
                        .setTitle(R.string.settings_confirm_pic)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int which) {
                                        // The request carries the avatar as a JPEG byte payload
                                        // built just below.
                                        ByteArrayRequest request = new ByteArrayRequest();
                                        Bitmap bitmap = parcelableExtra;
                                        // The bitmap is scaled to 400x400 before the source is
                                        // recycled. Only referencedBitmap is used after this
                                        // point.
                                        final Bitmap referencedBitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, false);
                                        if (bitmap != null) {
                                            bitmap.recycle();
                                        }
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // Quality 100 keeps the JPEG as close to the scaled bitmap
                                        // as the format allows. The same bitmap is later written
                                        // to disk.
                                        referencedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        request.setPayload(baos.toByteArray());
                                        HttpCallback<ByteArrayRequest, ResultCodeResponse> cb = 
                                            new HttpCallback<ByteArrayRequest, ResultCodeResponse>() {
                                            
                                            @Override
                                            public void onResponse(HttpRequest<ByteArrayRequest> request, HttpResponse<ResultCodeResponse> reponse) {
                                                ResultCodeResponse res = reponse.getMessage();
                                                // The upload counts as successful only with an empty
                                                // body and result code 0. Only then is the avatar
                                                // written locally.
                                                if (reponse.getBodyLength() != 0 || res == null || res.getResultCode() != 0) {
                                                    Toast.makeText(activity,
                                                            R.string.settings_modification_failed,
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The same scaled bitmap that was uploaded is
                                                    // written to the local avatar path on a background
                                                    // thread.
                                                    PlayImageFragment.saveBitmapToFile(referencedBitmap);
                                                    Toast.makeText(
                                                            activity,
                                                            R.string.settings_modification_succeeded,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            
                                            @Override
                                            public void onError(Exception exception, String content) {
                                                Toast.makeText(activity,
                                                        R.string.settings_modification_failed,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        // The result arrives through cb, which shows a success or
                                        // failure toast from the captured activity.
                                        ApiRequests.uploadUserData(request, cb, null, activity);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                    // Cancel only dismisses the dialog.
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int which) {
                                        
                                    }
                                }).show();
                }
            }
            break;
        }
    }

    /**
     * This writes the JPEG to the avatar path on a new background thread and returns immediately.
     * A null bitmap is ignored.
     */
    public static void saveBitmapToFile(final Bitmap bitmap) {
        if (bitmap != null) {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    super.run();
                    // The avatar file at this path is overwritten on each call.
                    File file = new File(FileUtils.getAvatarPath());
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // The stream is flushed only when compression succeeds, and the finally
                        // block closes it on every path.
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                            fos.flush();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DebugLog.log();
        // The view is inflated without a parent, so the root's layout attributes from the XML are
        // not applied to a container here.
        rootView = inflater.inflate(R.layout.play_image_fragment, null);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so state parsed from the
        // arguments survives rotation.
        setRetainInstance(true);
        DebugLog.log();
        // Arguments are required. The "view_local_image" flag chooses between the local-folder
        // branch and the conversation branch, and each branch reads a different set of keys.
        Bundle temp = getArguments();
        isViewLocalImage = temp.getBoolean("view_local_image");
        if (isViewLocalImage) {
            multiImageDir = temp.getString("multi_image_dir");
            multiImagePath = temp.getString("multi_image_path");
            // The list is read back with getSerializable and cast to ArrayList<String>. Later code
            // adds to it and removes from it directly.
            selectedImages = (ArrayList<String>) temp.getSerializable("multi_image_selected");
        } else {
            shortUrl = temp.getString("short_url");
            threadId = temp.getLong("threadId", -1);
            yThreadId = temp.getLong("ythreadId", -1);
            // If only the y thread id was given, the two ids swap, so threadId holds whichever one
            // is valid.
            if (threadId < 0) {
                long tempThreadId = threadId;
                threadId = yThreadId;
                yThreadId = tempThreadId;
            }
            fileName = temp.getString("filename");
            // Passed to PictureIntents.startCrop when the current image is chosen as the chat
            // background.
            identifyNumber = temp.getString("identifyNumber");
            isArchive = temp.getBoolean("archive", false);
            if (isArchive) {
                address = temp.getString("address");
                encodedAddress = ViewUtils.normalizeAddress(address);
            } else {
                // The downloader exists only for non-archive conversations. Other code checks it
                // for null before using it.
                imageLoader = PlayImageDownloader
                        .getInstance(progressHandler);
            }
            // The instanceof check leaves inboxItem null when the argument is missing or has
            // another type, which keeps the reply button hidden.
            Object tempObj = temp.get("inboxItem");
            if (tempObj instanceof ConversationInfo)
                inboxItem = (ConversationInfo) tempObj;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This calls super.onCreate, not super.onActivityCreated.
        super.onCreate(savedInstanceState);
        DebugLog.log();
        // 25dp is converted to pixels and rounded. For example, at density 2.0 this gives 50.5,
        // which truncates to 50. The gallery height is reduced by this amount.
        paddingPx = (int) (25 * (getResources().getDisplayMetrics().density) + 0.5f);
        // Views are looked up from the view created in onCreateView, so that method must have run
        // first.
        View view = rootView;
        backButton = (Button) view.findViewById(R.id.back);
        moreButton = (ImageButton) view
                .findViewById(R.id.button_play_image_more);
        operationsLayout = (LinearLayout) view
                .findViewById(R.id.play_image_operations);
        setAvatarView = (TextView) view
                .findViewById(R.id.play_image_set_avatar);
        setWallpaperView = (TextView) view
                .findViewById(R.id.play_image_set_wallpaper);
        saveButton = (ImageButton) view.findViewById(R.id.play_image_save);
        shareButton = (ImageButton) view.findViewById(R.id.play_image_share);
        forwardButton = (ImageButton) view
                .findViewById(R.id.play_image_forward);
        cancelView = (TextView) view.findViewById(R.id.play_image_cancel);
        titleView = (TextView) view.findViewById(R.id.title);
        counterView = (TextView) view.findViewById(R.id.title2);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        fullImageView = (ImageView) view.findViewById(R.id.image_file);
        setAvatarView.setOnClickListener(this);
        setWallpaperView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        gallery = (ImageGallery) view.findViewById(R.id.image_gallery);
        // The adapter starts with no items. galleryAdapter.setItems fills it later, from the query
        // chain or from one of the mode branches below.
        galleryAdapter = gallery.new ImageAdapter(getActivity(), null);
        topBar = (RelativeLayout) view.findViewById(R.id.play_image_top);
        gallery.setAdapter(galleryAdapter);
        // The gallery sends messages 4 and 7 to uiHandler, and its bitmapCache is what message 8
        // reads.
        gallery.setHandler(uiHandler);
        // setScreenSize must have been called before this point, or the gallery is sized 0 by
        // -paddingPx.
        gallery.setViewSize(screenWidth, screenHeight - paddingPx);
        gestureLayout = (GestureFrameLayout) view
                .findViewById(R.id.gesture_framelayout);
        // Touch gestures on the frame are forwarded to the gallery, which both listens for them
        // and is the layout's target gallery.
        gestureLayout.setListener(gallery);
        gestureLayout.setGallery(gallery);
        checkBox = (CheckBox) view.findViewById(R.id.check_box);
        checkBox.setOnCheckedChangeListener(this);
        bottomLayout = (LinearLayout) view.findViewById(R.id.layout_operations);
        separatorLine = (ImageView) view.findViewById(R.id.seperate_line);
        // Created before the AsyncTask starts, because its onPostExecute and the query chain use
        // queryHandler.
        queryHandler = new PlayImageQueryHandler(getActivity()
                .getContentResolver());

        // Conversation mode first decodes and shows the tapped image in the background, then
        // starts the query chain in onPostExecute to load the rest.
        if (!isViewLocalImage && !isActivityImages && !isLbsImages) {
            // The fileName argument is passed as the single task parameter and is read back by
            // casting param to String[].
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object... param) {
                    String[] params = (String[]) param;
                    String path = params[0];
                    // With no file name, showImage(currentPath) is called. currentPath is still
                    // unset at this point, so message 8 takes its no-path branch and just reveals
                    // the gallery.
                    if (path == null) {
                        showImage(currentPath);
                        loadSpecialContacts();
                        return null;
                    }
                    // A bare file name resolves to its thumbnail copy and its full-size copy,
                    // which the fallback chain below tries in turn.
                    String thumbnailPath = AttachmentPaths.thumbnailDir
                            + File.separator + path;// 缩略图路径
                    String attachmentPath = AttachmentPaths.attachmentImageDir
                            + File.separator + path;// 大图路径
                    // Paths that contain "/mnt/" are cut to start there. Missing files fall back
                    // to the full-size attachment copy, and then to the thumbnail.
                    int startIndex = path.indexOf("/mnt/");
                    if (startIndex != -1) {
                        path = path.substring(startIndex);
                    }
                    File file = new File(path);
                    if (!file.exists()) {
                        file = new File(attachmentPath);
                        if (file.exists()) {
                            path = attachmentPath;
                        } else {
                            path = thumbnailPath;
                        }
                    }
                    // Decoding only on a cache miss keeps a bitmap that is already cached, and it
                    // stores the bitmap under the exact path that message 8 looks up.
                    if (gallery.bitmapCache.get(path) == null) {
                        Bitmap bitmap = ImageGallery.decodeBitmap(path);
                        gallery.bitmapCache.put(path, bitmap);
                    }
                    // showImage sets currentPath on this background thread and posts message 8, so
                    // the UI work happens on the main thread.
                    showImage(path);
                    // The private-contact lists are filled here in the background, before
                    // onPostExecute starts the queries that filter against them.
                    loadSpecialContacts();
                    return null;
                }

                @Override
                protected final void onPostExecute(Object arg0) {
                    // This uses yThreadId != 0, while the later check uses threadId != 0. Both ids
                    // default to -1.
                    if (!isArchive && (threadId != -1 || yThreadId != 0)) {
                        // With SMS enabled, the chain starts with the conversations query (token
                        // 2), which then runs the threads query. Otherwise it goes straight to the
                        // threads query (token 3).
                        if (SmsHelper.isSmsEnabled()) {
                            queryMessages(1);
                        } else {
                            queryMessages(0);
                        }
                    } else if (isArchive && !TextUtils.isEmpty(address)) {
                        // The selection closes and reopens a parenthesis around GROUP BY sid. When
                        // the provider wraps the selection in parentheses, this yields one row per
                        // sid together with its date.
                        Uri uri = ArchiveDataStructs.Sms.CONTENT_URI;
                        queryHandler
                                .startQuery(
                                        2,
                                        null,
                                        uri,
                                        new String[] {
                                                "sid",
                                                "date" },
                                        "0==0) GROUP BY (sid",
                                        null,
                                        "date asc");
                    }
                }

                @Override
                protected final void onProgressUpdate(Object... values) {
                    showImage((String[]) values);
                }

                private void showImage(String... param) {
                    currentPath = param[0];
                    uiHandler.sendEmptyMessage(8);
                }
            }.execute(new String[] { fileName });
        } else if (isActivityImages) {// activity
            galleryItems.clear();
            // The isActivityImages and isLbsImages fields are never set in this file. These
            // branches rely on them, and on imagePaths (and imageExtras for lbs), being assigned
            // from elsewhere before this runs.
            int len = imagePaths.length;
            int index = 0;
            for (int i = 0; i < imagePaths.length; i++) {
                String path = imagePaths[i];
                GalleryItem item = new GalleryItem();
                item.path = path;
                item.repeatCount = 1;
                item.groupIndex = i;
                item.groupSize = len;
                galleryItems.add(item);
                // The starting index is the item whose path equals the fileName argument. If no
                // item matches, it stays 0.
                if (path != null && path.equals(fileName)) {
                    index = i;
                }
            }
            galleryAdapter.setItems(galleryItems);
            refreshGalleryTitle();
            // The selection starts at the smallest multiple of len that is not below 150, so the
            // looping gallery can be swiped backwards from the start. For example, with len 4 the
            // offset is 152 and index 1 becomes 153.
            if (len > 1) {
                // smallest multiple of len not below 150
                int offset = len;
                while (offset < 150) {
                    offset += len;
                }
                index += offset;
            }
            gallery.setSelection(index);
        } else if (isLbsImages) {// lbs
            galleryItems.clear();
            int len = imagePaths.length;
            int index = 0;
            for (int i = 0; i < imagePaths.length; i++) {
                String path = imagePaths[i];
                GalleryItem item = new GalleryItem();
                item.path = path;
                item.repeatCount = 1;
                item.groupIndex = i;
                item.groupSize = len;
                // imageExtras must be at least as long as imagePaths.
                item.extra = imageExtras[i];
                galleryItems.add(item);
                if (path != null && path.equals(fileName)) {
                    index = i;
                }
            }
            galleryAdapter.setItems(galleryItems);
            refreshGalleryTitle();
            if (len > 1) {
                int offset = len;
                while (offset < 150) {
                    offset += len;
                }
                index += offset;
            }
            gallery.setSelection(index);
        } else if (isViewLocalImage) {// view multi image
            galleryItems.clear();
            // Paths come from the folder named by "multi_image_dir". The starting item is the one
            // equal to "multi_image_path".
            ArrayList<String> paths = MediaImageHelper.getPathsInFolder(
                    getActivity(), multiImageDir);
            int len = paths.size();
            int index = 0;
            int i = 0;
            for (i = 0; i < len; i++) {
                String path = paths.get(i);
                GalleryItem item = new GalleryItem();
                item.path = path;
                item.repeatCount = 1;
                item.groupIndex = i;
                item.groupSize = len;
                galleryItems.add(item);
                if (path != null && path.equals(multiImagePath)) {
                    index = i;
                }
            }
            galleryAdapter.setItems(galleryItems);
            refreshGalleryTitle();
            if (len > 1) {
                int offset = len;
                while (offset < 150) {
                    offset += len;
                }
                index += offset;
            }
            gallery.setSelection(index);
            // Local images need no async query, so the gallery, bar and background are shown
            // directly instead of through messages 8 and 10.
            gallery.setVisibility(View.VISIBLE);
            fullImageView.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            controlsVisible = true;
            // The bottom operations bar and its separator are hidden, so only the back button,
            // counter and checkbox remain.
            gestureLayout.setBackgroundColor(getResources().getColor(
                    R.color.black));
            separatorLine.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);

            // In local-image mode the counter moves to the left so it does not overlap the
            // checkbox.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) counterView
                    .getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            counterView.setLayoutParams(p);
        }
        // The reply button is revealed only when a conversation was passed in, because the reply
        // click needs inboxItem to choose a target screen.
        if (inboxItem != null) {
            final View btnReply = rootView
                    .findViewById(R.id.button_play_image_reply);
            btnReply.setVisibility(View.VISIBLE);
            btnReply.setOnClickListener(this);
        }
    }

    /**
     * Only stores the size. It must be called before onActivityCreated, which sizes the gallery
     * from these fields. Later changes go through updateScreenSize.
     */
    public final void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * The gallery is resized only when the size actually changed. The same padding is subtracted
     * as at creation.
     */
    public final void updateScreenSize(int w, int h) {
        if (screenWidth != w || screenHeight != h) {
            screenWidth = w;
            screenHeight = h;
            if (gallery != null) {
                // Uses updateViewSize rather than setViewSize, and subtracts the same 25dp padding
                // as at creation.
                gallery.updateViewSize(screenWidth,
                        screenHeight - paddingPx);
            }
            if (galleryAdapter != null) {
                galleryAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshGalleryTitle() {
        int count = galleryAdapter.getCount();
        // The counter becomes visible and any progress bar is hidden. The counter text itself is
        // set by message 4.
        counterView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void loadSpecialContacts() {
        // Private contacts are loaded only when the "sms_safe" preference is 0 and
        // "sms_safe_range" is 1, and only for a single-account service. Both preferences default
        // to "1".
        if (Integer.valueOf(
                AppContext.getPreference("sms_safe", String.valueOf(1))).intValue() == 0
                && Integer.valueOf(
                AppContext.getPreference("sms_safe_range", String.valueOf(1))).intValue() == 1) {
            Cursor cursor = null;
            try {
                // Only numbers with scontact_type 1 are read. Any exception is printed and leaves
                // the lists as far as they were filled.
                cursor = getActivity().getContentResolver().query(
                        SpecialContactsQuery.SpecialContactsTable.uri,
                        new String[] { "scontact_phone" }, "scontact_type=1",
                        null, null);
                if (cursor != null && cursor.getCount() > 0
                        && AppContext.getInstance().getYouniService() != null) {
                    try {
                        if (!AppContext.getInstance().getYouniService().isMultiAccount()) {
                            while (cursor.moveToNext()) {
                                String phone = cursor.getString(0);
                                // Each private number is turned into the system thread id, so it
                                // can be compared with the _id keys read by tokens 2 and 3.
                                long threadId = Telephony.Threads.getOrCreateThreadId(
                                        AppContext.getInstance(), phone);
                                // The normalized form is what archive mode compares against, using
                                // encodedAddress for the current conversation.
                                String address = ViewUtils.normalizeAddress(phone);
                                privateAddresses.add(address);
                                privateThreadIds.add("" + threadId);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // A failed query or service call leaves the private lists empty or partly filled,
                // and the image load still proceeds.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Type 0 queries the app's own threads table (token 3). Type 1 queries the system
     * conversations view (token 2), which then chains into type 0.
     */
    private void queryMessages(int type) {
        if (type == 0) {
            final Uri uri = Threads.ThreadColumns.CONTENT_URI;
            queryHandler.startQuery(3, null, uri, new String[] { "_id",
                    "date" }, null, null, "date asc");
        } else {
            // Column 0 (_id) becomes the thread key and column 1 the date in onQueryComplete. The
            // "simple" parameter is passed on the provider URI as given.
            Uri uri = Uri.parse("content://mms-sms/conversations")
                    .buildUpon()
                    .appendQueryParameter(
                            "simple", "true")
                    .build();
            queryHandler.startQuery(2, null,
                    uri, new String[] { "_id", "date" }, null, null, "date asc");
        }
    }

    /**
     * Type 0 targets yThreadId with token 4, and type 1 targets threadId with token 1. Only image
     * messages are matched: a ".jpg" subject and a body that begins with "[" or ends with "]".
     */
    private void queryImages(int type) {
        long threadId = -1;
        threadId = (type == 0) ? yThreadId : this.threadId;
        // The base URI depends on the chosen thread id. Type 1 uses threadId and type 0 uses
        // yThreadId.
        Uri uri = SmsHelper.getSmsBaseUri(threadId);
        int token = (type == 0) ? 4 : 1;
        // The projection order matters: onQueryComplete reads subject, body, address, date and
        // thread_id by position 1 to 5.
        queryHandler
                .startQuery(
                        token,
                        null,
                        uri,
                        new String[] { "_id", "subject", "body", "address",
                                "date", "thread_id" }, "(subject LIKE '%.jpg' )"
                                + " AND ((body LIKE '[%')" + " OR (body LIKE '%]'))",
                        null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Bitmaps are recycled with the view, and the downloader is cleared when it exists, so a
        // recreated view starts with an empty adapter cache.
        galleryAdapter.recycleBitmaps();
        if (imageLoader != null) {
            imageLoader.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            getActivity().onBackPressed();
            return;
        // Opening the panel hides the top bar. hideOperationsLayout restores the bar and marks
        // controls visible.
        case R.id.button_play_image_more:// more icon
            topBar.setVisibility(View.INVISIBLE);
            operationsLayout.setVisibility(View.VISIBLE);
            // Activity and lbs images hide the avatar, wallpaper and forward entries. The other
            // branch re-shows only avatar and wallpaper.
            if (isActivityImages || isLbsImages) {
                setWallpaperView.setVisibility(View.GONE);
                setAvatarView.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
            } else {
                setWallpaperView.setVisibility(View.VISIBLE);
                setAvatarView.setVisibility(View.VISIBLE);
            }
            return;
        case R.id.button_play_image_left:
            // Both arrow buttons go through message 7 instead of calling the gallery directly, so
            // the step is handled on the handler's queue.
            Message leftMessage = uiHandler.obtainMessage(7);
            leftMessage.arg1 = 1;
            leftMessage.arg2 = 0;
            leftMessage.sendToTarget();
            return;
        case R.id.button_play_image_right:
            Message rightMessage = uiHandler.obtainMessage(7);
            rightMessage.arg1 = 0;
            rightMessage.arg2 = 1;
            rightMessage.sendToTarget();
            return;
        case R.id.share:
            getActivity();
            ImageGallery.noop();
            return;
        case R.id.rotate_left:
            gallery.rotateCounterClockwise();
            return;
        case R.id.rotate_right:
            gallery.rotateClockwise();
            return;
        case R.id.zoomout:
            gallery.zoomOut();
            return;
        case R.id.zoom:
            gallery.zoomIn();
            return;
        case R.id.play_image_set_avatar:// set as avatar
            String path = gallery.getCurrentPath();
            if (TextUtils.isEmpty(path)) {
                path = currentPath;
            }
            if (!TextUtils.isEmpty(path)) {
                hideOperationsLayout();
                Uri uri = Uri.fromFile(new File(path));
                Intent intent = new Intent("com.android.camera.action.CROP");
                // Uri.fromFile never returns null here, so the temp-path fallback is never taken.
                intent.setDataAndType(uri == null ? Uri.fromFile(new File(
                        FileUtils.getTempImagePath())) : uri, "image/*");
                // The crop asks for a square 200x200 result returned inline. onActivityResult then
                // scales it to 400x400 before uploading.
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("return-data", true);
                // This preference is set before launching the crop activity and reset to 0 in
                // onActivityResult.
                AppContext.putPreference("temp_youni_call_activity",
                        String.valueOf(1));
                startActivityForResult(intent, 1);
            }
            return;
        case R.id.play_image_set_wallpaper:// set chat background
            String path1 = gallery.getCurrentPath();
            if (TextUtils.isEmpty(path1)) {
                path1 = currentPath;
            }
            if (!TextUtils.isEmpty(path1)) {
                hideOperationsLayout();
                Uri uri1 = Uri.fromFile(new File(path1));
                // The crop and background setting are handled by PictureIntents for this
                // conversation's identifyNumber, and then the viewer closes.
                PictureIntents.startCrop(getActivity(), identifyNumber, uri1,
                        "message");
                getActivity().onBackPressed();
            }
            return;
        case R.id.play_image_delete_zyzy:
            // The current path is returned to the caller under "delete" with RESULT_OK, and the
            // hosting activity finishes.
            Intent intent = new Intent();
            String path3 = gallery.getCurrentPath();
            if (TextUtils.isEmpty(path3)) {
                path3 = currentPath;
            }
            if (!TextUtils.isEmpty(path3)) {
                intent.putExtra("delete", path3);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            return;
        case R.id.play_image_save:
            String path2 = gallery.getCurrentPath();
            if (TextUtils.isEmpty(path2)) {
                path2 = currentPath;
            }
            if (!TextUtils.isEmpty(path2)) {
                hideOperationsLayout();
                if (gallery.savedPaths.contains(path2)) {
                    String name = gallery.savedPaths.get(path2);
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.play_image_saved, name),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A file that does not exist, for example a thumbnail whose full image was never
                // downloaded, is ignored without a toast.
                if (!(new File(path2)).exists()) {
                    return;
                }
                Time time = new Time();
                time.setToNow();
                // The extension is whatever follows the last dot, lowercased. The copy is named
                // after the current time, for example IMG_20240101_120000.jpg.
                String secondName = path2.substring(path2.lastIndexOf(".") + 1,
                        path2.length());
                // If the path has no dot, lastIndexOf gives -1, so the whole path is used as the
                // extension.
                secondName = secondName.toLowerCase();
                String name = time.format("IMG_%Y%m%d_%H%M%S.");
                name += secondName;
                getActivity();
                // The copy goes into downloadsDir under the time-based name. The source file is
                // left in place.
                FileUtils2.copyFile(path2, null, name,
                        AttachmentPaths.downloadsDir);
                name = AttachmentPaths.downloadsDir + File.separator + name;
                // Recording the copy against the source path lets message 4 mark this image as
                // saved whenever it is selected again.
                gallery.savedPaths.put(path2, name);
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.play_image_saved, name), Toast.LENGTH_SHORT)
                        .show();
                saved = true;
                // The media scanner broadcast makes the saved copy visible to gallery apps.
                String data = "file://" + name;
                getActivity().sendBroadcast(
                        new Intent(
                                "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                Uri.parse(data)));
            }
            return;
        case R.id.play_image_forward_zyzy:
            // The current image is passed to ZyzyEditActivity under "key_forward_image". Nothing
            // happens when there is no path.
            Intent intentForward = new Intent(getActivity(),
                    ZyzyEditActivity.class);
            String pathForward = gallery.getCurrentPath();
            if (TextUtils.isEmpty(pathForward)) {
                pathForward = currentPath;
            }
            if (!TextUtils.isEmpty(pathForward)) {
                intentForward.putExtra("key_forward_image", pathForward);
                startActivity(intentForward);
            }
            return;
        case R.id.play_image_forward:// share dialog
            String shareImagePath = gallery.getCurrentPath();
            // Unlike the other actions, the dialog opens even without a path. Its target is this
            // fragment, so its click handler can call hideOperationsLayout.
            ShareDialog.newInstance(this,
                    TextUtils.isEmpty(shareImagePath) ? currentPath
                            : shareImagePath).show(getFragmentManager(),
                    ShareDialog.class.getSimpleName());
            return;
        case R.id.play_image_cancel:
            hideOperationsLayout();
            return;
        case R.id.play_image_share:// publish to friends
            String shareImagePath1 = gallery.getCurrentPath();
            if (TextUtils.isEmpty(shareImagePath1)) {
                shareImagePath1 = currentPath;
            }
            if (!TextUtils.isEmpty(shareImagePath1)) {
                // The operations panel closes before PublishActivity opens with the image path and
                // "is_sale" set to false.
                hideOperationsLayout();
                Intent intent1 = new Intent(getActivity(),
                        PublishActivity.class);
                intent1.putExtra("extra_image_path",
                        shareImagePath1);
                intent1.putExtra("is_sale", false);
                startActivity(intent1);
            }
            return;
        case R.id.button_play_image_reply:
            if (inboxItem != null) {
                Intent intent2 = null;
                // Group items open the group chat screen. Muted items open the paper screen, multi
                // items open the group chat activity, and all others open a single chat.
                if (inboxItem.isGroup) {
                    intent2 = new Intent(getActivity(),
                            NewMucChatActivity.class);
                } else {
                    if (inboxItem.muted) {
                        intent2 = new Intent(getActivity(),
                                NewsPaperMsgsActivity.class);
                        // A muted item opens as a news paper. The last array element is "1" when
                        // there is no last message and "0" otherwise.
                        String paperName = inboxItem.displayName == null ? PaperManager
                                .resolveChannelName(PaperManager.loadPapers(), inboxItem.phoneNumber) : inboxItem.displayName;
                        String from = inboxItem.address;
                        // The robot id parsed from the address becomes the second entry of the
                        // "paper" array passed to the paper screen.
                        long idEntry = NewsUtils.parseRobotId(from);
                        String temp[] = new String[] {
                                paperName,
                                String.valueOf(idEntry),
                                inboxItem.status,
                                String.valueOf(inboxItem.lastMessage == null ? 1
                                        : 0) };
                        intent2.putExtra("paper", temp);
                    } else if (inboxItem.isMulti) {
                        intent2 = new Intent(getActivity(),
                                GroupChatActivity.class);
                    } else {
                        intent2 = new Intent(getActivity(), ChatActivity.class);
                    }
                }
                // The conversation is handed over as "item" with entrance 0, and the viewer
                // finishes so back returns past it.
                intent2.putExtra("item", inboxItem);
                intent2.putExtra("entrance", 0);
                startActivity(intent2);
                getActivity().finish();
            }
            return;
        }
    }

    /**
     * Closing the panel always shows the top bar and marks controls as visible.
     */
    private void hideOperationsLayout() {
        operationsLayout.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    /**
     * Returns true only when an open panel was just closed, so a caller can treat the event as
     * consumed.
     */
    public final boolean hideOperationsIfVisible() {
        if (operationsLayout.getVisibility() == View.VISIBLE) {
            hideOperationsLayout();
            return true;
        }
        return false;
    }

    /**
     * The view counts as already showing the tapped image when the gallery has no current path,
     * when the paths match exactly, or when the starting path was a thumbnail with the same file
     * name.
     */
    public final boolean isCurrentImageShown() {
        String current = gallery.getCurrentPath();
        boolean shown = false;
        if (current == null) {
            shown = true;
        } else if (current.equals(currentPath)) {
            shown = true;
        } else if (currentPath != null
                && currentPath.startsWith(AttachmentPaths.thumbnailDir)) {
            // File names are compared without regard to case. For example, a thumbnail dir/A.JPG
            // counts as shown when the gallery holds other/a.jpg.
            if (new File(currentPath).getName().equalsIgnoreCase(
                    new File(current).getName())) {
                shown = true;
            }
        }
        return shown;
    }

    /**
     * This handler runs the async query chain that builds the gallery list. The tokens mean: 2/3
     * load thread dates, and 1/4 load image messages.
     */
    private final class PlayImageQueryHandler extends AsyncQueryHandler {
        PlayImageQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(int token, Object obj,
                Cursor cursor) {
            // Reused for each row's date while tokens 2 and 3 fill threadDates.
            long time;
            switch (token) {
            case 2:
            case 3:
                // Token 2 (the mms-sms conversations query) starts a new threadDates map and then
                // chains into token 3. Token 3 adds to the map, unless it is the only source.
                if (token == 2 || (token == 3 && !SmsHelper.isSmsEnabled())) {
                    threadDates.clear();
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 0 is the thread key: _id for the conversations and threads
                        // queries, and sid for the archive query. It is read as a string to match
                        // the GalleryItem threadId.
                        String address = cursor.getString(0);
                        time = cursor.getLong(1);
                        // Threads belonging to private contacts are hidden, except the thread that
                        // is currently open. Archive mode matches on normalized addresses instead
                        // of thread ids.
                        if (!isArchive && (!privateThreadIds.contains(address) || address
                                .equals("" + threadId))) {
                            threadDates.put(address, time);
                        } else if (isArchive) {
                            if (!privateAddresses.contains(address)
                                    || address.equals("" + encodedAddress)) {
                                threadDates.put(address, time);
                            }
                        }
                    }
                    // The cursor is closed once all rows are read. A null cursor still lets the
                    // chain continue below.
                    cursor.close();
                }
                // The chain runs as conversations (2), then threads (3), then images (1 then 4).
                // Each step starts only after the previous one completes, so threadDates is full
                // before images are matched against it.
                if (token == 2) {
                    // Token 2 always runs the threads query next (token 3), which then starts the
                    // image queries.
                    queryMessages(0);
                } else {
                    if (!isArchive && (threadId != 0 || yThreadId != 0)) {
                        if (SmsHelper.isSmsEnabled()) {
                            queryImages(1);
                        } else {
                            queryImages(0);
                        }
                    } else if (isArchive && !TextUtils.isEmpty(address)) {
                        Uri uri = ArchiveDataStructs.Sms.CONTENT_URI;
                        PhoneNumberUtils2.formatNumber(address);
                        // The archive image query returns sid as column 5, which fills threadKey
                        // the same way thread_id does for SMS.
                        queryHandler.startQuery(
                                1, null, uri,
                                new String[] { "_id",
                                        "subject",
                                        "body",
                                        "address",
                                        "date",
                                        "sid" },
                                "(subject LIKE '%.jpg' )"
                                        + " AND ((body LIKE '[%')"
                                        + " OR (body LIKE '%]'))", null,
                                "date asc");
                    }
                }
                break;
            case 1:
            case 4:
                // Token 1 starts a new two-pass load by clearing the list. Token 4 appends the
                // second source to it, unless SMS is disabled, in which case token 1 never ran and
                // token 4 starts fresh.
                if (1 == token || (!SmsHelper.isSmsEnabled() && token == 4)) {
                    galleryItems.clear();
                }
                if (cursor != null) {
                    // Assigned for every image pass. Both tokens read the same column positions.
                    PlayImageFragment.this.cursor = cursor;
                    // Archive queries have a sixth "sid" column and SMS queries have a sixth
                    // "thread_id" column. Both fill threadKey from column 5. The
                    // getOrCreateThreadId fallback is only for cursors without that column.
                    boolean otherThreadId = PlayImageFragment.this.cursor.getColumnCount() > 5;
                    while (PlayImageFragment.this.cursor.moveToNext()) {
                        // The subject column holds the file path, and everything up to and
                        // including the first "]" is removed. For example, "x]a.jpg" becomes
                        // "a.jpg".
                        String path = PlayImageFragment.this.cursor.getString(1);
                        int index = path.indexOf("]");
                        if (index != -1) {
                            path = path.substring(index + 1);
                        }
                        GalleryItem item = new GalleryItem();
                        item.path = path;
                        // The address, body and date columns are copied into the item for the
                        // sort, the grouping and the message 4 bundle.
                        item.address = PlayImageFragment.this.cursor.getString(3);
                        item.body = PlayImageFragment.this.cursor.getString(2);
                        item.date = PlayImageFragment.this.cursor.getLong(4);
                        item.repeatCount = 1;
                        if (otherThreadId) {
                            item.threadId = PlayImageFragment.this.cursor.getString(5);
                        } else {
                            long threadId = Telephony.Threads.getOrCreateThreadId(
                                    AppContext.getInstance(), item.address);
                            item.threadId = "" + threadId;
                        }
                        Long itemThreadId = null;
                        // When no thread dates were loaded, every item gets threadDate -1 and is
                        // dropped by the check below.
                        if (threadDates != null && !threadDates.isEmpty()) {
                            itemThreadId = threadDates.get(item.threadId);
                        }
                        item.threadDate = itemThreadId != null ? itemThreadId
                                .longValue() : -1;
                        // An image is kept only if its thread appeared in threadDates. This drops
                        // threads that the private-contact filter excluded.
                        if (item.threadDate != -1) {
                            galleryItems.add(item);
                        }
                    }
                    cursor.close();
                    // Token 1 chains into the second image query (token 4). Only the token 4 pass
                    // sorts, groups and publishes the list.
                    if (token == 1) {
                        queryImages(0);
                    } else {
                        if (threadDates != null && !threadDates.isEmpty()) {
                            // Sorting happens only when thread dates were loaded. The comparator
                            // returns 0 only for items with the same thread and date. The grouping
                            // below depends on same-key items being adjacent.
                            Collections.sort(galleryItems, new Comparator() {
                                @Override
                                public final int compare(Object obj1,
                                        Object obj2) {
                                    GalleryItem item1 = (GalleryItem) obj1;
                                    GalleryItem item2 = (GalleryItem) obj2;
                                    if (item1.threadDate < item2.threadDate) {
                                        return -1;
                                    } else if (item1.threadDate > item2.threadDate) {
                                        return 1;
                                    } else if (item1.threadId
                                            .compareTo(item2.threadId) != 0) {
                                        return item1.threadId
                                                .compareTo(item2.threadId);
                                    } else if (item1.date < item2.date) {
                                        return -1;
                                    } else if (item1.date > item2.date) {
                                        return 1;
                                    }
                                    return 0;
                                }
                            });
                        }
                        // The loop below shrinks len as items are folded, so len always matches
                        // the list's current size.
                        int len = galleryItems.size();
                        int index = 0;
                        int group = 0;
                        int repeatCount = 0;
                        // Inside this loop lastThreadId holds the previous item's date, not a
                        // thread id, and it shadows the field of the same name.
                        long lastThreadId = 0;
                        boolean set = false;
                        String lastThreadKey = "";
                        int i = 0;
                        // Items arrive sorted by thread date, then thread key, then message date.
                        // Consecutive items with the same thread key form one group. An item with
                        // the same key and the same date as the previous one is folded into it,
                        // and the fold is counted in repeatCount.
                        while (i < len) {
                            GalleryItem item = galleryItems.get(i);
                            // When fileName is null, no item is matched here and currentIndex keeps
                            // its earlier value.
                            if (!set && fileName != null && fileName.equals(item.path)) {
                                index = i;
                                set = true;
                                currentIndex = index;
                            }
                            if (TextUtils.isEmpty(lastThreadKey)) {
                                lastThreadKey = item.threadId;
                                lastThreadId = item.date;
                                group++;
                                repeatCount = 1;
                            } else if (lastThreadKey.equals(item.threadId)) {
                                if (item.date != lastThreadId) {
                                    lastThreadId = item.date;
                                    group++;
                                    repeatCount = 1;
                                } else {
                                    // same thread and time: fold into the previous item
                                    galleryItems.remove(i);
                                    i--;
                                    len--;
                                    // After the removal, i points at the previous item, which
                                    // absorbs the fold. For example, three items sharing a key and
                                    // a date end up as one item with repeatCount 3.
                                    GalleryItem temp = galleryItems
                                            .get(i);
                                    temp.repeatCount++;
                                    repeatCount++;
                                }
                            } else {
                                // A new thread key closes the previous group, so each of its
                                // `group` items, counted back from i, gets groupSize and its
                                // position in the group. For example, with group 3 at i 7, the
                                // items at 6, 5 and 4 get indexInGroup 2, 1 and 0.
                                int j = 1;
                                while (j <= group) {
                                    GalleryItem temp = galleryItems
                                            .get(i - j);
                                    temp.groupSize = group;
                                    temp.groupIndex = group - j;
                                    j++;
                                }
                                lastThreadKey = item.threadId;
                                lastThreadId = item.date;
                                group = 1;
                                repeatCount = 1;
                            }
                            i++;
                        }
                        // This closes the last open group the same way, because the loop above
                        // only closes a group when the key changes. If galleryItems is empty,
                        // group is 0 and the loop does nothing.
                        for (int j = 1; j <= group; j++) {
                            GalleryItem temp = galleryItems.get(i
                                    - j);
                            temp.groupSize = group;
                            temp.groupIndex = group - j;
                            // Only the last item takes the last run's count, which matches the
                            // repeatCount built during folding.
                            if (j == 1) {
                                temp.repeatCount = repeatCount;
                            }
                        }
                        // If a loading dialog is showing, it is dismissed, and the top bar is
                        // asked to show after 200 ms.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            uiHandler.sendEmptyMessageDelayed(1, 200);
                            loadingDialog.dismiss();
                        }
                        galleryAdapter.setItems(galleryItems);
                        // updateItemCount returns the number of real items, while getCount returns
                        // the adapter's looping count.
                        int itemCount = galleryAdapter.updateItemCount();
                        len = galleryAdapter.getCount();
                        // The adapter count spans several copies of the item list so the gallery
                        // can scroll in both directions. Selection lands in the middle copy. For
                        // example, with 10 items and an adapter count of 300, itemLine is 30 and
                        // the selection is 15 * 10 + currentIndex.
                        int itemLine = itemCount == 0 ? 0 : len / itemCount;
                        gallery.setSelection(itemLine / 2 * itemCount
                                + currentIndex);
                        refreshGalleryTitle();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // The checkbox toggles the current path in selectedImages. If the same path is checked
        // twice, it is added twice.
        String path = gallery.getCurrentPath();
        if (TextUtils.isEmpty(path))
            path = currentPath;
        if (arg1) {
            selectedImages.add(path);
            DebugLog.log();
        } else {
            selectedImages.remove(path);
            DebugLog.log();
        }
    }

    /**
     * Returns the same list that the checkbox edits, not a copy.
     */
    public final ArrayList<String> getSelectedImages() {
        return selectedImages;
    }

    /**
     * A chooser of share targets for one image path. Its clicks act on the target fragment's
     * activity.
     */
    public static class ShareDialog extends DialogFragment {
        /**
         * The path goes into the arguments and the caller becomes the target fragment, so
         * onCreateDialog and its click handler can read both back later.
         */
        public static ShareDialog newInstance(Fragment target,
                String imagePath) {
            ShareDialog dialog = new ShareDialog();
            Bundle args = new Bundle();
            args.putString("extra_image_path", imagePath);
            dialog.setArguments(args);
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The Weibo entry follows WeChat when WeChat is listed, and otherwise takes index 2.
            // Both indices are recorded here so the click handler can map them back.
            int weiboPosition = 2;
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            Resources res = getResources();
            FragmentActivity activity = getActivity();
            if (activity == null) {
                // Builder creation comes before this null check, and getActivity() is called again
                // here.
                return null;
            }
            ArrayList<String> list = new ArrayList<String>();
            list.add(res.getString(R.string.dialog_share_image_to_contacts));
            list.add(res.getString(R.string.dialog_share_image_to_friends));
            WeixinHelper deviceInfo = new WeixinHelper(activity);
            // The weixin entry is listed only when that app is installed and its API is supported.
            // Only then does weixinIndex get a real position.
            if (deviceInfo.isWeixinInstalled() && deviceInfo.isWeixinApiSupported()) {
                list.add(res.getString(R.string.retweet_weixin));
                weixinIndex = 2;
                weiboPosition = 3;
            }
            list.add(res.getString(R.string.retweet_weibo));
            weiboIndex = weiboPosition;
            
            String[] items = list.toArray(new String[0]);
            
            builder.setTitle(R.string.dialog_share_image_title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                        int which) {
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        FragmentActivity activity = target.getActivity();
                        if (activity != null) {
                            Bundle args = getArguments();
                            String imagePath = args
                                    .getString("extra_image_path");
                            // The operations panel is hidden on the target before any share action
                            // runs. An empty path does nothing.
                            if (!TextUtils.isEmpty(imagePath)) {
                                if (target instanceof PlayImageFragment) {
                                    ((PlayImageFragment) target)
                                            .hideOperationsLayout();
                                }
                                // Positions 0 and 1 are fixed. The later entries are matched
                                // through weixinIndex and weiboIndex, which were recorded while
                                // the list was built.
                                if (which == 0) {// share to contacts
                                    Intent intent = new Intent(
                                            "com.quararex.youni.newchat.send");
                                    intent.setType("image/*");
                                    intent.putExtra(
                                            "forward_image",
                                            true);
                                    intent.putExtra(
                                            Intent.EXTRA_STREAM,
                                            Uri.fromFile(new File(
                                                    imagePath)));
                                    target.startActivity(intent);
                                } else if (which == 1) {// share to friends
                                    Intent intent = new Intent(
                                            activity,
                                            PublishActivity.class);
                                    intent.putExtra(
                                            "extra_image_path",
                                            imagePath);
                                    target.startActivity(intent);
                                } else if (which == weixinIndex) {
                                    // ShareUtils.shareFile receives the image path, and type 1 or
                                    // 2 selects the weixin or weibo target.
                                    ShareUtils.shareFile(activity,
                                            imagePath, "", null,
                                            1, null);
                                } else if (which == weiboIndex) {
                                    ShareUtils.shareFile(activity,
                                            imagePath, "", null,
                                            2,
                                            null);
                                }
                            }
                        }
                    }
                }
            });
            return builder.create();
        }

        /**
         * These start at -1, which never equals a list position, so the weixin branch cannot match
         * when its entry was not added.
         */
        private int weixinIndex = -1;
        private int weiboIndex = -1;
    }
}
