/*
 * Builds share requests for plain text, local image files, chat messages and feed resources, and
 * sends them to the entry activity picked by an integer target: 1 for WXEntryActivity, 2 or 4 for
 * WeiboEntryActivity. shareMessage, shareResource and shareWineResource turn their content into
 * text, a file path or a link, and most paths then go through shareFeed or shareFile. For Weibo,
 * those two add a prefix and fit the text to 140 characters with the feed's share URL appended.
 * Text longer than 140 goes to ShareTextTask, which uploads it on a worker thread and finishes the
 * dispatch itself. The remaining helpers turn bitmaps into JPEG bytes and 150-pixel thumbnails.
 */
package com.quararex.youni.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.share.WeiboEntryActivity;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.WineTextUploader;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import junit.framework.Assert;

/**
 * Utilities for sharing messages and feeds to Weibo & Weixin
 * 
 */
public final class ShareUtils {

    /**
     * Share text, optionally with a feed, to Weixin or Weibo
     * 
     * @param context
     * @param text
     * @param feed
     * @param shareTarget
     * @param validityTime
     *            callback url passed along with the share
     */
    public static void shareFeed(Context context, String text, WineResource feed, int shareTarget, String validityTime) {
        // A null context makes the call do nothing. The action and extra keys must match what the
        // entry activities read: this method sends type 0, shareFile sends 1, and the link branch
        // of shareWineResource sends 2.
        if (context != null) {
            Class<? extends Activity> cls = ShareTargets.getActivityClass(shareTarget);
            Intent intent = new Intent(context, cls);
            intent.setAction("com.quararex.youni.share_to_weixin");
            intent.putExtra("share_to_weixin_type", 0);
            intent.putExtra("share_callback_url", validityTime);
            if (feed != null) {
                intent.putExtra("share_to_weixin_feed", feed);
            }
            intent.putExtra("share_target", shareTarget);

            // For Weibo, the text becomes the prefix string, a space and the text; a null text
            // yields the prefix alone.
            String finalText = text;
            if (isWeiboTarget(shareTarget)) {
                finalText = text != null ? context.getResources().getString(R.string.share_to_weibo_prefix)
                        + " " + text
                        : context.getResources().getString(R.string.share_to_weibo_prefix);
                             
                if (feed != null) {
                    String url = MediaFileUtils.buildShareUrl(context, feed);
                    // Room left for text before a space and the URL. For example, a 40-character
                    // URL leaves 99, so a 120-character text is cut to 99 and the result is 99 + 1
                    // + 40 = 140 characters.
                    int length = 140 - url.length() - 1;
                    if (finalText.length() > length) { //截断
                        finalText = finalText.substring(0, length);
                    }
                    finalText = finalText + " " + url;
                }
            }

            // Only reachable with a null feed, because the branch above keeps the feed case at 140
            // characters. The task sets the share text on the intent and starts the share itself,
            // so nothing else is done here.
            if (isWeiboTarget(shareTarget) && finalText.length() > 140) {
                new ShareTextTask(context, finalText, intent).start();
            } else if (isWeiboTarget(shareTarget)
                    && (!com.sina.weibo.sdk.a_2.a(context, "YOUR_WEIBO_APP_KEY", false).b()
                    || (shareTarget & 4) > 0)) {
                // Weibo targets take this route when the check on a_2's result is false or the
                // target is 4. The text, feed and callback value go into a b_2 with an empty file
                // path, and the intent built above is never started.
                com.weibo.net.a.c.a((Activity) context, new com.weibo.net.a.b_2(finalText , "", feed, validityTime, shareTarget));
            } else {
                // Weixin targets, and Weibo targets that meet neither condition, start the entry
                // activity directly. When context is an Activity, ShareTargets' request code
                // routes the result back to that caller.
                intent.putExtra("share_to_weixin_text", finalText);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, ShareTargets.getRequestCode(shareTarget));
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Share file to Weixin or Weibo
     * 
     * @param context
     * @param filePath
     * @param text
     * @param feed
     * @param shareTarget
     * @param validityTime
     *            callback url passed along with the share
     */
    public static void shareFile(Context context, String filePath, String text, WineResource feed, int shareTarget, String validityTime) {
        // Mirrors shareFeed but sends type 1 with the file path. Unlike shareFeed, an empty or
        // null Weibo text is replaced by the default share text instead of the bare prefix.
        if (context != null) {
            Class<? extends Activity> cls = ShareTargets.getActivityClass(shareTarget);
            Intent intent = new Intent(context, cls);
            intent.setAction("com.quararex.youni.share_to_weixin");
            intent.putExtra("share_to_weixin_type", 1);
            intent.putExtra("share_to_weixin_file_path", filePath);
            intent.putExtra("share_callback_url", validityTime);
            if (feed != null) {
                intent.putExtra("share_to_weixin_feed", feed);
            }
            intent.putExtra("share_target", shareTarget);

            String finalText = text;
            if (isWeiboTarget(shareTarget)) {
                if (!TextUtils.isEmpty(text)) {
                    finalText = text != null ? context.getResources().getString(R.string.share_to_weibo_prefix)
                            + " " + text
                            : context.getResources().getString(R.string.share_to_weibo_prefix);
                } else {
                    finalText = context.getResources().getString(R.string.wine_share_default_text);
                }

                if (feed != null) {
                    String url = MediaFileUtils.buildShareUrl(context, feed);

                    //截断
                    int length = 140 - url.length() - 1;
                    // Same 140-character budget as shareFeed: the text is cut to 140 minus the URL
                    // length minus one, then a space and the URL are appended.
                    if (finalText.length() > length) {
                        finalText = finalText.substring(0, length);
                    }

                    finalText = finalText + " " + url;
                } else {
                    // 文字过长时先上传，再分享
                    if (finalText.length() > 140) {
                        // Without a feed, over-long text goes to ShareTextTask, which reads the
                        // file path back from the intent. Returning here stops the activity from
                        // also being started by this method.
                        new ShareTextTask(context, finalText, intent).start();
                        return;
                    }
                }

                // When the check on a_2's result is false or the target is 4, the text and file
                // path go to c.a inside a b_2, and the method returns without starting the intent.
                if (!com.sina.weibo.sdk.a_2.a(context, "YOUR_WEIBO_APP_KEY", false).b()
                        || shareTarget == 4) {
                    if (TextUtils.isEmpty(finalText)) {
                        finalText = context.getResources().getString(R.string.wine_share_default_text);
                    }

                    com.weibo.net.a.c.a((Activity) context, new com.weibo.net.a.b_2(finalText, filePath, feed, validityTime, shareTarget));
                    return;
                }

            }
            // Reached by Weixin targets, and by Weibo targets that fit in 140 characters and fail
            // the condition above.
            intent.putExtra("share_to_weixin_text", finalText);
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, ShareTargets.getRequestCode(shareTarget));
            } else {
                context.startActivity(intent);
            }
        }
    }
    
