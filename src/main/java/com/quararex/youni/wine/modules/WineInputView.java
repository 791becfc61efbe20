/*
 * Builds a compound text-input bar: it inflates its layout, wires buttons that switch between the
 * soft keyboard, a paged emotion grid and image actions, and shows a live character count measured
 * against maxLength. The mode field, together with the ViewSwitcher's displayed child, records
 * which input is active: entering emotions moves the switcher to child 1, and every path back to
 * normal or keyboard returns it to child 0. processImage copies a picked image on a worker thread
 * into a JPEG file, keeping its EXIF orientation, and hands the result to messageHandler.
 * removeImage and the image panel manage attached images as tagged thumbnails laid out in rows of
 * five. Callers register an InputCallback for text changes and the editor action, and call
 * setLayoutMode to choose which controls are visible.
 */
package com.quararex.youni.wine.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.modules.NewInputViewWithOneRow.InputMode;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.playimage.PlayImageActivity;
import com.quararex.youni.modules.popup.MyGallery;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.views.InputText;
import com.quararex.youni.widget.EmotionGridAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WineInputView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = WineInputView.class.getSimpleName();
    /**
     * Current input state. It stays null until a button, the editor tap or a focus change sets it,
     * so the emotions and keyboard checks below all fail before then.
     */
    private InputMode mode;
    InputText editText;
    /**
     * Used only to colour the count red and to show the warning toast. Nothing in this class cuts
     * the text back to this length.
     */
    int maxLength = 1000;
    private RelativeLayout defaultLayout;
    private LinearLayout defaultLinearLayout;
    private RelativeLayout shakeLayout;
    private ProgressBar shakeProgress;
    private ViewSwitcher emotionsKeyboardSwitcher;
    TextView editCountText;
    private LinearLayout imageLayoutContainer;
    private ImageView addImageButton;
    private View imageSeparator;
    protected InputCallback callback;
    private LinearLayout emotionTabHost;
    private MyGallery emotionGallery;
    /**
     * 普通表情页签布局view
     */
    private View normalEmotionView;
    /**
     * 普通表情页签三个游标
     */
    private ArrayList<View> pages = new ArrayList<View>();
    private Button emotionsButton;
    private Button keyboardButton;
    private Button cameraButton;
    private Button galleryButton;
    private View gallerySplitter;
    private View cameraSplitter;
    private Button textPayButton;
    private Context context;
    private RelativeLayout imagePanel;
    private ImageClickListener imageClickListener;
    /**
     * Attached images in display order. Position i maps to thumbnail row i / 5 and column i % 5
     * inside imageLayoutContainer, as removeImage relies on.
     */
    public List<Uri> imageUris;
    /**
     * Set from a thumbnail's tag by ImageClickListener, then read by the view and delete buttons
     * of the image panel.
     */
    private Uri selectedImageUri;
    /**
     * Written by suspend and resume.
     */
    private boolean suspended;
    private TextView maxCountText;
    private TextView payText;
    /**
     * Holds the last value given to setLayoutMode.
     */
    private int layoutMode;
    private Button viewImageButton;
    private Button deleteImageButton;
    private Button panelCancelButton;
    private boolean warningShown = false;
    /**
     * The camera, gallery and add-image entries refuse new images once imageUris holds this many.
     * For example, with 9 attached they show the limit toast instead.
     */
    private final int IMAGE_NUMBER_LIMIT = 9;

    /**
     * Message codes for messageHandler. For IMAGE_SHOW_TOAST, obj carries the toast text and arg1
     * the Toast duration; for the other two codes, obj carries a Uri.
     */
    private static final int IMAGE_QUEUE = 0x00;

    private static final int IMAGE_REMOVE = 0x01;

    private static final int IMAGE_SHOW_TOAST = 0x02;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * view. That lets ImageSaveThread and showImageLimitToast hand work back to that thread
     * instead of touching views directly.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case IMAGE_QUEUE:
                    // queued images are not shown by this view
                    break;
                case IMAGE_REMOVE:
                    // The type check ignores a remove request whose payload is not a Uri.
                    if (message.obj instanceof Uri) {
                        removeImage((Uri) message.obj);
                    }
                    break;

                case IMAGE_SHOW_TOAST:
                    // arg1 is a Toast duration constant, such as the LENGTH_SHORT set by
                    // showImageLimitToast.
                    int dur = message.arg1;
                    String text = (String) message.obj;
                    Toast.makeText(context, text, dur).show();
                    break;
            }
        }

    };

    /**
     * Only calls super: no layout is inflated and no child field is assigned. Every other method
     * here depends on the two-argument constructor having run.
     */
    public WineInputView(Context context) {
        super(context);
    }

    public WineInputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the parent attaches the layout to this view, so findViewById on
        // this finds the same children as view.findViewById.
        final View view = inflater.inflate(R.layout.wine_model_input_new, this);
        this.shakeLayout = (RelativeLayout) findViewById(R.id.layout_shake);
        this.defaultLayout = (RelativeLayout) findViewById(R.id.layout_default);
        this.defaultLinearLayout = (LinearLayout) findViewById(R.id.layout_linear_default);
        this.defaultLinearLayout.setOnClickListener(this);
        this.shakeProgress = (ProgressBar) findViewById(R.id.zyzy_shake_progress);
        this.emotionsKeyboardSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher_emotions_or_keyboard);
        this.emotionsButton = (Button) findViewById(R.id.btn_emotions);
        this.emotionsButton.setOnClickListener(this);
        this.keyboardButton = (Button) findViewById(R.id.btn_keyboard);
        this.keyboardButton.setOnClickListener(this);
        this.cameraButton = (Button) findViewById(R.id.btn_camera);
        this.cameraButton.setOnClickListener(this);
        this.galleryButton = (Button) findViewById(R.id.btn_gallery);
        this.galleryButton.setOnClickListener(this);
        this.payText = (TextView) findViewById(R.id.text_pay);

        this.textPayButton = (Button) findViewById(R.id.btn_text_pay);
        
        this.gallerySplitter = findViewById(R.id.gallery_spliter);
        this.cameraSplitter = findViewById(R.id.camera_spliter);
        this.imageSeparator = findViewById(R.id.imageSeprator);

        //initial count text
        this.editCountText = (TextView) findViewById(R.id.txt_edit_count);
        this.maxCountText = (TextView) findViewById(R.id.txt_edit_max);
        this.editText = (InputText) findViewById(R.id.edit_text);
        // The watcher keeps the count text, the over-limit warning and callback.onTextChanged in
        // step with each edit.
        this.editText.addTextChangedListener(new InputTextWatcher(this.editText));
        this.emotionTabHost = (LinearLayout) findViewById(R.id.emotion_tabhost);

        // Returns one list of icon resource ids per gallery page, with up to 20 icons per page.
        // The adapter turns each list into one grid.
        ArrayList<ArrayList<Integer>> emotionList = WineInputView.loadEmotionIcons();
        final LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.normalEmotionView = inflater2.inflate(R.layout.model_input_view_normal_emotion, null);
        // There are three page indicators, and onItemSelected ignores positions outside 0..2, so
        // any page beyond the third has no indicator.
        pages.add(normalEmotionView.findViewById(R.id.page1));
        pages.add(normalEmotionView.findViewById(R.id.page2));
        pages.add(normalEmotionView.findViewById(R.id.page3));
        final MyGallery emotionGallery2 = (MyGallery) normalEmotionView.findViewById(R.id.emotion_gallery);
        EmotionAdapter adapter = new EmotionAdapter(emotionList);
        emotionGallery2.setAdapter(adapter);
        emotionGallery2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // Only the indicator for the chosen page and its immediate neighbours change. For
                // example, selecting 0 clears 1 but leaves 2 as it was.
                if (i < 0 || i >= pages.size()) {
                    return;
                }
                View view2 = pages.get(i);
                view2.setSelected(true);

                int i1 = i - 1;
                if (i1 >= 0) {
                    view2 = pages.get(i1);
                    view2.setSelected(false);
                }

                int i2 = i + 1;
                if (i2 < pages.size()) {
                    view2 = pages.get(i2);
                    view2.setSelected(false);
                }
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });
        emotionGallery = emotionGallery2;
        emotionTabHost.addView(normalEmotionView);
        
        //initial imagepanel
        initImagePanel();
        
        // Gaining focus closes the emotion grid and resets mode. Losing focus changes nothing.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
        	@Override
        	public final void onFocusChange(final View view, final boolean hasFocus) {
        		if (hasFocus) {
        			hideEmotions();
        		}
        	}
        });

        this.editText.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (callback != null) {
                	InputCallback callback2 = callback;
                }
                // Tapping the field while emotions are open moves the switcher back to child 0 and
                // brings up the keyboard. In normal or keyboard mode the tap does nothing extra.
                if (mode == InputMode.EMOTIONS_MODE) {
                    mode = InputMode.KEYBOARD_MODE;
                    if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                        emotionsKeyboardSwitcher.showPrevious();
                    }
                    showKeyboard();
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only for editor action id 4 does the callback hear onEnterPressed, after which
                // the keyboard is closed. Returning false leaves the default handling of the
                // action in place.
                if (actionId == 4) {
                    if (callback != null) {
                        callback.onEnterPressed();
                    }
                    hideKeyboard();
                }
                return false;
            }

        });

    }

    /**
     * Runs the decode and copy off the calling thread. The saved file's Uri comes back through
     * queueImage.
     */
    public final void processImage(Uri uri) {
        new ImageSaveThread(uri).start();
    }

    /**
     * Can be called from ImageSaveThread, because the message is delivered on messageHandler's
     * thread.
     */
    public final void queueImage(Uri uri) {
        Message message = messageHandler.obtainMessage();
        message.what = IMAGE_QUEUE;
        message.obj = uri;
        message.sendToTarget();
    }

    /**
     * Must run after the layout is inflated. It builds the thumbnail rows, puts a hidden add-image
     * button first in row 0, and wires the popup panel's view, delete and cancel buttons.
     */
    private void initImagePanel() {
        this.imageLayoutContainer = (LinearLayout) findViewById(R.id.imageLayoutContainer);
        // Two rows of five columns, as used by removeImage's index maths, give ten slots. That is
        // room for the nine-image limit plus the add button.
        for (int i = 0; i < 2; i++) {
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            imageLayoutContainer.addView(layout);
        }
        this.addImageButton = new ImageView(this.context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addImageButton.setLayoutParams(lp);
        this.addImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zyzy_add_image));
        addImageButton.setOnClickListener(this);
        addImageButton.setVisibility(GONE);
        LinearLayout mLayout = (LinearLayout) imageLayoutContainer.getChildAt(0);
        mLayout.addView(addImageButton);
        imageUris = new ArrayList<Uri>();
        imageClickListener = new ImageClickListener();
        imagePanel = (RelativeLayout) findViewById(R.id.zyzy_image_btn_panel);
        imagePanel.setOnClickListener(this);
        viewImageButton = (Button) findViewById(R.id.btn_view_image);
        viewImageButton.setOnClickListener(this);
        deleteImageButton = (Button) findViewById(R.id.btn_delete_image);
        deleteImageButton.setOnClickListener(this);
        imagePanel.setVisibility(GONE);
        panelCancelButton = (Button) findViewById(R.id.btn_panel_cancel);
        panelCancelButton.setOnClickListener(this);
    }

    public static void noOp () {}

    /**
     * Clears the pay label and restores its left drawable. Background colour 0 is fully
     * transparent ARGB.
     */
    public final void resetPayText() {
    	payText.setText("");
    	payText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_wine_ic_pay_comment, 0, 0, 0);
    	payText.setBackgroundColor(0);
    }
    
    private boolean isImageLimitReached() {
        // True once 9 or more images are attached.
        return imageUris.size() >= IMAGE_NUMBER_LIMIT;
    }

    private void showImageLimitToast() {
        // The limit is formatted into the message. The toast is then posted through the handler,
        // so it shows on the handler's thread.
        String text = context.getString(R.string.zyzy_reach_image_number_limit_toast, IMAGE_NUMBER_LIMIT);
        Message message = messageHandler.obtainMessage();
        message.what = IMAGE_SHOW_TOAST;
        message.arg1 = Toast.LENGTH_SHORT;
        message.obj = text;
        message.sendToTarget();
    }

    /**
     * Turns a picked image Uri into a private JPEG copy. It resolves a file path, decodes a
     * downsampled bitmap, writes it at quality 80, copies the EXIF orientation, and queues the new
     * file's Uri.
     */
    private final class ImageSaveThread extends Thread {
        Uri imageUri;

        public ImageSaveThread(Uri uri) {
            this.imageUri = uri;
        }

        @Override
        public final void run() {
            String path = imageUri.getPath();

            // A MediaStore lookup gives the real file path for content Uris. When it yields
            // nothing, such as for a file Uri, the Uri's own path is used.
            String filePath = queryFilePath(imageUri);
            if (filePath == null) {
                filePath = path;
            }

            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            String extension = null;

            try {
                // When the path has no dot, lastIndexOf returns -1 and substring throws. The
                // exception is caught and extension stays null.
                extension = filePath.substring(filePath.lastIndexOf("."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String filename = "zyzy_image" + System.currentTimeMillis();

            // The 1920 × 1080 = 2,073,600 pixel figure is passed to BitmapUtils2 with the Uri. A
            // null result stops the copy with no message.
            Bitmap b = BitmapUtils2.decodeSampledBitmap(context, 1920 * 1080, imageUri);

            if (b == null) {
                return;
            }

            // Starts as normal orientation and is replaced by the source file's tag when it can be
            // read. getAttribute returns null when the tag is absent, and the TextUtils check
            // further down then skips writing it.
            String orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);

            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            } catch (IOException e) {
                e.printStackTrace();
            }


            FileOutputStream fOut = null;
            try {
                // Files go to AttachmentPaths.isayImageDir under a millisecond timestamp name.
                // Missing parent directories are created first.
                File file = new File(AttachmentPaths.isayImageDir, filename + ".jpg");
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                fOut = new FileOutputStream(file);
                // Bitmap.compress writes no EXIF data, so the source orientation is written back
                // afterwards, letting viewers rotate the copy correctly. The Uri is queued only
                // when compression succeeded.
                boolean status = b.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                if (status) {
                    if (!TextUtils.isEmpty(orientation)) {
                        try {
                            ExifInterface exifInterface2 = new ExifInterface(file.getAbsolutePath());
                            exifInterface2.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                            exifInterface2.saveAttributes();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Uri uri = Uri.fromFile(file);
                    queueImage(uri);
                    
                }
                // The bitmap is freed here, after it has been written to the file.
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream whether the write succeeded or threw.
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        private String queryFilePath(Uri uri) {
            Cursor cursor = null;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            // Returns null when the resolver gives no cursor or the result has no rows. The caller
            // then falls back to the Uri path.
            if (cursor == null) {
                return null;
            }
            try {
                // getColumnIndex returns -1 when the provider has no DATA column, and then no path
                // is returned. The finally block still closes the cursor.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0 || !cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(columnIndex);
            } finally {
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Removes an image and its thumbnail. Index i gives row i / 5 and column i % 5; for example,
     * index 6 is row 1, column 1. The matching thumbnail is removed, then later rows are
     * compacted. When no images remain, the add button and separator hide and the text field gets
     * back its larger text-only size.
     */
    public final void removeImage(Uri uri) {
        int i = imageUris.indexOf(uri);
        int row = i / 5;
        int col = i % 5;
        imageUris.remove(uri);
        int count = imageLayoutContainer.getChildCount();
        LinearLayout mLayout = (LinearLayout) imageLayoutContainer.getChildAt(row);
        View v = mLayout.getChildAt(col);
        Object tag = v.getTag();
        // The tag check makes sure the view at the computed slot really shows this Uri before it
        // is removed.
        if (tag.equals(uri)) {
            mLayout.removeViewAt(col);
        }
        // shift the first image of each following row up one row
        for (int line = row, j = count - 1; line <= j; line++) {
            // On the last row, getChildAt(line + 1) returns null, so that row gets nothing pulled
            // into it.
            mLayout = (LinearLayout) imageLayoutContainer.getChildAt(line);
            LinearLayout nextLayout = (LinearLayout) imageLayoutContainer.getChildAt(line + 1);
            if (nextLayout != null) {
                View v1 = nextLayout.getChildAt(0);
                if (v1 != null) {
                    nextLayout.removeView(v1);
                    mLayout.addView(v1);
                }
            }
        }
        if (imageUris.isEmpty()) {
            addImageButton.setVisibility(GONE);
            imageSeparator.setVisibility(GONE);
            Resources res = context.getResources();
            float scale = res.getDisplayMetrics().density;
            // Converts dp to pixels. For example, 108 dp on a density 2.0 screen is 216 px, and
            // the 16 dp top and bottom padding is 32 px.
            editText.getLayoutParams().height = (int) (108 * scale);
            int padding_left = editText.getPaddingLeft();
            int padding_right = editText.getPaddingRight();
            int padding = (int) (16 * scale);
            editText.setHint("");
            editText.setMaxLines(10);
            editText.setGravity(Gravity.NO_GRAVITY);
            editText.setPadding(padding_left, padding, padding_right, padding);
        } else {
            addImageButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Leaving emotions mode hides the grid and returns the switcher to child 0. Leaving keyboard
     * mode only resets mode; it does not hide the soft keyboard.
     */
    public final void hideEmotions() {
        if (mode == InputMode.EMOTIONS_MODE) {
            emotionTabHost.setVisibility(GONE);
            if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                emotionsKeyboardSwitcher.showPrevious();
            }
            mode = InputMode.NORMAL_MODE;
        } else if (mode == InputMode.KEYBOARD_MODE) {
            mode = InputMode.NORMAL_MODE;
        }
    }

    private void hideEmotionTab() {
        emotionTabHost.setVisibility(GONE);
    }

    /**
     * Dispatches by view id. The add-image button is created in code and has no case, so it is
     * matched separately after the switch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_panel_cancel:
                imagePanel.setVisibility(GONE);
                break;                
            // Within this view, camera and gallery only check the limit and close the emotion grid
            // and keyboard. Only the add-image button opens ChatHelper's photo source picker.
            case R.id.btn_camera:
                if (isImageLimitReached()) {
                    showImageLimitToast();
                    break;
                }

                if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                    emotionsKeyboardSwitcher.showPrevious();
                }

                mode = InputMode.NORMAL_MODE;
                hideEmotionTab();
                hideKeyboard();
                break;
            case R.id.btn_emotions:
                // The panel is shown and mode set first. The switcher then moves to child 1 when
                // it is on child 0, so repeated taps leave it on child 1.
                showInputPanel(true);
                mode = InputMode.EMOTIONS_MODE;
                emotionTabHost.setVisibility(VISIBLE);
                if (emotionsKeyboardSwitcher.getDisplayedChild() == 0) {
                    emotionsKeyboardSwitcher.showNext();
                }
                hideKeyboard();
                if (callback != null) {
                	InputCallback callback2 = callback;
                }
                break;

            // The keyboard button and a tap on the default layout do the same thing: open the text
            // field, return the switcher to child 0, hide the emotion grid and show the keyboard.
            case R.id.btn_keyboard:
            case R.id.layout_linear_default:
                showInputPanel(true);               
                mode = InputMode.KEYBOARD_MODE;
                if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                    emotionsKeyboardSwitcher.showPrevious();
                }
                hideEmotionTab();
                showKeyboard();
                break;
            case R.id.btn_gallery:
                if (isImageLimitReached()) {
                    showImageLimitToast();
                    break;
                }

                if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                    emotionsKeyboardSwitcher.showPrevious();
                }
                mode = InputMode.NORMAL_MODE;
                hideEmotionTab();
                hideKeyboard();
                break;
            case R.id.btn_view_image:
                // Collects every image path and finds the selected image's index, which defaults
                // to 0 when selectedImageUri is not in the list. hasBrokenImage stays true only
                // when every path is empty, and then nothing is opened.
                int selected = 0;
                String[] paths = new String[imageUris.size()];
                boolean hasBrokenImage = true;
                for (int i = 0; i < imageUris.size(); i++) {
                    Uri uri = imageUris.get(i);
                    paths[i] = uri.getPath();
                    if (!TextUtils.isEmpty(paths[i])) {
                        hasBrokenImage = false;
                    }
                    if (uri.equals(selectedImageUri)) {
                        selected = i;
                    }
                }
                if (!hasBrokenImage) {
                	Intent intent = new Intent(context, PlayImageActivity.class);
                    intent.putExtra("zyzy_composing", true);
                    intent.putExtra("allfiles", paths);
                    intent.putExtra("selected", selected);
                	((Activity)context).startActivityForResult(intent, 2);
                }
                imagePanel.setVisibility(GONE);
                break;
            case R.id.btn_delete_image:
                // Clears the selection after removing, so a second delete tap does nothing until
                // another thumbnail is chosen.
                if (selectedImageUri != null) {
                    removeImage(selectedImageUri);
                    selectedImageUri = null;
                }
                imagePanel.setVisibility(GONE);
                break;
            default:
                break;
        }
        if (view.getId() == addImageButton.getId()) {
            if (isImageLimitReached()) {
                showImageLimitToast();
            } else {
                if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
                    emotionsKeyboardSwitcher.showPrevious();
                }
                mode = InputMode.NORMAL_MODE;
                hideEmotionTab();
                hideKeyboard();
                ChatHelper.openPhotoSourcePicker(context, false);
            }
        }
    }

    /**
     * One gallery page per item: each item is a GridView of up to 20 icons built from one list
     * returned by loadEmotionIcons.
     */
    public final class EmotionAdapter extends BaseAdapter {
        private ArrayList<ArrayList<Integer>> datas;
        private LayoutInflater inflater;

        public EmotionAdapter(ArrayList<ArrayList<Integer>> list) {
            datas = list;
            inflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return datas.size();
        }

        @Override
        public final Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int index, View view, final ViewGroup viewGroup) {
            // The recycled view is reused, but a fresh grid adapter and fresh listeners are
            // attached on every call.
            if (view == null) {
                view = inflater.inflate(R.layout.dialog_smile_gridview, null);
            }
            GridView gridView = (GridView) view;
            final ArrayList<Integer> row = datas.get(index);
            EmotionGridAdapter mGridAdapter = new EmotionGridAdapter(AppContext.getInstance(), row);
            gridView.setAdapter(mGridAdapter);
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i,
                        final long l) {
                    // The delete cell is the last cell of a page, or any position whose number
                    // plus one is a multiple of 20. On a full page of 20, position 19 passes both
                    // tests.
                    boolean b;
                    // long press on the delete key clears the input
                    if (i == row.size() - 1 || (i + 1) % 20 == 0) {
                        editText.setText("");
                        b = true;
                    } else {
                        b = false;
                    }
                    return b;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(final AdapterView<?> parent, final View view, final int arg, final long l) {
                    if (arg >= row.size() || arg < 0) {
                        return;
                    }
                    // Tapping the delete cell sends a delete key-down to the field, the same event
                    // a hardware delete key would send.
                    if (arg == row.size() - 1 || (arg + 1) % 20 == 0) {
                        long currentTimeMillis = System.currentTimeMillis();
                        KeyEvent keyEvent = new KeyEvent(currentTimeMillis, currentTimeMillis, KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DEL, 0);
                        editText.onKeyDown(67, keyEvent);
                    } else {
                        // Cells holding the transparent colour resource are blank fillers and are
                        // ignored.
                        if (row.get(arg).intValue() == android.R.color.transparent) {
                            return;
                        }
                        // Turns the page and cell into an emotion index: page 1, cell 3 gives 1 ×
                        // 20 + 3 = 23. A null text means there is no emotion there, and the tap is
                        // ignored.
                        String emotionText = EmotionManager.getEmotionText(index * 20 + arg);
                        if (emotionText == null) {
                            return;
                        }
                        int editIndex1 = editText.getSelectionStart();
                        int editIndex2 = editText.getSelectionEnd();
                        // The selection can run backwards. Swapping the ends keeps
                        // StringBuilder.replace valid.
                        if (editIndex1 > editIndex2) {
                            int x = editIndex1;
                            editIndex1 = editIndex2;
                            editIndex2 = x;
                        }
                        StringBuilder builder = new StringBuilder(editText.getText());
                        // The selection is replaced with the emotion's text, the whole text is
                        // re-spanned, and the cursor is placed after the insertion. For example,
                        // with selection 5..8 and a 4-character text, the cursor ends at 9.
                        builder.replace(editIndex1, editIndex2, emotionText);
                        CharSequence charSequence = EmotionManager.addEmotionSpans(builder, false);
                        editText.setText(charSequence);
                        editText.setSelection(emotionText.length() + editIndex1);
                        // Length is counted in characters of the plain text, so each emotion
                        // counts as the length of its text, not as one character.
                        if (editText.getText().toString().length() > maxLength) {
                            editCountText.setTextColor(Color.parseColor("#ff0000"));
                        }
                        editCountText.setText(String.valueOf(editText.getText().toString().length()));
                    }
                }
            });
            return view;
        }
    }

    public final void showKeyboard() {
        // Requests focus first so the input method targets this field, then both toggles and
        // forces the soft keyboard.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public final void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the field's window token, which has an effect only while the
        // field is attached to a window.
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

	/**
	 * Reads the icon array in chunks of 20, so the last page holds the remainder. For example, 45
	 * entries give pages of 20, 20 and 5. One TypedValue is reused for every entry, and the
	 * TypedArray is recycled at the end.
	 */
	private static ArrayList<ArrayList<Integer>> loadEmotionIcons() {
	    ArrayList<ArrayList<Integer>> pages = new ArrayList<ArrayList<Integer>>();
	    TypedArray typedArray1 = AppContext.getInstance().getResources().obtainTypedArray(R.array.emotion_icons_1);
	    TypedValue sharedTypedValue=new TypedValue();
	    //大循环管份数
	    int index = 0;
	    while (index<typedArray1.length()){
	    	//小循环管一份20个表情人
	        ArrayList<Integer> emotionIcons1 = new ArrayList<Integer>();
	        int i = typedArray1.length() - index;
	        for (int min = Math.min(i, 20), j = 0; j < min; j++) {
	            typedArray1.getValue(index + j, sharedTypedValue);
	            emotionIcons1.add(sharedTypedValue.resourceId);
	        }
	        pages.add(emotionIcons1);
	        index+=20;
        }
	    typedArray1.recycle();
	    return pages;
	}

	/**
	 * Hides the emotion grid unless emotions mode is active. resume shows the grid again only when
	 * emotions mode is active.
	 */
	public final void suspend() {
	    suspended = true;
	    if (mode != InputMode.EMOTIONS_MODE) {
	        hideEmotionTab();
	    }
	}

	public final void resume() {
	    suspended = false;
	    if (mode == InputMode.EMOTIONS_MODE) {
	        emotionTabHost.setVisibility(VISIBLE);
	    }
	}

	/**
	 * Closes the emotion tab or the image panel if one is open.
	 *
	 * @return true if something was closed
	 */
	public final boolean handleBackKey() {
	    boolean handled = true;
	    // The emotion grid is checked before the image panel. Closing it also resets mode and
	    // returns the switcher to child 0.
	    if (emotionTabHost.getVisibility() == VISIBLE) {
	        if (emotionsKeyboardSwitcher.getDisplayedChild() == 1) {
	            emotionsKeyboardSwitcher.showPrevious();
	        }
	        mode = InputMode.NORMAL_MODE;
	        hideEmotionTab();
	    } else if (imagePanel.getVisibility() == VISIBLE) {
	        imagePanel.setVisibility(GONE);
	    } else {
	        handled = false;
	    }
	    return handled;
	}

	public final String getInputText() {
	    return editText.getText().toString();
	}

	public final EditText getEditText() {
	    return editText;
	}

	public final TextView getPayText() {
	    return payText;
	}

	public final Button getTextPayButton() {
	    return textPayButton;
	}

	/**
	 * Shows the text field and hides the default layout, whatever the flag's value.
	 */
	public final void showInputPanel (boolean animated) {
	    editText.setVisibility(VISIBLE);
	    defaultLayout.setVisibility(GONE);
	}

	public final void setText(CharSequence paramCharSequence) {
	    this.editText.setText(paramCharSequence);
	}

	public final void setCallback(InputCallback paramInputCallback) {
	    this.callback = paramInputCallback;
	}

	/**
	 * Mode 0 shows the camera, gallery and image controls; 1 hides them; 2 also shows the text pay
	 * button; 3 also hides the emotions and keyboard buttons. Any other value only updates
	 * layoutMode.
	 */
	public final void setLayoutMode(int mode) {
	    layoutMode = mode;
	    switch (layoutMode) {
	        case 0:
	            cameraButton.setVisibility(VISIBLE);
	            galleryButton.setVisibility(VISIBLE);
	            imageLayoutContainer.setVisibility(VISIBLE);
	            gallerySplitter.setVisibility(VISIBLE);
	            cameraSplitter.setVisibility(VISIBLE);
	            imageSeparator.setVisibility(GONE);
               payText.setVisibility(GONE);
	            break;
	        case 1:
	            cameraButton.setVisibility(GONE);
	            galleryButton.setVisibility(GONE);
	            imageLayoutContainer.setVisibility(GONE);
	            gallerySplitter.setVisibility(GONE);
	            cameraSplitter.setVisibility(GONE);
	            imageSeparator.setVisibility(GONE);
               payText.setVisibility(GONE);
	            break;
	        case 2:
	            cameraButton.setVisibility(GONE);
	            galleryButton.setVisibility(GONE);
	            imageLayoutContainer.setVisibility(GONE);
	            gallerySplitter.setVisibility(GONE);
	            cameraSplitter.setVisibility(GONE);
	            imageSeparator.setVisibility(GONE);
               payText.setVisibility(GONE);
	            textPayButton.setVisibility(VISIBLE);
	            break;
	        case 3:
	            cameraButton.setVisibility(GONE);
	            galleryButton.setVisibility(GONE);
	            imageLayoutContainer.setVisibility(GONE);
	            gallerySplitter.setVisibility(GONE);
	            cameraSplitter.setVisibility(GONE);
	            imageSeparator.setVisibility(GONE);
               payText.setVisibility(GONE);
               emotionsButton.setVisibility(GONE);
    	           keyboardButton.setVisibility(GONE);
	            break;
	    }
	}

   public final int getMaxLength() {
       return maxLength;
   }

   /**
    * The new limit is first applied on the next text change, when the count colour and warning are
    * recomputed.
    */
   public final void resetMaxLength(int max_length) {
       maxLength = max_length;
   }

   /**
    * On each edit it notifies the callback first, then recolours and refreshes the count. The red
    * colour and toast appear only while the length is above maxLength.
    */
   private final class InputTextWatcher implements TextWatcher {
       private EditText editText;

       public InputTextWatcher(EditText paramEditText) {
           this.editText = paramEditText;
       }

       @Override
       public final void afterTextChanged(Editable paramEditable) {
           if (callback != null) {
               callback.onTextChanged();
           }
           // The over-limit toast is shown once per overflow. The flag is reset when the text is
           // back within the limit, blank or not.
           if (editText.getText().toString().length() > maxLength) {
               editCountText.setTextColor(Color.parseColor("#ff0000"));
               if (warningShown != true) {
                   warningShown = true;
                   String toastMsg = context.getString(R.string.settings_max_char_warning, maxLength);
                   Toast.makeText(context, toastMsg,Toast.LENGTH_SHORT).show();
               }
           } else {
               editCountText.setTextColor(context.getResources().getColor(R.color.zyzy_txt_count));
               warningShown = false;
               // The text is trimmed, so whitespace alone does not open the input panel.
               if (editText.getText().toString().trim().length() > 0) {
                   showInputPanel(true);
               }
           }
           editCountText.setText(String.valueOf(editText.getText().toString().length()));
       }

       @Override
       public final void beforeTextChanged(CharSequence paramCharSequence,
               int start, int count, int after) {
       }

       @Override
       public final void onTextChanged(CharSequence paramCharSequence,
       		int start, int before, int count) {
       }
   }

   /**
    * Callbacks run on the UI thread from the editor action and from the text watcher.
    */
   public interface InputCallback {
       public abstract void onEnterPressed();

       public abstract void onTextChanged();
   }

	@Override
	public boolean onLongClick(View v) {
		// Returns false, so a long press is never consumed here.
		return false;
	}
	
    /**
     * Thumbnails carry their image Uri as the view tag. A tap records that Uri and opens the
     * view/delete panel; views without a tag are ignored.
     */
    private final class ImageClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                selectedImageUri = (Uri) view.getTag();
                imagePanel.setVisibility(VISIBLE);
            }
        }

    }
}
