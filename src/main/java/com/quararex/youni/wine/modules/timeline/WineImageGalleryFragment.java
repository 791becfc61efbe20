/*
 * Shows a swipeable full-screen gallery of timeline media, one page per item, built from a
 * serialized list and a start index passed in the fragment arguments. The pager adapter builds a
 * GIF container or a zoomable image view for each page and sends its clicks and long clicks back
 * to the fragment. Page changes update currentIndex, currentPath and the dot indicator. A runnable
 * re-posted every 100 ms on the fragment's handler reads the download progress of currentPath to
 * show or fade the progress bar. A long click opens an action sheet to save, share, crop into an
 * uploaded profile picture, or crop as wallpaper, each working on the cached file found by
 * getCurrentImagePath.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ByteArrayRequest;
import com.quararex.youni.net.ResultCodeResponse;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.imageloader.MemoryCache;
import com.quararex.youni.wine.imageloader.ProgressTracker;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.modules.timeline.view.TimelineActionListener;
import com.quararex.youni.wine.modules.timeline.widget.IndicatorView;
import com.quararex.youni.wine.widget.ProgressIndicator;
import com.quararex.youni.wine.widget.gif.GifContainer;
import com.quararex.youni.wine.widget.imageview.ScaleableImageView;
import com.quararex.youni.wine.widget.imageview.WineViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WineImageGalleryFragment extends WineBaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, View.OnLongClickListener, ActionSheet.ActionSheetListener {

    /**
     * Optional callbacks told about page selection, refresh on resume and release on destroy;
     * every use checks it for null first.
     */
    private TimelineActionListener listener;
    /**
     * Created in onCreate and used only to schedule progressPoller; onResume and onDestroy remove
     * its pending posts.
     */
    private Handler handler;
    /**
     * Assigned only when the start index is in range and the list holds more than one item, so it
     * stays null for a single-item gallery.
     */
    private IndicatorView indicator;
    private ProgressIndicator progressIndicator;
    private ImagePagerAdapter adapter;
    private WineViewPager viewPager;
    /**
     * Page to restore in onResume; kept current by onPageSelected.
     */
    private int currentIndex = 0;
    /**
     * Last state reported by onPageScrollStateChanged; the poller shows the progress bar only
     * while this is idle.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Resource URL of the visible page, used as the key for ProgressTracker lookups.
     */
    private String currentPath;
    /**
     * Receives plain taps on pages through onClick(View).
     */
    private View.OnClickListener itemClickListener;
    /**
     * Last sheet shown, kept so canGoBack can cancel it.
     */
    private ActionSheet actionSheet;
    /**
     * Share-sheet position that triggers ShareUtils type 1; starts at -1, which no sheet position
     * matches, and becomes 3 when the optional fourth entry is listed.
     */
    int mucShareIndex = -1;
    /**
     * Position of the last share-sheet entry, 3 or 4 depending on whether the optional entry was
     * added; selects ShareUtils type 2.
     */
    int weiboShareIndex = -1;

    public final void setTimelineListener(TimelineActionListener _l) {
        listener = _l;
    }

    /**
     * Drives the progress bar from the tracker's value for currentPath and re-posts itself every
     * 100 ms until the fragment has no attached context or its callbacks are removed.
     */
    private Runnable progressPoller = new Runnable() {

        @Override
        public final void run() {
            if (WineImageGalleryFragment.this.attachedContext != null) {
                String p = currentPath;
                // Progress 1.0 counts as done; the value read here is used for the completion
                // test.
                float percent = ProgressTracker.getInstance().getProgress(p);
                progressIndicator.setProgress(ProgressTracker.getInstance().getProgress(p));
                // Only an exactly complete download hides the bar, and the 500 ms fade runs only
                // while the bar is still visible, so later ticks do not restart it.
                if (percent == 1.0f) {
                    if (progressIndicator.getVisibility() == View.VISIBLE) {
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(500L);
                        progressIndicator.setAnimation(animation);
                        progressIndicator.setVisibility(View.INVISIBLE);
                    }
                } else if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    progressIndicator.clearFocus();
                    progressIndicator.setVisibility(View.VISIBLE);
                }
                // Re-scheduling inside the attached-context check means the loop ends by itself
                // once the fragment detaches.
                handler.postDelayed(progressPoller, 100L);
            }
        }
    };

    /**
     * Packs the media list and start page into arguments so the framework can recreate the
     * fragment; onCreateView reads them back under the same "data" and "index" keys.
     */
    public static WineImageGalleryFragment newInstance(ArrayList<WineMedia> list, int index) {
        WineImageGalleryFragment fragment = new WineImageGalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", list);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final boolean canGoBack() {
        // Returns whatever the sheet's cancel returns, and false when no sheet has been shown yet.
        return actionSheet != null && actionSheet.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single poller loop even when the fragment resumes
        // several times.
        handler.removeCallbacks(progressPoller);
        handler.postDelayed(progressPoller, 100L);
        if (listener != null) {
            listener.refresh();
        }
        // Restores the page saved by onPageSelected; viewPager is assigned only when the start
        // index was within the list.
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling so the runnable no longer touches the views after destruction.
        handler.removeCallbacks(progressPoller);
        if (listener != null) {
            listener.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            TimelineActionListener current = listener;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restored from saved state the fragment detaches itself instead of rebuilding the
        // gallery from its arguments.
        if (savedInstanceState != null) {
            getFragmentManager().beginTransaction().detach(this).commit();
        }
        // The handler belongs to the thread running onCreate, the main thread, so the poller runs
        // where it may update views.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline_image_viewer, container, false);
        int index = getArguments().getInt("index");
        // The adapter keeps the start index so only that page is flagged as selected when its view
        // is set up.
        adapter = new ImagePagerAdapter(this, index);
        ArrayList<WineMedia> data = (ArrayList<WineMedia>) getArguments().getSerializable("data");
        adapter.setImages(data);
        WineViewPager pager = (WineViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // A 20 dp gap between pages converted to pixels with rounding; at density 3.0 this is 60 +
        // 0.5, truncated to 60.
        pager.setPageMargin((int) (getResources().getDisplayMetrics().density * 20 + 0.5f));
        pager.setPageMarginDrawable(new ColorDrawable(0xFF000000));
        pager.setCurrentItem(index);
        currentIndex = index;
        // An out-of-range start index leaves currentPath, viewPager and the indicator unset.
        if (index < data.size()) {
            currentPath = data.get(index).contentResourceUrl;
            pager.setOnPageChangeListener(this);
            viewPager = pager;
            // Dots are shown only for two or more items.
            if (data.size() > 1) {
                indicator = (IndicatorView) v.findViewById(R.id.indicator);
                indicator.setPageCount(data.size());
                indicator.setCurrentPage(index);
            }
        }
        progressIndicator = (ProgressIndicator) v.findViewById(R.id.progress);
        return v;
    }

    public final WineMedia getCurrentImage() {
        // Reads the adapter's copy of the list at the pager's current item, so viewPager must have
        // been assigned.
        return adapter.images.get(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        // Hides the bar as soon as dragging or settling starts; the poller shows it again once
        // idle if loading is not finished.
        if (progressIndicator != null && state != ViewPager.SCROLL_STATE_IDLE) {
            progressIndicator.clearFocus();
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        // Keeps currentIndex for onResume and switches currentPath so the poller tracks the newly
        // visible item.
        if (listener != null) {
            listener.selectItem(index);
        }
        currentIndex = index;
        indicator.setCurrentPage(index);
        currentPath = adapter.getImagePath(index);
    }

    /**
     * Longclick shows an action sheet asking user what is to be done with the
     * picture
     */
    @Override
    public boolean onLongClick(View paramView) {
        // The option list depends on isImage(); the chosen position reaches onClick(ActionSheet,
        // int), where 0 saves, 1 opens sharing, 2 crops for upload and 3 crops as wallpaper.
        String[] imageOps = getCurrentImage().isImage() ? getResources().getStringArray(
                R.array.wine_image_ops_for_gif) : getResources().getStringArray(
                R.array.wine_image_ops);
        actionSheet = ActionSheet.newInstance(imageOps, this, null);
        actionSheet.show(getFragmentManager());
        // Returning true consumes the long press so no plain click follows it.
        return true;
    }

    @Override
    public void onClick(ActionSheet paramActionSheet, int paramInt) {
        // Handles the main sheet's choice; every branch except sharing starts from the cached file
        // of the visible page.
        switch (paramInt) {
            case 0:
                // The name is built from the current time: "IMG_", the year, month and day, an
                // underscore, then hour, minute and second, so a save at 14:05:09 ends in
                // "_140509". Image type 1 gets ".gif", all others ".jpg".
                Time time = new Time();
                time.setToNow();
                String name;
                if (getCurrentImage().getImageType() == 1) {
                    name = time.format("IMG_%Y%m%d_%H%M%S.gif");
                }
                else {
                    name = time.format("IMG_%Y%m%d_%H%M%S.jpg");
                }
                getActivity();
                // Null or empty when neither the full resource nor the thumbnail is cached; then
                // nothing is saved and no toast appears.
                String savePath = getCurrentImagePath();
                if (TextUtils.isEmpty(savePath)) {
                    break;
                }
                // Copies into the downloads directory under the generated name; the toast and the
                // scan below use the same joined path.
                FileUtils2.saveFile(savePath, null, name, AttachmentPaths.downloadsDir);
                String fileSavedPath = AttachmentPaths.downloadsDir + File.separator + name;
                Toast.makeText(getActivity(), getResources().getString(R.string.play_image_saved, fileSavedPath), Toast.LENGTH_SHORT).show();
                // The media-scanner broadcast makes the new file visible to gallery apps.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileSavedPath)));
                break;
            case 1:
                // Builds the share sheet; its entry order fixes the positions handled below: 0
                // contact, 1 group chat, 2 publish, an optional 3, then the last entry.
                Resources res = attachedContext.getResources();
                WeixinHelper deviceInfo = new WeixinHelper(attachedContext);
                // Weixin is offered only when it is installed in a recent enough version
                boolean supportWeixin = false;
                if (deviceInfo.isWeixinInstalled()) {
                    int weixinVersion = deviceInfo.getWeixinSupportApi();
                    // The reported API value must be strictly greater than this fixed threshold
                    // for the option to be listed.
                    if (weixinVersion > 0x21020001) {
                        supportWeixin = true;
                    }
                }
                List<String> list = new ArrayList<String>();
                list.add(res.getString(R.string.retweet_contact));
                list.add(res.getString(R.string.retweet_muc));
                list.add(res.getString(R.string.retweet_now));
                // i is where the final entry lands: 3 without the optional entry, 4 with it.
                int i = 3;
                if (supportWeixin) {
                    list.add(res.getString(R.string.retweet_weixin));
                    mucShareIndex = 3;
                    i = 4;
                }
                weiboShareIndex = i;
                list.add(res.getString(R.string.retweet_weibo));
                actionSheet = ActionSheet.newInstance(list.toArray(new String[0]), new ActionSheet.ActionSheetListener() {
                    @Override
                    public final void onClick(ActionSheet paramActionSheet, int paramInt) {
                        // The media is read at tap time, so it is the page visible when the user
                        // chooses.
                        final WineMedia image = getCurrentImage();
                        if (paramInt == 0) {
                            Context context = getActivity();
                            if (context == null) {
                                return;
                            }

                            // Sends the cached file to the app's own chat-send action, preferring
                            // the full resource and falling back to the thumbnail; if neither is
                            // cached a toast is shown and nothing starts.
                            Intent intent = new Intent("com.quararex.youni.newchat.send");
                            intent.setType("image/*");
                            File imageFile = MediaFileUtils.getCacheFile(context, image.contentResourceUrl);
                            if (!imageFile.exists()) {
                                imageFile = MediaFileUtils.getCacheFile(context, image.contentThumbnailUrl);
                            }
                            if (!imageFile.exists()) {
                                AppContext.showToast(R.string.wine_no_resource_to_share, Toast.LENGTH_SHORT);
                                return;
                            }
                            android.net.Uri uril = Uri.fromFile(imageFile);
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, uril);
                            context.startActivity(intent);
                        }
                        else if (paramInt == 1) {
                            Context context = getActivity();
                            if (context == null) {
                                return;
                            }

                            // Same as position 0 but adds the select_muc_page flag to the intent.
                            Intent intent = new Intent("com.quararex.youni.newchat.send");
                            intent.setType("image/*");
                            File imageFile = MediaFileUtils.getCacheFile(context, image.contentResourceUrl);
                            if (!imageFile.exists()) {
                                imageFile = MediaFileUtils.getCacheFile(context, image.contentThumbnailUrl);
                            }
                            if (!imageFile.exists()) {
                                AppContext.showToast(R.string.wine_no_resource_to_share, Toast.LENGTH_SHORT);
                                return;
                            }
                            android.net.Uri uril = Uri.fromFile(imageFile);
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, uril);
                            intent.putExtra("select_muc_page", true);
                            context.startActivity(intent);
                        }
                        else if (paramInt == 2) {
                            // Opens the publish screen with the cached file path; returns quietly
                            // when nothing is cached.
                            String picPath = getCurrentImagePath();
                            if (TextUtils.isEmpty(picPath)) {
                                return;
                            }
                            Intent intent = new Intent(getActivity(), PublishActivity.class);
                            intent.putExtra("extra_image_path", picPath);
                            intent.putExtra("is_sale", false);
                            if (image.isImage()) {
                                intent.putExtra("is_gif", true);
                            }
                            startActivity(intent);
                        }
                        else if (paramInt == mucShareIndex) {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                ShareUtils.shareResource(activity, image, 1);
                            }
                        }
                        else if (paramInt == weiboShareIndex) {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                ShareUtils.shareResource(activity, image, 2);
                            }
                        }
                    }
                }, null);
                actionSheet.show(getFragmentManager());
                break;
            case 2:
                // Asks a crop activity for a square 1:1 cut returned inline as 200 by 200 pixels;
                // the result comes back to onActivityResult under request code 20000.
                String picPath = getCurrentImagePath();
                if (!TextUtils.isEmpty(picPath)) {
                    Uri uri = Uri.fromFile(new File(picPath));
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    if (uri == null)
                        uri = Uri.fromFile(new File(FileUtils.getTempImagePath()));
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 200);
                    intent.putExtra("outputY", 200);
                    intent.putExtra("return-data", true);
                    // Set to "1" before launching; onActivityResult resets it to "0".
                    AppContext.putPreference("temp_youni_call_activity", String.valueOf(1));
                    startActivityForResult(intent, 20000);
                }
                break;
            case 3:
                // Passes the cached file to PictureIntents.startCrop under the "default_wallpaper"
                // key.
                String picPath2 = getCurrentImagePath();
                if (!TextUtils.isEmpty(picPath2)) {
                    Uri wallpaperUri = Uri.fromFile(new File(picPath2));
                    WindowManager localWindowManager = (WindowManager) attachedContext
                            .getSystemService("window");
                    int screenWidth = localWindowManager.getDefaultDisplay().getWidth();
                    int screenHeight = localWindowManager.getDefaultDisplay().getHeight();
                    PictureIntents.startCrop(getActivity(), "default_wallpaper", wallpaperUri, "message");
                }
                break;
        }

    }
    
    /**
     * Writes the bitmap as JPEG at quality 100 to the temp JPEG path on a new background thread,
     * overwriting that file; a null bitmap does nothing, the call returns before the write ends,
     * and errors are only printed.
     */
    public static void saveBitmapToFile(final Bitmap bitmap) {
        if (bitmap != null) {
            new Thread() {
                @Override
                public final void run() {
                    super.run();
                    File localFile = new File(FileUtils.getTempJpegPath());
                    FileOutputStream localFileOutputStream = null;
                    try {
                        localFileOutputStream = new FileOutputStream(localFile);
                        // Flushes only when compress reports success; the finally block closes the
                        // stream in every case.
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                localFileOutputStream))
                            localFileOutputStream.flush();
                    } catch (FileNotFoundException localFileNotFoundException) {
                        localFileNotFoundException.printStackTrace();
                    } catch (IOException localIOException) {
                        localIOException.printStackTrace();
                    } finally {
                        if (localFileOutputStream != null)
                            try {
                                localFileOutputStream.close();
                            } catch (IOException localIOException7) {
                                localIOException7.printStackTrace();
                            }
                    }
                }
            }.start();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resets the flag set before the crop, whatever the request code.
        AppContext.putPreference("temp_youni_call_activity", "0");
        switch (requestCode) {
            case 20000:
                // Only request 20000 is handled; the cropped bitmap comes from the "data" extra,
                // and a missing intent or bitmap ends silently.
                if (data != null) {
                    final Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    if (bitmap != null) {
                        final Context activity = getActivity();
                        // The upload happens only after the user confirms in this dialog.
                        new WineAlertDialog.Builder(activity)
                                .setTitleResId(R.string.settings_confirm_pic_title)
                                .setMessageResId(R.string.settings_confirm_pic)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface paramDialogInterface,
                                                    int paramInt) {
                                                ByteArrayRequest request = new ByteArrayRequest();
                                                // The 200 by 200 crop is scaled to 400 by 400
                                                // without filtering before the source is recycled;
                                                // the scaled copy is what gets compressed, uploaded
                                                // and saved.
                                                final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 400, 400, false);
                                                if (bitmap != null) {
                                                    bitmap.recycle();
                                                }
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                                request.setPayload(stream.toByteArray());
                                                ApiRequests
                                                        .uploadUserData(
                                                                request,
                                                                new HttpCallback<ByteArrayRequest, ResultCodeResponse>() {
                                                                    @Override
                                                                    public final void onResponse(
                                                                            HttpRequest<ByteArrayRequest> request,
                                                                            HttpResponse<ResultCodeResponse> response) {
                                                                        ResultCodeResponse resp = response
                                                                                .getMessage();
                                                                        // Success needs both a zero body length and a result
                                                                        // code of 0; anything else, including a missing
                                                                        // message, shows the failure toast.
                                                                        if (response
                                                                                .getBodyLength() == 0
                                                                                && resp != null
                                                                                && resp
                                                                                        .getResultCode() == 0) {
                                                                            // The local copy is written only after the server
                                                                            // accepts the upload.
                                                                            WineImageGalleryFragment
                                                                                    .saveBitmapToFile(scaled);
                                                                            Toast.makeText(
                                                                                    activity,
                                                                                    R.string.settings_modification_succeeded,
                                                                                    Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                        }
                                                                        else {
                                                                            Toast.makeText(
                                                                                    activity,
                                                                                    R.string.settings_modification_failed,
                                                                                    Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public final void onError(
                                                                            Exception e,
                                                                            String paramString) {
                                                                        // A transport error shows the same failure toast as
                                                                        // a rejected response.
                                                                        Toast.makeText(
                                                                                activity,
                                                                                R.string.settings_modification_failed,
                                                                                Toast.LENGTH_SHORT)
                                                                                .show();
                                                                    }
                                                                }, null, activity);
                                            }
                                        })
                                .setNegativeButton(R.string.alert_dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface paramDialogInterface,
                                                    int paramInt) {
                                            }
                                        }).show();
                    }
                }
                break;
        }
    }

    /**
     * Holds its own copy of the media list and reaches the fragment through a weak reference, so
     * the adapter does not keep the fragment alive.
     */
    private static final class ImagePagerAdapter extends PagerAdapter {

        WeakReference<WineImageGalleryFragment> fragmentRef;

        public ImagePagerAdapter(WineImageGalleryFragment fragment, int selectedIndex) {
            fragmentRef = new WeakReference<WineImageGalleryFragment>(fragment);
            this.selectedIndex = selectedIndex;
        }

        /**
         * Filled by setImages and read directly by getCurrentImage.
         */
        ArrayList<WineMedia> images = new ArrayList<WineMedia>();
        /**
         * Start page passed in by the fragment; compared with each position in instantiateItem.
         */
        private int selectedIndex;

        public final void setImages(ArrayList<WineMedia> images) {
            // Clearing then copying means later changes to the caller's list do not reach the
            // pager.
            this.images.clear();
            this.images.addAll(images);
        }

        public final String getImagePath(int index) {
            return images.get(index).contentResourceUrl;
        }

        @Override
        public final int getCount() {
            return images.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Each page's key is the view itself, since instantiateItem returns the view it adds.
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // isImage() selects a GifContainer; otherwise a ScaleableImageView is built. Both get
            // id (position + 1) * 1000, so position 0 gets 1000 and position 2 gets 3000, a
            // distinct non-zero id per page.
            if (images.get(position).isImage()) {
                GifContainer gifContainer = new GifContainer(fragmentRef.get().getActivity());
                gifContainer.setId((position + 1) * 1000);
                gifContainer.setOnLongClickListener(fragmentRef.get());
                gifContainer.setOnClickListener(fragmentRef.get());
                WineMedia media = images.get(position);
                float density = container.getContext().getResources().getDisplayMetrics().density;
                // Media size scaled by screen density and truncated; a width of 120 at density 2.0
                // gives 240 pixels.
                int w = (int) (media.getWidth() * density);
                int h = (int) (density * media.getHeight());
                // A thumbnail already in the memory cache is shown first while the GIF is loaded
                // from the resource URL.
                Bitmap b = MemoryCache.getInstance().get(media.contentThumbnailUrl);
                if (b != null) {
                    gifContainer.setBitmap(b);
                }
                gifContainer.setGif(media.contentResourceUrl, w, h);
                container.addView(gifContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return gifContainer;
            }
            else {
                ScaleableImageView scaleableImageView = new ScaleableImageView(fragmentRef.get()
                        .getActivity());
                scaleableImageView.setId((position + 1) * 1000);
                // The flag is true only for the start page.
                scaleableImageView.setMedia(images.get(position), selectedIndex == position);
                scaleableImageView.setOnImageLongClickListener(fragmentRef.get());
                scaleableImageView.setOnImageClickListener(fragmentRef.get());
                container.addView(scaleableImageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return scaleableImageView;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a listener is set through setItemClickListener.
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    public final void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    final String getCurrentImagePath() {
        // Looks up the cache file for the full resource, then for the thumbnail, and returns null
        // when neither exists; save, publish and both crops depend on this.
        WineMedia item = getCurrentImage();
        File file = MediaFileUtils.getCacheFile(attachedContext, item.contentResourceUrl);
        if (!file.exists()) {
            file = MediaFileUtils.getCacheFile(attachedContext, item.contentThumbnailUrl);
        }
        if (!file.exists()) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
