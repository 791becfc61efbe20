/*
 * Shows one stored MMS message as a scrolling page of its images and text, under its decoded
 * subject. onCreate takes the message URI from the launching intent, reads and decodes the subject
 * through the content resolver, then starts LoadMmsTask. The task shows a progress dialog, loads
 * the message's slides in the background and adds one view per image or text part to
 * contentLayout, with a separator after each slide. When it finishes, it builds the screen around
 * that container. The play button, which opens SlideshowActivity for the same URI, is shown only
 * if some slide has audio or video.
 */
package com.quararex.youni.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sd.android.mms.model.AudioPart;
import com.sd.android.mms.model.ImagePart;
import com.sd.android.mms.model.MmsSession;
import com.sd.android.mms.model.Slide;
import com.sd.android.mms.model.TextPart;
import com.sd.android.mms.model.VideoPart;
import com.sd.android.mms.setup.MmsSetup;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.PhoneNumberUtils2;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public class ShowMMS extends Activity implements View.OnClickListener {
    /**
     * Vertical container that loadParts fills with part views and separators; onPostExecute later
     * places it inside a ScrollView.
     */
    LinearLayout contentLayout;
    /**
     * Created in onPreExecute and dismissed either in onPostExecute or in onDestroy if it is still
     * on screen.
     */
    ProgressDialog progressDialog;
    LoadMmsTask loadTask;
    /**
     * Decoded in onCreate before the task starts and shown in the show_mms_subject view; it stays
     * null when the message has no subject or the query fails.
     */
    String subject;
    Uri mmsUri;

    public ShowMMS() {
        // An AsyncTask can execute only once, so each activity instance runs exactly one load.
        this.loadTask = new LoadMmsTask();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before any content view
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.contentLayout = new LinearLayout(this);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.contentLayout.setLayoutParams(layoutParams);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Set up before MmsSession.load runs in the background task.
        MmsSetup.init(this);
        this.mmsUri = this.getIntent().getData();
        // Without a URI the activity closes before the task starts, so no progress dialog is ever
        // created.
        if (this.mmsUri == null) {
            this.finish();
            return;
        }
        Cursor query = null;
        try {
            query = this.getContentResolver().query(this.mmsUri, null, null, null, null);
            if (query != null) {
                if (query.moveToNext()) {
                    for (int i = 0; i < query.getColumnCount(); ++i) {
                    }
                    // The "sub" column holds the subject and "sub_cs" its charset;
                    // PduPersister.getBytes turns the stored string back into bytes so
                    // EncodedStringValue can decode them with that charset.
                    this.subject = query.getString(query.getColumnIndex("sub"));
                    if (!TextUtils.isEmpty(this.subject)) {
                        byte[] encodedStringValue = PduPersister.getBytes(this.subject);
                        // On this device the stored subject bytes may not be UTF-8; re-encode them if the detector disagrees
                        if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-I9300") && Build.PRODUCT.equalsIgnoreCase("m0zs")) {
                            final UniversalDetector detector = new UniversalDetector(null);
                            detector.handleData(encodedStringValue, 0, encodedStringValue.length);
                            detector.dataEnd();
                            // A null result, meaning the detector reached no verdict, also fails
                            // this check, so those subjects are re-encoded as UTF-8 too.
                            if (!"UTF-8".equals(detector.getDetectedCharset())) {
                                try {
                                    encodedStringValue = this.subject.getBytes("utf-8");
                                }
                                catch (UnsupportedEncodingException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // If anything in this block throws, the exception is only printed and
                        // subject keeps whatever it was last assigned, possibly the undecoded
                        // column text.
                        this.subject = new EncodedStringValue(query.getInt(query.getColumnIndex("sub_cs")), encodedStringValue).getString();
                    }
                }
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        // The intent data is the same URI already checked for null and stored in mmsUri.
        this.loadTask.execute(new Uri[] { this.getIntent().getData() });
    }
    
    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its activity when the user leaves before
        // loading completes.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.play_mms_btn: {
                // Reached only through the play button, which onPostExecute makes visible just
                // when hasMedia is true.
                final Intent intent = new Intent(this, SlideshowActivity.class);
                intent.setData(this.mmsUri);
                this.startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    final class LoadMmsTask extends AsyncTask
    {
        /**
         * Set to true in the background by any slide with audio or video, then read on the UI
         * thread in onPostExecute.
         */
        boolean hasMedia;
        
        LoadMmsTask() {
            this.hasMedia = false;
        }
        
        @Override
        protected final Object doInBackground(final Object... array) {
            // execute receives a Uri[], which becomes this varargs array itself, so the cast
            // holds.
            return this.loadParts((Uri[])array);
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Checking isFinishing keeps a closing activity from getting a new content view.
            if (ShowMMS.this != null && !ShowMMS.this.isFinishing()) {
                ShowMMS.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        final ScrollView scrollView = new ScrollView(ShowMMS.this);
                        // By now contentLayout already holds every part view added by loadParts;
                        // the ScrollView lets long messages scroll below the header.
                        scrollView.addView(ShowMMS.this.contentLayout);
                        final LinearLayout linearLayout = (LinearLayout)((LayoutInflater)ShowMMS.this.getSystemService("layout_inflater")).inflate(R.layout.activity_showmms, null);
                        ((TextView)linearLayout.findViewById(R.id.show_mms_subject)).setText(ShowMMS.this.subject);
                        linearLayout.addView(scrollView);
                        ShowMMS.this.setContentView(linearLayout);
                        ShowMMS.this.findViewById(R.id.tab_title);
                        TopBackgroundManager.prepare();
                        // Closes the dialog opened in onPreExecute.
                        ShowMMS.this.progressDialog.dismiss();
                        if (LoadMmsTask.this.hasMedia) {
                            linearLayout.findViewById(R.id.play_mms_btn).setVisibility(View.VISIBLE);
                        }
                        else {
                            linearLayout.findViewById(R.id.play_mms_btn).setVisibility(View.GONE);
                        }
                        linearLayout.findViewById(R.id.play_mms_btn).setOnClickListener(ShowMMS.this);
                    }
                });
            }
        }
        
        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog covers the whole load.
            ShowMMS.this.progressDialog = ProgressDialog.show(ShowMMS.this, "", "loading");
            super.onPreExecute();
        }
        
        /**
         * Loads the session from the first URI only, walks its slides in order and always returns
         * null; on MmsException the trace is printed and contentLayout keeps only the views added
         * so far.
         */
        private Void loadParts(final Uri... array) {
            Void void1 = null;
            try {
                final MmsSession session = MmsSession.load(ShowMMS.this, array[0]);
                final Context context = ShowMMS.this.contentLayout.getContext();
                final Iterator<Slide> iterator = session.iterator();
                boolean first = true;
                while (iterator.hasNext()) {
                    final Slide slide = iterator.next();
                    final ImagePart image = slide.getImage();
                    final AudioPart audio = slide.getAudio();
                    final VideoPart video = slide.getVideo();
                    final TextPart text = slide.getText();
                    if (image != null) {
                        final ImageView imageView = new ImageView(context);
                        imageView.setImageBitmap(image.getBitmap());
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Only the very first part added across all slides gets a top margin of
                        // 10, and every later one gets 5; for a first slide with an image and
                        // text, the image gets 10 and the text 5.
                        if (first) {
                            layoutParams.setMargins(10, 10, 10, 5);
                        }
                        else {
                            layoutParams.setMargins(10, 5, 10, 5);
                        }
                        first = false;
                        imageView.setLayoutParams(layoutParams);
                        ShowMMS.this.contentLayout.addView(imageView);
                    }
                    if (text != null) {
                        final TextView textView = new TextView(context);
                        // Removing "\r" turns CRLF line endings into single line breaks.
                        final SpannableString spannable = new SpannableString(text.getText().replace("\r", ""));
                        // Mask 3 is Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES; the next call adds
                        // tel: links for numbers matching the app's own phone pattern.
                        Linkify.addLinks(spannable, 3);
                        Linkify.addLinks(spannable, PhoneNumberUtils2.PHONE_PATTERN, "tel:", PhoneNumberUtils2.PHONE_MATCH_FILTER, Linkify.sPhoneNumberTransformFilter);
                        spannable.getSpans(0, spannable.length(), ClickableSpan.class);
                        textView.setText(spannable);
                        textView.setLinksClickable(true);
                        // LinkMovementMethod is what makes the added link spans respond to taps.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        // -16777216 is 0xFF000000, opaque black.
                        textView.setTextColor(-16777216);
                        textView.setTextSize(18.0f);
                        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        if (first) {
                            layoutParams2.setMargins(10, 10, 10, 5);
                        }
                        else {
                            layoutParams2.setMargins(10, 5, 10, 5);
                        }
                        first = false;
                        textView.setLayoutParams(layoutParams2);
                        ShowMMS.this.contentLayout.addView(textView);
                    }
                    // Audio and video add no views here, so their presence is recorded and they
                    // can be played only through the slideshow.
                    if (audio != null) {
                        this.hasMedia = true;
                    }
                    if (video != null) {
                        this.hasMedia = true;
                    }
                    // A separator follows every slide, even one with no image or text, so N slides
                    // give N separators.
                    final ImageView imageView2 = new ImageView(context);
                    imageView2.setImageResource(R.drawable.list_seperator);
                    final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams3.setMargins(0, 10, 0, 10);
                    imageView2.setLayoutParams(layoutParams3);
                    ShowMMS.this.contentLayout.addView(imageView2);
                }
            }
            catch (MmsException ex) {
                ex.printStackTrace();
                void1 = null;
            }
            return void1;
        }
    }
}
