/*
 * Turns stored message text into display text for a TextView or a conversation snippet.
 * applyJsonAction finds the first #{...}# JSON marker and replaces it with its "txt" value; when
 * actions are enabled, it may also make that text clickable on the given TextView. buildSnippet
 * detects an attachment marker using the AttachmentPaths patterns and
 * AttachmentHelper.isWrapperPair, and maps the marker's opening character to a tag. For each tag
 * and style it returns either a plain string resource or a SpannableStringBuilder carrying
 * EmotionManager spans and an icon placed by setMarkerSpan. linkifyAll adds email, web and phone
 * links to a Spannable.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsHelpActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpanFormatter {
    private static DecimalFormat decimalFormat = new DecimalFormat("##0.00");
    /**
     * Matches a #{...}# marker non-greedily. Group 1 holds the braces and their content, so only
     * the JSON object reaches the parser, while the # signs go away with the whole match.
     */
    static Pattern actionPattern = Pattern.compile("#(\\{.*?\\})#");

    /**
     * Returns cs unchanged when there is no marker or the JSON fails to parse, and only the first
     * marker is processed. Example: "Tap #{"txt":"here","a":"rhcz"}# now" becomes "Tap here now",
     * and with enableAction true a clickable span covers "here" from index 4 to 8. tv must be
     * non-null whenever enableAction is true, because the action branches call its methods.
     */
    public static CharSequence applyJsonAction(final Context context, CharSequence cs,
            TextView tv, boolean enableAction) {
        if (tv != null) {
            tv.setMovementMethod(null); // 默认不改变任何属性
        }

        String str = cs.toString();
        Matcher m = actionPattern.matcher(str);
        if (m.find()) {
            int startIndex = m.start();
            int endIndex = m.end();
            String json = str.substring(m.start(1), m.end(1));
            try {
                // Full-width commas are turned into ASCII commas so that JSONObject can parse the
                // object.
                json = json.replace('，', ',');
                JSONObject jsonObj = new JSONObject(json);

                // getString throws JSONException when "txt" is missing, which leaves cs as passed
                // in. An empty "txt" leaves the marker text in str.
                String atitle = jsonObj.getString("txt");
                if (!TextUtils.isEmpty(atitle)) {
                    str = str.substring(0, startIndex) + atitle + str.substring(endIndex);
                }
                // Without actions the result is a plain String, and the TextView keeps the null
                // movement method set above.
                if (!enableAction) {
                    cs = str;
                } else {
                    // Action codes are compared case-insensitively. An unrecognised code leaves cs
                    // as the original text, even though str was rewritten.
                    String action = jsonObj.getString("a");

                    // 存在动作
                    if ("xxtj".equalsIgnoreCase(action)) {
                        // LinkMovementMethod is what lets touches on the text reach a
                        // ClickableSpan's onClick.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setFocusable(false);

                        // The replacement text now starts where the marker started, so the span
                        // runs from startIndex to startIndex plus the length of "txt".
                        int endLen = startIndex + atitle.length();
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View tv) {
                            }

                        }, startIndex, endLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cs = ssb;
                    } else if ("rhcz".equalsIgnoreCase(action)) {
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setFocusable(false);

                        int endLen = startIndex + atitle.length();
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View tv) {
                                Intent i = new Intent(context, SettingsHelpActivity.class);
                                context.startActivity(i);
                            }

                        }, startIndex, endLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cs = ssb;
                    } else if ("djzl".equalsIgnoreCase(action)) {
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setFocusable(true);

                        int endLen = startIndex + atitle.length();
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        cs = ssb;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return cs;
    }

    /**
     * Builds the short version of the string representing the message for the given style.
     */
    public static CharSequence buildSnippet(final Context context, String snippet, int styleType) {

        CharSequence retCs;
        int nAttachmentTag;
        int indexBegin;
        int indexEnd;
        boolean rightToLeft;

        // Markers are searched first with blankPatternAlt, which sets the right-to-left layout,
        // and then with blankPattern. indexEnd is m.end() - 1, so it points at the last matched
        // character rather than one past it.
        if (!TextUtils.isEmpty(snippet)) {
            // try right to left first
            Matcher m = AttachmentPaths.blankPatternAlt.matcher(snippet);
            if (m.find()) {
                indexBegin = m.start();
                indexEnd = m.end() - 1;
                rightToLeft = true;
            } else {
                // ok try left to right
                m = AttachmentPaths.blankPattern.matcher(snippet);
                if (m.find()) {
                    indexBegin = m.start();
                    indexEnd = m.end() - 1;
                    rightToLeft = false;
                } else {
                    rightToLeft = false;
                    indexEnd = -1;
                    indexBegin = -1;
                }
            }

            // A marker counts only when its first and last characters form a wrapper pair
            // according to AttachmentHelper.isWrapperPair. The opening character then picks the
            // tag; for example, '[' gives 11 and '<' gives 12. Every other case leaves the tag at
            // -1, which falls through to the location check and then to plain emotion formatting.
            if (indexBegin != -1 && indexEnd != -1) {
                char chBegin = snippet.charAt(indexBegin);
                char chEnd = snippet.charAt(indexEnd);
                // check matches
                if (AttachmentHelper.isWrapperPair(chBegin, chEnd)) {
                    switch (chBegin) {
                    case '&': // emotion
                        nAttachmentTag = 16;
                        break;
                    case '(': // video
                        nAttachmentTag = 14;
                        break;
                    case '<': // audio
                        nAttachmentTag = 12;
                        break;
                    case 'T': // wine
                        nAttachmentTag = 17;
                        break;
                    case '[': // picture
                        nAttachmentTag = 11;
                        break;
                    case '{':
                        nAttachmentTag = 13;
                        break;
                    case '|': // file
                        nAttachmentTag = 15;
                        break;
                    default:
                        nAttachmentTag = -1;
                        break;
                    }
                } else {
                    nAttachmentTag = -1;
                }
            } else {
                nAttachmentTag = -1;
            }
        } else {
            rightToLeft = false;
            nAttachmentTag = -1;
            indexEnd = -1;
            indexBegin = -1;
        }

        // Tag 13 shows only the message text around the marker, with no icon, for every style.
        if (nAttachmentTag == 13) {
            // only the text part is kept
            String text = "";
            retCs = text;
            // Right to left: the text after the marker is kept, cut at its last "(". For example,
            // a tail of "hello (2)" gives "hello". A "(" at index 0 gives an empty string, and a
            // tail with no "(" is kept whole.
            if (rightToLeft) {
                String tail = snippet.substring(indexEnd + 1);
                retCs = tail;
                int nIndex = tail.lastIndexOf("(");
                if (nIndex > 0) {
                    retCs = tail.substring(0, nIndex).trim();
                } else if (nIndex != -1) {
                    retCs = "";
                }
            } else {
                // the text before the marker is kept, after any closing parenthesis.
                String head = snippet.substring(0, indexBegin);
                retCs = head;
                // Example: the head "a) note " with indexBegin 8 has ")" at index 1, so the
                // characters from index 2 to 8, trimmed, give "note". A ")" at index 0 gives an
                // empty string.
                int nIndex = head.indexOf(")");
                if (nIndex > 0) {
                    nIndex++;
                    retCs = head.substring(nIndex, indexBegin).trim();
                } else if (nIndex != -1) {
                    retCs = "";
                }
            }
        } else if (nAttachmentTag == 11) {
            // Styles 0, 1 and 3 get a short string resource naming the attachment type. Any other
            // style, such as 2, gets the snippet text with emotion spans and an icon over the
            // marker. The audio, video, file, emotion and wine tags below use the same split.
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                // The marker is copied before the snippet is cut, so that setMarkerSpan can search
                // for it again in the shortened text.
                String marker = snippet.substring(indexBegin, indexEnd + 1);
                if (rightToLeft) {
                    // Parenthesized text is cut from the snippet; the icon span is placed where
                    // the marker text lies in the cut snippet.
                    int nIndex = snippet.lastIndexOf("(");
                    if (nIndex >= 0) {
                        snippet = snippet.substring(0, nIndex).trim();
                    }
                } else {
                    // Left to right: everything up to and including the first ")" is removed, and
                    // the rest is trimmed.
                    int nIndex = snippet.indexOf(")");
                    if (nIndex >= 0) {
                        nIndex++;
                        snippet = snippet.substring(nIndex).trim();
                    }
                }
                // The cast requires addEmotionSpansScaled to return a SpannableStringBuilder when
                // both of its flags are false.
                SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                        .addEmotionSpansScaled(snippet, false, false);
                retCs = ssb;
                // Add the generic picture icon.
                setMarkerSpan(ssb, styleType == 2 ? new ImageSpan(context, R.drawable.ic_picture_b, ImageSpan.ALIGN_BASELINE)
                        : new ImageSpan(context, R.drawable.ic_picture, ImageSpan.ALIGN_BASELINE), marker,
                        rightToLeft);
                // Style 2 has already chosen the _b icon variant above; here it also appends two
                // spaces and the picture popup label.
                if (styleType == 2) {
                    retCs = ssb.append("  " + context.getString(R.string.image_attachment_sms_popup_text));
                }
            } else {
                retCs = context.getString(R.string.conversation_snippet_picture);
            }
        } else if (nAttachmentTag == 16) {
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                // For an emotion marker, style 2 returns only the popup label. The else branch
                // therefore runs only for the remaining styles and uses the plain picture icon.
                if (styleType == 2) {
                    retCs = context.getString(R.string.emotion_attachment_sms_popup_text);
                } else {
                    String marker = snippet.substring(indexBegin, indexEnd + 1);
                    if (rightToLeft) {
                        int nIndex = snippet.lastIndexOf("(");
                        if (nIndex >= 0) {
                            snippet = snippet.substring(0, nIndex).trim();
                        }
                    } else {
                        int nIndex = snippet.indexOf(")");
                        if (nIndex >= 0) {
                            nIndex++;
                            snippet = snippet.substring(nIndex).trim();
                        }
                    }
                    SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                            .addEmotionSpansScaled(snippet, false, false);
                    retCs = ssb;
                    setMarkerSpan(ssb, styleType == 2 ? new ImageSpan(context, R.drawable.ic_picture_b, ImageSpan.ALIGN_BASELINE)
                            : new ImageSpan(context, R.drawable.ic_picture, ImageSpan.ALIGN_BASELINE), marker,
                            rightToLeft);
                    if (styleType == 2) {
                        retCs = ssb.append(context.getString(R.string.emotion_attachment_sms_popup_text));
                    }
                }
            } else {
                retCs = context.getString(R.string.conversation_snippet_emotion);
            }
        } else if (nAttachmentTag == 12) {
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                String marker = snippet.substring(indexBegin, indexEnd + 1);
                if (rightToLeft) {
                    int nIndex = snippet.lastIndexOf("(");
                    if (nIndex >= 0) {
                        snippet = snippet.substring(0, nIndex).trim();
                    }
                } else {
                    int nIndex = snippet.indexOf(")");
                    if (nIndex >= 0) {
                        nIndex++;
                        snippet = snippet.substring(nIndex).trim();
                    }
                }
                SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                        .addEmotionSpansScaled(snippet, false, false);
                retCs = ssb;
                // Add the generic audio icon.
                setMarkerSpan(ssb, styleType == 2 ? new ImageSpan(context, R.drawable.ic_audio_b, ImageSpan.ALIGN_BASELINE)
                        : new ImageSpan(context, R.drawable.ic_audio, ImageSpan.ALIGN_BASELINE), marker,
                        rightToLeft);
                if (styleType == 2) {
                    retCs = ssb.append("  " + context.getString(R.string.audio_attachment_sms_popup_text));
                }
            } else {
                retCs = context.getString(R.string.conversation_snippet_audio);
            }
        } else if (nAttachmentTag == 14) {
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                String marker = snippet.substring(indexBegin, indexEnd + 1);
                if (rightToLeft) {
                    int nIndex = snippet.lastIndexOf("(");
                    if (nIndex >= 0) {
                        snippet = snippet.substring(0, nIndex).trim();
                    }
                } else {
                    int nIndex = snippet.indexOf(")");
                    if (nIndex >= 0) {
                        nIndex++;
                        snippet = snippet.substring(nIndex).trim();
                    }
                }
                SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                        .addEmotionSpansScaled(snippet, false, false);
                retCs = ssb;
                // Add the generic video icon.
                setMarkerSpan(ssb, styleType == 2 ? new ImageSpan(context, R.drawable.ic_video_b, ImageSpan.ALIGN_BASELINE)
                        : new ImageSpan(context, R.drawable.ic_video, ImageSpan.ALIGN_BASELINE), marker,
                        rightToLeft);
                // Unlike the picture, audio and file labels, the video label is appended without
                // leading spaces.
                if (styleType == 2) {
                    retCs = ssb.append(context.getString(R.string.video_attachment_sms_popup_text));
                }
            } else {
                retCs = context.getString(R.string.conversation_snippet_video);
            }
        } else if (nAttachmentTag == 15) {
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                String marker = snippet.substring(indexBegin, indexEnd + 1);
                if (rightToLeft) {
                    int nIndex = snippet.lastIndexOf("(");
                    if (nIndex >= 0) {
                        snippet = snippet.substring(0, nIndex).trim();
                    }
                } else {
                    int nIndex = snippet.indexOf(")");
                    if (nIndex >= 0) {
                        nIndex++;
                        snippet = snippet.substring(nIndex).trim();
                    }
                }
                SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                        .addEmotionSpansScaled(snippet, false, false);
                retCs = ssb;
                // Add the generic file icon.
                setMarkerSpan(ssb, styleType == 2 ? new ImageSpan(context, R.drawable.ic_file_b, ImageSpan.ALIGN_BASELINE)
                        : new ImageSpan(context, R.drawable.ic_file, ImageSpan.ALIGN_BASELINE), marker,
                        rightToLeft);
                if (styleType == 2) {
                    retCs = ssb.append("  " + context.getString(R.string.file_attachment_sms_popup_text));
                }
            } else {
                retCs = context.getString(R.string.conversation_snippet_file);
            }
        } else if (nAttachmentTag == 17) {
            // Tag 17 ignores the snippet text and shows a fixed string resource instead.
            String text = context.getString(R.string.conversation_snippet_wine);
            if (styleType != 1 && styleType != 0 && styleType != 3) {
                // The leading space is the placeholder that the wine icon span covers, from index
                // 0 to 1, ahead of the label.
                SpannableStringBuilder ssb = new SpannableStringBuilder(" " + text);
                retCs = ssb;
                ssb.setSpan(new ImageSpan(context, R.drawable.icn_wine_msg, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                retCs = text;
            }
        } else if (snippet != null && snippet.contains(EmotionManager.getDefaultEmotionText())
                && snippet.contains("[http://maps.google.com/maps")) {
            // Location case: reached only when no attachment tag matched and the snippet contains
            // both the default emotion text and a bracketed map link. The link is matched
            // non-greedily up to its first "]".
            Pattern p = Pattern.compile("\\[http://maps.google.com/maps.*?\\]");
            Matcher matcher = p.matcher(snippet);

            if (matcher.find()) {
                int startIndex = matcher.start();
                int endIndex = matcher.end();
                String unformatted = EmotionManager.getDefaultEmotionText();

                // Style 0 takes the span path here, unlike with the attachment tags; only styles 1
                // and 3 get plain text.
                if (styleType != 1 && styleType != 3) {
                    String fixed;
                    // When the default emotion text is all that follows the link, it is replaced
                    // with the my-location label; otherwise it is removed.
                    if (snippet.substring(endIndex).equals(unformatted)) {
                        fixed = snippet.replaceAll(unformatted, context
                                .getString(R.string.emotion_location_mylocation));
                    } else {
                        fixed = snippet.replaceAll(unformatted, "");
                    }

                    SpannableStringBuilder ssb = (SpannableStringBuilder) EmotionManager
                            .addEmotionSpansScaled(fixed, false, false);
                    retCs = ssb;
                    ssb.setSpan(styleType == 2 ? new ImageSpan(context, R.drawable.ic_location_b, ImageSpan.ALIGN_BASELINE)
                            : new ImageSpan(context, R.drawable.ic_location, ImageSpan.ALIGN_BASELINE),
                            startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Plain styles drop the link itself and replace the default emotion text with
                    // the location label.
                    retCs = (snippet.subSequence(0, startIndex) + snippet
                            .substring(endIndex)).replace(unformatted, context
                            .getString(R.string.conversation_snippet_location));
                }
            } else {
                retCs = snippet;
            }
        } else {
            // Fallback for text without a recognised marker. Style 0 calls addEmotionSpansScaled
            // with its first flag true, style 3 uses the inbox variant, and every other style uses
            // the scaled call with both flags false.
            retCs = styleType == 0 ? EmotionManager.addEmotionSpansScaled(snippet, true, false)
                    : styleType == 3 ? EmotionManager.addInboxEmotionSpans(snippet)
                    : EmotionManager.addEmotionSpansScaled(snippet, false, false);
        }
        return retCs;
    }

    /**
     * Places span over the marker text in ssb. It searches from the end when rightToLeft is set,
     * so the last occurrence is used, and from the start otherwise. If trimming removed the
     * marker, no span is added.
     */
    private static void setMarkerSpan(SpannableStringBuilder ssb, Object span, String marker,
            boolean rightToLeft) {
        String s = ssb.toString();
        int begin = rightToLeft ? s.lastIndexOf(marker) : s.indexOf(marker);
        if (begin >= 0) {
            ssb.setSpan(span, begin, begin + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Runs three passes over the same Spannable. The first finds email addresses; the second finds
     * web URLs through LinkUtils with the http, https and rtsp schemes. The third finds phone
     * numbers using PhoneNumberUtils2's pattern and filter with a tel: prefix. Because |= does not
     * short-circuit, every pass runs even after an earlier one found links, and the result is true
     * if any pass added one.
     */
    public static boolean linkifyAll(Spannable text) {
        boolean hasLinks = false;
        hasLinks |= Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
        hasLinks |= LinkUtils.addLinks(text, PhoneNumberUtils2.webPattern, new String[] {
                "http://", "https://", "rtsp://"
        });
        hasLinks |= Linkify.addLinks(text, PhoneNumberUtils2.phonePattern, "tel:",
                PhoneNumberUtils2.phoneMatchFilter, Linkify.sPhoneNumberTransformFilter);

        return hasLinks;
    }

}
