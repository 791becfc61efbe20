/*
 * Static helpers that turn a message's protocol and MIME type, or a slideshow's slide contents,
 * into small integer type codes; format a timestamp relative to the current day; compare a number
 * with the device's own line number; decode stored message text using its stored charset; collect
 * URLs from spans; and open a slideshow either in a media viewer or in ShowMMS. The methods do not
 * call each other. The only static state they use is the own number, cached on first use, and a
 * separator lookup table.
 */
package com.quararex.youni.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.sd.android.mms.model.MediaModel;
import com.sd.android.mms.model.SlideModel;
import com.sd.android.mms.model.SlideshowModel;
import com.quararex.youni.R;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MmsUtils {

    /**
     * Returns the attachment type code of a youni message from its MIME type,
     * or -1 for any other protocol.
     */
    public static int getAttachmentType(String protocol, String mimeType) {
        // Only the youni and youni_offline protocols, matched case-insensitively, get a code; a
        // null or other protocol keeps -1. Helper codes 11, 12, 15, 16 and 17 become 2 to 6, and
        // every other helper code becomes 1, so 12 yields 3.
        int attachmentType = -1;
        if ((protocol != null)
                && (protocol.equalsIgnoreCase("youni") || protocol.equalsIgnoreCase("youni_offline"))) {
            switch (com.quararex.youni.attachment.builder.AttachmentHelper
                    .getAttachmentType(mimeType)) {
            default:
                attachmentType = 1;
                break;
            case 11:
                attachmentType = 2;
                break;
            case 12:
                attachmentType = 3;
                break;
            case 15:
                attachmentType = 4;
                break;
            case 16:
                attachmentType = 5;
                break;
            case 17:
                attachmentType = 6;
                break;
            }
        }
        return attachmentType;
    }

    public static int getSlideshowType(SlideshowModel slideshow) {
        // More than one slide gives 4. A single slide takes the first match in the order video 2,
        // audio with image 4, audio 3, image 1, text 0. A null slideshow, no slides, or a lone
        // slide with none of these keeps -1.
        int type = -1;
        if (slideshow != null) {
            int slideNum = slideshow.size();
            if (slideNum > 1) {
                type = 4;
            } else if (slideNum == 1) {
                SlideModel slide = slideshow.getSlide(0);
                if (slide.hasVideo())
                    return 2;
                else if (slide.hasAudio() && slide.hasImage())
                    return 4;
                else if (slide.hasAudio())
                    return 3;
                else if (slide.hasImage())
                    return 1;
                else if (slide.hasText())
                    return 0;
            }
        }
        return type;
    }

    private static final char[] separators = { '-', '.', ',', '(', ')', ' ',
            '/', '\\', '*', '#', '+' };

    /**
     * Each separator is stored as both key and value, so a lookup returns the same character for a
     * separator and null for anything else.
     */
    private static HashMap separatorMap = new HashMap(separators.length);

    /**
     * The device line number, read once by isOwnNumber and reused for the life of the process.
     */
    private static String ownNumber;

    static {
        for (int i = 0; i < separators.length; i++) {
            separatorMap.put(separators[i], separators[i]);
        }

    }

    private static final Map<String, String> contactCache = new ConcurrentHashMap<String, String>(20);

    public static String formatTimestamp(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_ABBREV_ALL;
        // A timestamp from another year shows the date and year, one from another day of this year
        // shows only the date, and one from today shows only the time.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    public static boolean isOwnNumber(Context context, String number) {
        // Only the first call queries TelephonyManager; later calls compare against the cached
        // value whatever context they pass.
        if (ownNumber == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            ownNumber = manager.getLine1Number();
        }
        return PhoneNumberUtils.compare(number, ownNumber);
    }

    public static String getDecodedText(Cursor cursor, int colText,
                                        int colCharset) {
        // text and charset are always read from columns 3 and 4
        String text = cursor.getString(3);
        int charset = cursor.getInt(4);
        // Null or empty text becomes an empty string, and charset 0 returns the text as stored.
        // Otherwise the stored string is turned back into raw bytes and decoded with the stored
        // charset.
        if (TextUtils.isEmpty(text))
            text = "";
        else if (charset != 0) {
            byte[] body = PduPersister.getBytes(text);
            // On one device build, matched on brand, model and product together, the raw bytes go
            // through charset detection. Any result other than UTF-8, including no result,
            // replaces them with the text's UTF-8 encoding before decoding.
            if (Build.BRAND.equalsIgnoreCase("samsung")
                    && Build.MODEL.equalsIgnoreCase("GT-I9300")
                    && Build.PRODUCT.equalsIgnoreCase("m0zs")) {
                UniversalDetector decoder = new UniversalDetector(null);
                decoder.handleData(body, 0, body.length);
                decoder.dataEnd();
                String rs = decoder.getDetectedCharset();
                if (!"UTF-8".equals(rs)) {
                    try {
                        body = text.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            text = new EncodedStringValue(charset, body).getString();
        }
        return text;
    }

    /**
     * Extracts urls from URLSpans
     * 
     * @param spans
     *            spans - an array of URLSpans
     * @return the extracted url strings
     */
    public static ArrayList<String> extractUrls(URLSpan[] spans) {
        // Span order is kept, and an empty array gives an empty list.
        int count = spans.length;
        ArrayList<String> uris = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            uris.add(spans[i].getURL());
        }
        return uris;
    }

    /**
     * Opens a simple slideshow's media in a viewer, any other one in ShowMMS.
     */
    public static void viewSlideshow(Context context, Uri uri, SlideshowModel slideshow) {
        // A null slideshow goes to ShowMMS, the same as a non-simple one.
        if (slideshow == null ? false : slideshow.isSimple()) { 
            if (! slideshow.isSimple()) {
                throw new IllegalArgumentException(
                        "viewSimpleSlideshow() called on a non-simple slideshow");
            }
            SlideModel slide = slideshow.getSlide(0);
            MediaModel media;
            // The media comes from the first slide, chosen in the order image, video, audio.
            if (slide.hasImage()) {
                media = slide.getImage();
            } else if (slide.hasVideo()) {
                media = slide.getVideo();
            } else if (slide.hasAudio()) {
                media = slide.getAudio();
            } else {
                media = null;
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving viewer open the media's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(media.getUri());
            // Any failure to start a viewer, such as no matching activity, shows a short toast
            // instead of propagating.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.mms_activity_notfound, Toast.LENGTH_SHORT).show();
            }
        } else {
            final Intent intent = new Intent(context, ShowMMS.class);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }
}