    /**
     * Targets 2 and 4 both count as Weibo; ShareTargets maps both to the same activity and request
     * code.
     */
    public static boolean isWeiboTarget(int shareTarget) {
        return shareTarget == 2 || shareTarget == 4;
    } 

    /**
     * Share message to Weixin or Weibo
     * 
     * @param context
     * @param message
     * @param shareTarget
     */
    public static void shareMessage(Context context, MessageItem message, int shareTarget) {
        // A null message shares nothing. Attachment type -1 shares the display body as text; any
        // other type reads the subject as the attachment's file path.
        if (message != null) {
            if (message.getAttachmentType() == -1) {
                shareFeed(context, message.getDisplayBody(), null, shareTarget, null);
            } else {
                String filePath = message.getSubject();
                if (AttachmentHelper.isJpegFile(filePath)) {
                    String path = "";
                    if (message.getAttachmentType() == 15) {
                        // Type 15 keeps only what follows the last colon, so "x:/a/b.jpg" gives
                        // "/a/b.jpg". With no colon the whole subject is kept, because lastIndexOf
                        // returns -1 and the substring starts at 0.
                        path = filePath.substring(filePath.lastIndexOf(":") + 1);
                    } else {
                        // Other JPEGs are resolved through the attachment image or thumbnail
                        // directory. A file in neither, or a null URI, leaves the path empty and
                        // nothing is shared.
                        if (FileUtils2.isInDir(filePath, AttachmentPaths.attachmentImageDir)) {
                            Uri fileUri = AttachmentHelper.getImageFileUri(filePath);
                            if (fileUri != null) {
                                path = fileUri.getPath();
                            }
                        } else if (FileUtils2.isInDir(filePath, AttachmentPaths.thumbnailDir)) {
                            Uri fileUri = AttachmentHelper.getThumbnailFileUri(filePath);
                            if (fileUri != null) {
                                path = fileUri.getPath();
                            }
                        }
                    }
                    String text = message.getDisplayBody();
                    if (!TextUtils.isEmpty(path)) {
                        shareFile(context, path, text, null, shareTarget, null);
                    }
                } else if (AttachmentHelper.isTextFile(filePath) && FileUtils2.isInDir(filePath, AttachmentPaths.textDir)) {

                    String text = AttachmentHelper.getFullDisplayText(filePath);
                    // Only target 2 pre-cuts the text, so that prefix, space, text, space and
                    // label total 140 once shareFeed adds the prefix. With a 4-character prefix
                    // and a 30-character label, the text is cut to 104, giving 4 + 1 + 104 + 1 +
                    // 30 = 140, so shareFeed skips the upload task.
                    if (shareTarget == 2) {
                        String longUrl = message.getAttachmentLabel();
                        String prefix = context.getResources().getString(R.string.share_to_weibo_prefix);
                        text = text.substring(0, 139 - longUrl.length() - prefix.length() - 1);
                        text = text + " " + longUrl;
                    }
                    shareFeed(context, text, null, shareTarget, null);
                }
            }

        }
    }

