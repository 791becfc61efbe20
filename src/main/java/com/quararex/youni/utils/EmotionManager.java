/*
 * Turns emotion text codes inside chat text into inline image spans. A lazily created singleton
 * loads the code string arrays and the icon resource id arrays once. It then builds a
 * case-insensitive regex of every code and a code-to-icon map. Each span method finds matches,
 * looks up the icon, gets a bitmap through a weak-reference cache and sets an ImageSpan on a copy
 * of the text. All static entry points share the instance, and release drops it so the next call
 * rebuilds it from resources.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionManager {

    private static final String TAG = EmotionManager.class.getSimpleName();

    private static EmotionManager instance = null;

    /**
     * Icon ids in emotion_icons_1 order; buildEmotionIdMap pairs entry i with both
     * emotionTexts1[i] and emotionTextsEn[i].
     */
    private ArrayList<Integer> emotionIconIds1;
    /**
     * Pairs by index with emotionTexts.
     */
    private ArrayList<Integer> emotionIconIds;

    private String[] emotionTexts1;
    private String[] emotionTexts;
    private String[] emotionTextsEn;
    /**
     * Parallel to emotionTexts: toUpgradeText swaps emotionTexts[i] for entry i here.
     */
    private String[] emotionTextsUpgrade;

    private Pattern emotionPattern;
    private Pattern repeatedEmotionPattern;

    /**
     * Keyed by drawable resource id. Weak references let the VM reclaim decoded bitmaps;
     * loadBitmap decodes a cleared or recycled entry again.
     */
    private ConcurrentHashMap<Integer, WeakReference<Bitmap>> bitmapCache = new ConcurrentHashMap<Integer, WeakReference<Bitmap>>();
    /**
     * Holds the 0.6-scaled copies made by addEmotionSpansScaled, keyed the same way.
     */
    private ConcurrentHashMap<Integer, WeakReference<Bitmap>> scaledBitmapCache = new ConcurrentHashMap<Integer, WeakReference<Bitmap>>();

    /**
     * Code text to icon id, looked up with the exact, case-sensitive text.
     */
    HashMap<String, Integer> emotionIdMap;
    HashMap<String, Integer> emotionIndexMap;

    private EmotionManager() {
        Context context = AppContext.getInstance();

        final Resources resources = context.getResources();
        emotionTexts1 = resources.getStringArray(R.array.emotion_texts_1);
        emotionTexts = resources.getStringArray(R.array.emotion_texts);
        emotionTextsEn = resources.getStringArray(R.array.emotion_texts_1_en);
        emotionTextsUpgrade = resources.getStringArray(R.array.emotion_texts_upgrade);

        // Texts and ids must be loaded before the pattern and map builders below, since those read
        // these fields.
        emotionIconIds1 = loadIconIds1();
        emotionIconIds = loadIconIds();
        emotionPattern = buildPattern();
        repeatedEmotionPattern = buildRepeatedPattern();

        emotionIdMap = buildEmotionIdMap();
        emotionIndexMap = buildTextIndexMap();
    }

    public static EmotionManager getInstance() {
        if (instance == null) {
            instance = new EmotionManager();
        }
        return instance;
    }

    /**
     * Decodes on a new background thread, so the singleton may be created on that thread if no
     * call has made it yet.
     */
    public static void preloadAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getInstance().preloadBitmaps(context);
            }
        }).start();
    }

    public final void preloadBitmaps(final Context context) {
        // Only the emotionIconIds1 icons are warmed; any other icon is decoded on first use by
        // loadBitmap.
        for (int i = 0; i < emotionIconIds1.size(); i++) {
            int key = emotionIconIds1.get(i);
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), key);
                if (bitmap != null) {
                    bitmapCache.put(key, new WeakReference<Bitmap>(bitmap));
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static ArrayList<Integer> loadIconIds1() {
        final ArrayList<Integer> emotionIconIds1 = new ArrayList<Integer>();

        final Context context = AppContext.getInstance();
        TypedArray typedArray = context.getResources().obtainTypedArray(
                R.array.emotion_icons_1);

        for (int i = 0; i < typedArray.length(); i++) {
            // Entries that are not resources fall back to R.drawable.e03, so the list keeps one id
            // per array entry and stays index-aligned with its text array.
            emotionIconIds1.add(typedArray.getResourceId(i, R.drawable.e03));
        }
        // Returns the TypedArray to the framework; it must not be read after this.
        typedArray.recycle();

        return emotionIconIds1;
    }

    private static ArrayList<Integer> loadIconIds() {
        final ArrayList<Integer> emotionIconIds = new ArrayList<Integer>();

        final Context context = AppContext.getInstance();
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.emotion_icons);

        for (int j = 0; j < typedArray.length(); j++) {
            emotionIconIds.add(typedArray.getResourceId(j, R.drawable.e03));
        }
        typedArray.recycle();

        return emotionIconIds;
    }

    /**
     * Same alternation as buildPattern but followed by "+", so two or more codes written back to
     * back match as one run.
     */
    private Pattern buildRepeatedPattern() {
        final StringBuilder builder = new StringBuilder();
        builder.append("(");

        String[][] emotionTextsList = {
                emotionTexts,
                emotionTexts1,
                emotionTextsEn
        };

        for (int i = 0; i < emotionTextsList.length; i++) {
            String[] texts = emotionTextsList[i];
            for (String text : texts) {
                // Quoting makes brackets or other regex characters inside a code match literally.
                builder.append(Pattern.quote(text)).append("|");
            }
        }

        // Turns the trailing "|" into the closing parenthesis, e.g. codes "[a]" and "[b]" give
        // (\Q[a]\E|\Q[b]\E). The three arrays need at least one code between them; otherwise the
        // character replaced is the opening parenthesis.
        builder.replace(builder.length() - 1, builder.length(), ")");

        builder.append("+");

        return Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
    }

    private Pattern buildPattern() {
        final StringBuilder builder = new StringBuilder();
        builder.append("(");

        String[][] emotionTextsList = {
                emotionTexts, // 老版本的表情包
                emotionTexts1, // 新版本的表情包
                emotionTextsEn
        };

        for (int i = 0; i < emotionTextsList.length; i++) {
            String[] texts = emotionTextsList[i];
            for (String text : texts) {
                builder.append(Pattern.quote(text)).append("|");
            }
        }

        builder.replace(builder.length() - 1, builder.length(), ")");

        // Matching ignores case, but getEmotionId looks codes up exactly, so a match in different
        // letter case gets -1 and stays plain text.
        return Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns null or empty input unchanged and without the suffix. Otherwise it replaces every
     * occurrence of each old code with its upgraded code, pairing by index only up to the shorter
     * array's length. It then appends the smart_invitation_message string.
     */
    public static String toUpgradeText(String text) {
        if (TextUtils.isEmpty(text))
            return text;

        if (instance == null)
            instance = new EmotionManager();

        int len = Math.min(instance.emotionTexts.length, instance.emotionTextsUpgrade.length);
        for (int i = 0; i < len; i++) {
            // Pairs run in array order on the running result, so text produced by an earlier pair
            // can be rewritten by a later one.
            text = text.replace(instance.emotionTexts[i], instance.emotionTextsUpgrade[i]);
        }

        text = text + AppContext.getInstance().getString(R.string.smart_invitation_message);

        return text;
    }

    /**
     * Spans each recognized code in a copy of the text with a full-size icon; unknown codes and
     * icons that fail to decode stay as text.
     */
    public static CharSequence addEmotionSpans(final CharSequence text, boolean replace) {
        if (text == null) {
            return null;
        }
        final Context context = AppContext.getInstance();
        final SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        if (instance == null)
            instance = new EmotionManager();

        final Matcher matcher = instance.emotionPattern.matcher(text);

        while (matcher.find()) {
            // Whitespace and dots are removed before lookup, so a code containing them only gets
            // an icon if the map holds its stripped form.
            final String emotionText = matcher.group().replaceAll("[\\s.]", "");

            final int iconId = instance.getEmotionId(emotionText);
            if (iconId == -1) {
                continue;
            }

            if (context.getResources() == null) {
                continue;
            }

            Bitmap bitmap = instance.loadBitmap(context, iconId);
            if (bitmap == null) {
                continue;
            }

            // EXCLUSIVE_EXCLUSIVE keeps text later typed at either edge out of the image span.
            spannable.setSpan(new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * 添加表情图标，isMe 时缩小表情，vcard 为 false 时跳过位置表情
     */
    public static CharSequence addEmotionSpansScaled(final CharSequence text, boolean isMe,
            boolean vcard) {

        if (text == null) {
            return null;
        }

        final SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        final Context context = AppContext.getInstance();
        if (instance == null) {
            instance = new EmotionManager();
        }

        final Matcher matcher = instance.emotionPattern.matcher(text);
        while (matcher.find()) {
            final String emotionText = matcher.group().replaceAll("[\\s.]", "");

            final int iconId = instance.getEmotionId(emotionText);
            // The location icon is kept only when vcard is true; addInboxEmotionSpans always drops
            // it.
            if (iconId == R.drawable.e_location && !vcard) {
                continue;
            } else if (iconId == -1) {
                continue;
            }

            Bitmap scaledBitmap = null;
            if (isMe) { // isMe时缩小表情
                // A live, unrecycled scaled copy is reused directly. Otherwise the full bitmap is
                // loaded and scaled again below.
                WeakReference<Bitmap> reference = instance.scaledBitmapCache.get(iconId);
                if (reference != null) {
                    scaledBitmap = reference.get();
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        // 缓存有图并且没有被回收时，直接使用
                        spannable.setSpan(new ImageSpan(context, scaledBitmap,
                                ImageSpan.ALIGN_BASELINE),
                                matcher.start(),
                                matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        continue;
                    }
                }

                Bitmap originBitmap = instance.loadBitmap(context, iconId);
                if (originBitmap == null) {
                    continue;
                }

                int width = originBitmap.getWidth();
                int height = originBitmap.getHeight();
                // 创建操作图片用的matrix对象
                Matrix matrix = new Matrix();
                // 产生缩放后的Bitmap对象
                float scaleRatio = 0.6f;
                // With a 0.6 ratio, a 40×40 icon becomes 24×24. The filter flag passed next
                // smooths the downscaling.
                matrix.setScale(scaleRatio, scaleRatio);
                scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height, matrix, true);

                // 放入缓存
                if (scaledBitmap != null) {
                    // Stored weakly, so a later call may find the copy cleared and rebuild it.
                    instance.scaledBitmapCache.put(iconId, new WeakReference<Bitmap>(scaledBitmap));

                    spannable.setSpan(new ImageSpan(context, scaledBitmap, ImageSpan.ALIGN_BASELINE),
                            matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                Bitmap bitmap = instance.loadBitmap(context, iconId);
                if (bitmap == null) {
                    continue;
                }

                spannable.setSpan(new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE),
                        matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Spans codes for the inbox list. Each icon is drawn as a fixed square sized by
     * inbox_list_emotion_height, and the location icon is always skipped.
     */
    public static CharSequence addInboxEmotionSpans(final CharSequence text) {
        if (text == null) {
            return null;
        }
        final SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        final Context context = AppContext.getInstance();
        if (instance == null)
            instance = new EmotionManager();

        final Matcher matcher = instance.emotionPattern.matcher(text);

        while (matcher.find()) {
            final String emotionText = matcher.group().replaceAll("[\\s.]", "");

            final int iconId = instance.getEmotionId(emotionText);
            if (iconId == R.drawable.e_location) {
                continue;
            } else if (iconId == -1) {
                continue;
            }

            Bitmap bitmap = instance.loadBitmap(context, iconId);
            if (bitmap == null) {
                continue;
            }

            Drawable drawable = new BitmapDrawable(bitmap);
            // getDimension gives pixels as a float and the cast truncates, e.g. 30.75 becomes 30.
            // The same value sets width and height, whatever the bitmap's own proportions.
            int emotionSize = (int) context.getResources().getDimension(
                    R.dimen.inbox_list_emotion_height);
            String message = "addEmotionSpans " + emotionSize;
            DebugLog.log();
            drawable.setBounds(0, 0, emotionSize, emotionSize);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // Unlike the other span methods, INCLUSIVE_INCLUSIVE makes text inserted at either
            // edge part of the span.
            spannable.setSpan(span, matcher.start(), matcher.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    /**
     * Maps each emotionTexts code to its position; a duplicate code keeps its last index.
     */
    private HashMap<String, Integer> buildTextIndexMap() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < emotionTexts.length; i++) {
            map.put(emotionTexts[i], i);
        }
        return map;
    }

    /**
     * Fills the map in the order emotionTexts1, emotionTexts, emotionTextsEn, so for a code
     * present in several arrays the later array's icon wins. The English codes reuse
     * emotionIconIds1 by index.
     */
    private HashMap<String, Integer> buildEmotionIdMap() {
        final HashMap<String, Integer> map = new HashMap<String, Integer>();
        String[][] emotionTextsList = {
                emotionTexts1,
                emotionTexts,
                emotionTextsEn
        };
        ArrayList[] emotionIconIdsList = {
                emotionIconIds1,
                emotionIconIds,
                emotionIconIds1
        };

        for (int i = 0; i < emotionTextsList.length; i++) {
            String[] texts = emotionTextsList[i];
            ArrayList<Integer> ids = emotionIconIdsList[i];
            // A pair whose lengths differ is skipped whole, so none of its codes get icons.
            if (texts.length == ids.size()) {
                for (int j = 0; j < texts.length; j++) {
                    map.put(texts[j], ids.get(j));
                }
            }
        }

        return map;
    }

    /**
     * -1 means no icon; every span method skips such matches.
     */
    private int getEmotionId(String text) {
        final Integer id = emotionIdMap.get(text);
        return id == null ? -1 : id.intValue();
    }

    /**
     * Returns the cached bitmap while its reference is live and not recycled. Otherwise it decodes
     * the resource and caches it weakly. Returns null when decoding yields nothing.
     */
    private Bitmap loadBitmap(Context context, int id) {
        WeakReference<Bitmap> reference = bitmapCache.get(id);
        Bitmap bitmap;
        if (reference != null) {
            bitmap = reference.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }

        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            if (bitmap != null) {
                bitmapCache.put(id, new WeakReference<Bitmap>(bitmap));
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return null;
    }

    /**
     * Reads from emotionTexts1; a negative or too-large index gives the empty string instead of
     * throwing.
     */
    public static String getEmotionText(int which) {
        if (instance == null)
            instance = new EmotionManager();
        String text = "";
        if (which >= 0 && which < instance.emotionTexts1.length) {
            text = instance.emotionTexts1[which];
        }

        return text;
    }

    public static String getDefaultEmotionText() {
        if (instance == null)
            instance = new EmotionManager();
        // emotionTexts needs at least 21 entries, or this index throws.
        return instance.emotionTexts[20];
    }

    /**
     * Empties the instance's map and id lists and drops the singleton. The bitmap caches go with
     * it, and the next static call rebuilds everything from resources.
     */
    public static void release() {
        if (null != instance) {
            instance.emotionIdMap.clear();
            instance.emotionPattern = null;
            instance.emotionTexts1 = null;
            instance.emotionTexts = null;
            instance.emotionTextsEn = null;
            instance.emotionIconIds1.clear();
            instance.emotionIconIds.clear();
            instance = null;
        }
    }

    /**
     * A basic smile goes to the input through handler message 1 with its text code under
     * "smiletext".
     */
    public static void handleSmileEmotionClicked(Integer resId, android.os.Handler handler, boolean sendNow) {
        final String text = com.quararex.youni.emotion.EmotionCache.getSmileEmotionId(resId);
        // When the lookup yields null or no handler is given, nothing is sent.
        if (text != null && handler != null) {
            android.os.Message msg = handler.obtainMessage(1);
            msg.getData().putCharSequence("smiletext", text);
            handler.sendMessage(msg);
        }
    }

    /**
     * A package emotion becomes the input's attachment: the host listening to the input hears it
     * through onAttachmentAdded(package id, emotion name, type, package name).
     */
    public static void handleEmotionClicked(com.quararex.youni.emotion.EmotionPackageInfo info, boolean fromInput,
            Context context, android.os.Handler handler, boolean sendNow, String from) {
        // info must be non-null. The click is logged before the listener check, so it is recorded
        // even when the context does not implement InputListener.
        com.quararex.youni.stats.EventLogger.logEvent(context, "emotion_clicked", from, info.emotionId);
        if (context instanceof com.quararex.youni.modules.NewInputViewWithOneRow.InputListener) {
            ((com.quararex.youni.modules.NewInputViewWithOneRow.InputListener) context).onAttachmentAdded(
                    info.emotionId, info.emotionName, info.type, info.packageName);
        }
    }
}