    /**
     * Worker thread created when Weibo text exceeds 140 characters. It changes the intent it is
     * given and then completes the share itself, so whoever creates it must not also start that
     * intent.
     */
    public static final class ShareTextTask extends Thread {
        private Context context;

        private String text;

        private Intent intent;

        public ShareTextTask(Context context, String text, Intent intent) {
            this.context = context;
            this.text = text;
            this.intent = intent;
        }

        @Override
        public final void run() {
            String text = this.text;
            // The upload runs on this worker thread. An empty or null URL falls back to the
            // untrimmed text.
            String url = WineTextUploader.uploadTextAndGetUrl(context, text);
            if (!TextUtils.isEmpty(url)) {
                // Keeps the first 140 minus URL length minus one characters and appends a space
                // and the URL. A 22-character URL keeps 117 characters, for 140 in total.
                int length = 140 - url.length() - 1;
                text = text.substring(0, length);
                text += " ";
                text += url;
                intent.putExtra("share_to_weixin_text", text);
            } else {
                intent.putExtra("share_to_weixin_text", this.text);
            }

            // The target is read back from the intent, where shareFeed and shareFile stored it.
            // The default -1 fails the Weibo test and leads to the intent being started.
            final int shareTarget = intent.getIntExtra("share_target",
                    -1);
            // Same condition as in shareFeed. This branch casts context to Activity and posts the
            // call to its UI thread, rebuilding the arguments from intent extras. When shareFeed
            // created the task, no file path extra exists, so filePath is null.
            if (ShareUtils.isWeiboTarget(shareTarget)
                    && (!com.sina.weibo.sdk.a_2.a(context, "YOUR_WEIBO_APP_KEY", false).b()
                            || shareTarget == 4)) {
                // 在UI线程中发起微博分享
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = intent.getStringExtra("share_to_weixin_text");
                        String validityTime = intent.getStringExtra("share_callback_url");
                        String filePath = intent.getStringExtra("share_to_weixin_file_path");
                        WineResource feed = intent.getParcelableExtra("share_to_weixin_feed");
                        com.weibo.net.a.c.a((Activity) context, new com.weibo.net.a.b_2(text, filePath, feed, validityTime, shareTarget));
                    }
                });
            } else {
                // Otherwise the intent, now carrying the share text, is started from this worker
                // thread.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent,
                            ShareTargets.getRequestCode(shareTarget));

                } else {
                    context.startActivity(intent);
                }

            }
        }
    }

    /**
     * Share resource file to Weixin or Weibo
     * 
     * @param context
     * @param mediaUrls
     * @param shareTarget
     */
    public static void shareResource(Context context, WineMedia mediaUrls, int shareTarget) {
        // Prefers the cached full media file over its thumbnail and copies the chosen one as
        // share.jpg into a youni folder on external storage. It then shares that copy with empty
        // text and no feed. With neither file cached, only a toast is shown.
        File contentFile = MediaFileUtils.getCacheFile(context, mediaUrls.contentResourceUrl);
        File thumbnailFile = MediaFileUtils.getCacheFile(context, mediaUrls.contentThumbnailUrl);
        if (contentFile.exists() || thumbnailFile.exists()) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
                    + "youni";
            if (contentFile.exists()) {
                FileUtils2.copyToDirectory(contentFile.getAbsolutePath(), "share.jpg", dir);
                shareFile(context, dir + File.separatorChar + "share.jpg", "", null, shareTarget, null);
            } else {
                FileUtils2.copyToDirectory(thumbnailFile.getAbsolutePath(), "share.jpg",
                        dir);
                shareFile(context, dir + File.separatorChar + "share.jpg", "", null, shareTarget, null);
            }
        } else {
            AppContext.showToast(R.string.wine_no_resource_to_share, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Share WineResource to Weixin or Weibo
     * 
     * @param context
     * @param feed
     * @param shareTarget
     */
    public static void shareWineResource(Context context, WineResource feed, int shareTarget) {
        // Picks a strategy by feed.type: 2 shares a cached image file; 3 shares a link, through
        // shareFeed for Weibo or a type-2 intent for Weixin; 1 shares text with the feed; any
        // other type does nothing. Feeds with an external community swap their content for the
        // reward text carrying the per-forward price.
        String text = feed.content;
        if (feed.hasExtCommunity()) { // 社区悬赏
            text = context.getString(R.string.wine_share_reward_text, String.valueOf(feed.perForwardPrice));
        }
        if (feed.type == 2) {
            String contentUrl = feed.contentUrl;
            String thumbnailUrl = feed.thumbnailUrl;
            // The first media entry, when present, overrides the feed's own content and thumbnail
            // URLs.
            if (feed.medias != null && !feed.medias.isEmpty()) {
                WineMedia mediaUrls = feed.medias.get(0);
                contentUrl = mediaUrls.contentResourceUrl;
                thumbnailUrl = mediaUrls.contentThumbnailUrl;
            }
            File contentFile = MediaFileUtils.getCacheFile(context, contentUrl);
            File thumbnailFile = MediaFileUtils.getCacheFile(context, thumbnailUrl);
            if (contentFile.exists() || thumbnailFile.exists()) {
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
                        + "youni";
                // Same copy-to-share.jpg step as shareResource, but text and feed are passed on,
                // so Weibo shares get the feed's share URL appended.
                if (contentFile.exists()) {
                    FileUtils2.copyToDirectory(contentFile.getAbsolutePath(), "share.jpg", dir);
                    shareFile(context, dir + File.separatorChar + "share.jpg", text, feed, shareTarget, null);
                } else {
                    FileUtils2.copyToDirectory(thumbnailFile.getAbsolutePath(), "share.jpg",
                            dir);
                    shareFile(context, dir + File.separatorChar + "share.jpg", text, feed, shareTarget, null);
                }
            } else {
                AppContext.showToast(R.string.wine_no_resource_to_share, Toast.LENGTH_SHORT);
            }
        } else if (feed.type == 3) {
            // The thumbnail path stays null when the thumbnail is not cached; the extra is set
            // either way.
            File thumbnailFile = MediaFileUtils.getCacheFile(context, feed.thumbnailUrl);
            String thumbnailPath = null;
            if (thumbnailFile.exists()) {
                thumbnailPath = thumbnailFile.getAbsolutePath();
            }

            String url = feed.contentUrl;
            // Resets text to feed.content, so the reward text chosen above does not reach this
            // type.
            text = feed.content;

            if (context != null) {

                if (feed != null) {
                    // The built share URL replaces feed.contentUrl as the link sent to Weixin.
                    url = MediaFileUtils.buildShareUrl(context, feed);
                }

                // For Weibo, empty text gets the video default text; shareFeed then adds the
                // prefix and appends the same share URL.
                if (ShareUtils.isWeiboTarget(shareTarget)) {
                    if (TextUtils.isEmpty(text)) { // 没有文字
                        text = context.getResources().getString(R.string.wine_share_video_default_text);
                    }
                    ShareUtils.shareFeed(context, text, feed, shareTarget, null);
                } else {
                    Class<? extends Activity> clz = ShareTargets.getActivityClass(shareTarget);
                    Intent intent = new Intent(context, clz);
                    intent.setAction("com.quararex.youni.share_to_weixin");
                    // Type 2 marks a link share: a URL, title and thumbnail path are sent instead
                    // of share text, with an empty description.
                    intent.putExtra("share_to_weixin_type",
                            2);
                    intent.putExtra("share_to_weixin_url", url);
                    intent.putExtra("share_to_weixin_title", text);
                    intent.putExtra("share_to_weixin_description", "");
                    intent.putExtra("share_to_weixin_thumbnail_path",
                            thumbnailPath);
                    intent.putExtra("share_target", shareTarget);

                    if (feed != null) {
                        intent.putExtra("share_to_weixin_feed", feed);
                    }

                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent,
                                ShareTargets.getRequestCode(shareTarget));
                    } else {
                        context.startActivity(intent);
                    }
                }
            }

        } else if (feed.type == 1) {
            shareFeed(context, text, feed, shareTarget, null);
        }
    }

    /**
     * Generate bytes from bitmap
     * 
     * @param bmp
     * @param notDeflate
     * @return
     */
    public static byte[] toJpegBytes(Bitmap bmp, boolean notDeflate) {
        // Encodes at JPEG quality 100 and recycles the bitmap, so the caller must not use bmp
        // afterwards. A failure to close the stream is printed, and the bytes are still returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        bmp.recycle();
        byte[] bytes = baos.toByteArray();

        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 縮略圖構造方法
     * 
     * @param file
     *            縮略圖源文件
     * @param round
     *            未使用，邊長固定為150
     * @param round2
     *            未使用，邊長固定為150
     * @param crop
     *            是否需要截成正方形
     * @return
     */
    public static Bitmap extractThumbnail(String file, int round, int round2, boolean crop) {
        // The path must be non-null and non-empty, or the assertion throws. The first decode only
        // reads the image bounds into opts; the requested sizes are then overridden to 150x150.
        final String LOGTAG = "WeiXinUtil"; 
        Assert.assertTrue(file != null && !file.equals(""));
        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            opts.inJustDecodeBounds = true;
            bm = BitmapFactory.decodeFile(file, opts);
            if (bm != null) {
                bm.recycle();
            }

            // Caluate
            round = round2 = 150;
            Log.d(LOGTAG, "extractThumbNail: round=" + round + "x" + round2 + ", crop=" + crop);
            final double beY = opts.outHeight * 1.0 / round2;
            final double beX = opts.outWidth * 1.0 / round;

            Log.d(LOGTAG, "extractThumbNail: extract beX = " + beX + ", beY = " + beY);
            // When cropping, the sample size is the smaller scale ratio, floored, so dividing by
            // it keeps the short side at or above 150; otherwise it is the larger ratio. A
            // 3000x2000 image gives beX 20 and beY 13.3, so 13 with crop and 20 without.
            opts.inSampleSize = (int) (crop ? (beY > beX ? beX : beY) : (beY < beX ? beX : beY));
            if (opts.inSampleSize <= 1) {
                opts.inSampleSize = 1;
            }
            
            // 需要控制大小
            int MAX_SIZE = 2764800;
            // Raises the sample size until the pixel count divided by it is at most 2764800. In
            // the example, 6,000,000 / 13 ≈ 461,538, so nothing changes.
            while (opts.outHeight * opts.outWidth / opts.inSampleSize > MAX_SIZE) {
                opts.inSampleSize++;
            }

            // Required size
            int rWidth, rHeight;
            // The output is exactly 150 on the side matching the chosen ratio, and the other side
            // keeps the aspect ratio. The example gives 225x150 with crop and 150x100 without.
            if (crop) {
                if (beY > beX) {
                    rWidth = round;
                    rHeight = (int) (opts.outHeight * (double) round / opts.outWidth);
                } else {
                    rHeight = round2;
                    rWidth = (int) (opts.outWidth * (double) round2 / opts.outHeight);
                }
            } else {
                if (beY < beX) {
                    rWidth = round;
                    rHeight = (int) (opts.outHeight * (double) round / opts.outWidth);
                } else {
                    rHeight = round2;
                    rWidth = (int) (opts.outWidth * (double) round2 / opts.outHeight);
                }
            }

            // Bitmap
            opts.inJustDecodeBounds = false;
            Log.i(LOGTAG, "bitmap required size=" + rWidth + "x" + rHeight + ", orig="
                + opts.outWidth + "x" + opts.outHeight + ", sample=" + opts.inSampleSize);
            Bitmap bm2 = BitmapFactory.decodeFile(file, opts);
            if (bm2 == null) {
                Log.e(LOGTAG, "bitmap decode failed");
                return null;
            } else {
                Log.i(LOGTAG, "bitmap decoded size=" + bm2.getWidth() + "x"
                    + bm2.getHeight());
            }

            // createScaledBitmap may return its input, so the decoded bitmap is recycled only when
            // a distinct one came back.
            Bitmap bm3 = Bitmap.createScaledBitmap(bm2, rWidth, rHeight, true);
            if (bm3 != null && bm3 != bm2) {
                bm2.recycle();
            } else {
                bm3 = bm2;
            }

            if (crop) {
                // Cuts out the centered 150x150 region; the example gives an x offset of (225 -
                // 150) >> 1 = 37 and a y offset of 0. The scaled bitmap is recycled only when a
                // new one was created.
                final Bitmap bm4 = Bitmap.createBitmap(bm3, (bm3.getWidth() - round) >> 1,
                        (bm3.getHeight() - round2) >> 1, round, round2);
                if (bm4 == null || bm4 == bm3) {
                    return bm3;
                }
                bm3.recycle();
                Log.i(LOGTAG, "bitmap croped size=" + bm4.getWidth() + "x" + bm4.getHeight());
                return bm4;
            }
            return bm3;
        } catch (OutOfMemoryError e) {
            Log.e(LOGTAG, "decode bitmap failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sharing target
     * 
     */
    public final static class ShareTargets {

        public static Class<? extends Activity> getActivityClass(int target) {
            // 1 maps to WXEntryActivity and 2 or 4 to WeiboEntryActivity; any other value returns
            // null.
            Class<? extends Activity> c = null;
            switch (target) {
                case 1:
                    c = WXEntryActivity.class;
                    break;
                case 2:
                case 4:
                	c = WeiboEntryActivity.class;
                	break;
                default:
                    break;
            }
            return c;
        }

        public static int getRequestCode(int target) {
            // Follows the same grouping: 1 for target 1, 0 for Weibo targets and -1 otherwise.
            // Callers pass the code to startActivityForResult.
            int requestCode = -1;
            switch (target) {
                case 1:
                    requestCode = 1;
                    break;
                case 2:
                case 4:
                	requestCode = 0;
                	break;
                default:
                    requestCode = -1;
                    break;
            }
            return requestCode;
        }
    }
}
