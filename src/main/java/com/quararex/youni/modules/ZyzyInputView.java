/*
 * Implements a compound input bar for composing a post: a text box with a 500-character counter, a
 * paged emoji panel, and a grid of up to nine image thumbnails. The constructor inflates the
 * layout, builds the emoji pages and wires the click, focus, editor and text listeners. onClick
 * switches between keyboard, emoji and normal modes by flipping a ViewSwitcher and showing or
 * hiding the emoji host. Picked images are re-encoded on an ImageLoaderThread, or passed to
 * postAddImage, and both reach addImage through the handler with message code 0. The text watcher,
 * addImage and removeImage share the send button's enabled state, and InputListener reports send,
 * camera, gallery and image-list changes to the host.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

/**
 * Acts as its own click and long-click listener, so the inflated buttons reach onClick, which
 * dispatches on the view id.
 */
public class ZyzyInputView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = ZyzyInputView.class.getSimpleName();
	private Context context;
	private InputMode inputMode;
	private Button cameraButton;
	private Button keyboardButton;
	private Button emotionsButton;
	private Button galleryButton;
	private Button sendButton;
	private View gallerySplitter;
	private View cameraSplitter;
	private ViewSwitcher emotionSwitcher;
	private LinearLayout emotionTabHost;
	protected InputListener listener;
	private View imageSeprator;
	private LinearLayout imageLayoutContainer;
	private Button viewImageButton, deleteImageButton,cancelImageButton;
	private ImageView addImageButton;
	private RelativeLayout imageButtonPanel;
	private Uri selectedImage;
	public List<Uri> images;
	private ImageClickListener imageClickListener;
	private RelativeLayout shakeLayout;
	private ProgressBar shakeProgress;
	private boolean emotionsSuspended;
	private TextView editCountView, editMaxView;
	/**
	 * Page indicator views, one per emoji page, indexed by gallery position so onItemSelected can
	 * highlight the current page.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Runs work on the thread that created the view. Code 0 adds the Uri in obj, 1 removes it, and
	 * 2 shows obj as a toast with arg1 as the duration. ImageLoaderThread posts here because
	 * addImage touches views.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(msg.obj instanceof Uri){
					addImage((Uri)msg.obj);
				}
				break;
			case 1:
				if(msg.obj instanceof Uri){
					removeImage((Uri)msg.obj);
				}
				break;
			case 2:
				Toast.makeText(context, (String)msg.obj, msg.arg1).show();
				break;
			}
		}
	};
	private MyGallery emotionGallery;
	private View normalEmotionView;
	InputText input;
	/**
	 * Makes the over-limit toast show once each time the text goes past 500 characters; it is
	 * reset when the length drops back to 500 or fewer.
	 */
	private boolean maxCharWarned = false;
	private RelativeLayout defaultLayout;
	private LinearLayout defaultLinearLayout;
	/**
	 * 0 shows the image controls and 1 hides them; any other value leaves the layout as it is.
	 */
	private int displayMode;
	
	public ZyzyInputView(Context ctx) {
		super(ctx);
	}

	public ZyzyInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// 加载xml定义的布局
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.model_input_new_for_zyzy, this);
		shakeLayout = (RelativeLayout) findViewById(R.id.layout_shake);
		defaultLayout = (RelativeLayout) findViewById(R.id.layout_default);
		defaultLinearLayout = (LinearLayout) findViewById(R.id.layout_linear_default);
		defaultLinearLayout.setOnClickListener(this);
		shakeProgress = (ProgressBar) findViewById(R.id.zyzy_shake_progress);
		emotionSwitcher = (ViewSwitcher) findViewById(R.id.switcher_emotions_or_keyboard);
		emotionsButton = (Button) findViewById(R.id.btn_emotions);
		emotionsButton.setOnClickListener(this);
		keyboardButton = (Button) findViewById(R.id.btn_keyboard);
		keyboardButton.setOnClickListener(this);
		cameraButton = (Button) findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(this);
		galleryButton = (Button) findViewById(R.id.btn_gallery);
		galleryButton.setOnClickListener(this);
		gallerySplitter = findViewById(R.id.gallery_spliter);
		cameraSplitter = findViewById(R.id.camera_spliter);
		imageSeprator = findViewById(R.id.imageSeprator);
		editCountView = (TextView) findViewById(R.id.txt_edit_count);
		editMaxView = (TextView) findViewById(R.id.txt_edit_max);
		
		input = (InputText) findViewById(R.id.edit_text);
		input.addTextChangedListener(new InputTextWatcher(input));
		emotionTabHost = (LinearLayout) findViewById(R.id.emotion_tabhost);
		// The emoji resources are split into pages of 20 ids before the gallery adapter is built;
		// see loadEmotionIcons.
		ArrayList<ArrayList<Integer>> pages = loadEmotionIcons();
		LayoutInflater mInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		normalEmotionView = mInflater.inflate(R.layout.model_input_view_normal_emotion, null);
		// There are three indicator views, so the range check in onItemSelected ignores positions
		// past index 2.
		pageViews.add(normalEmotionView.findViewById(R.id.page1));
		pageViews.add(normalEmotionView.findViewById(R.id.page2));
		pageViews.add(normalEmotionView.findViewById(R.id.page3));
		
		MyGallery emotionGallery = (MyGallery)normalEmotionView.findViewById(R.id.emotion_gallery);
		emotionGallery.setAdapter(new EmotionPagerAdapter(pages));
		emotionGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the current page's indicator selected and clears only the indicators
				// directly before and after it.
				if (position >= 0 && position < pageViews.size()) {
					pageViews.get(position).setSelected(true);
					if (position - 1 >= 0) {
						pageViews.get(position - 1).setSelected(false);
					}
					if (position + 1 < pageViews.size()) {
						pageViews.get(position + 1).setSelected(false);
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		this.emotionGallery = emotionGallery;
		emotionTabHost.addView(normalEmotionView);

		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		// Send starts disabled when the box is empty or holds only whitespace, the same rule the
		// text watcher applies.
		if (input.getText().toString().trim().length() <= 0) {
			sendButton.setEnabled(false);
		}
		imageClickListener = new ImageClickListener();
		// initImageViews creates the images list that the text watcher reads, so it has to run
		// before the user can type.
		initImageViews();
		// Gaining focus hands control to onInputFocused, which leaves emoji mode.
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		      if (hasFocus) {
		    	  ZyzyInputView.this.onInputFocused();
		      }
		    }
		  });
		
		input.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (listener != null) {
					InputListener currentListener = listener;
				}
				// Tapping the text box while the emoji panel is open switches to keyboard mode:
				// the panel is hidden, the switcher goes back to child 0, and the soft keyboard is
				// shown.
				if (inputMode==InputMode.EMOTIONS_MODE) {
					ZyzyInputView.this.inputMode = InputMode.KEYBOARD_MODE;
					hideEmotionTabs();
					// Child 1 is shown in emoji mode and child 0 otherwise. ViewSwitcher's
					// showPrevious wraps around, so without this check it would flip from child 0
					// round to child 1.
					if (emotionSwitcher.getDisplayedChild() == 1) {
						emotionSwitcher.showPrevious();
					}
					showKeyboard();
				}
			}
			
		});
		
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action fires the same callback as the send button and then
                // hides the keyboard. Returning false still lets the default editor-action
                // handling run.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (listener != null) {
                        listener.onSendClicked();
                    }
                    hideKeyboard();
                }
                return false;
            }
        });
	}

	/**
	 * Keeps the character counter, its colour and the send button in step with the text after
	 * every edit, including edits made through setText.
	 */
	private final class InputTextWatcher implements TextWatcher {
		private EditText editText;

		public InputTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public final void afterTextChanged(Editable s) {
			// 500 is the character limit. At 501 characters the counter turns red, the toast shows
			// once, and send is disabled if no images are attached; with images attached, send
			// keeps its current state.
			if (editText.getText().toString().length() > 500) {
				editCountView.setTextColor(Color.parseColor("#ff0000"));
				if (!maxCharWarned) {
					maxCharWarned = true;
					Toast.makeText(
							context,
							context.getString(
									R.string.settings_max_char_warning,
									500),
							Toast.LENGTH_SHORT).show();
				}
				if (images.isEmpty())
					sendButton.setEnabled(false);
			} else {
				editCountView.setTextColor(context.getResources().getColor(R.color.zyzy_txt_count));
				maxCharWarned = false;
				// Non-blank text within the limit enables send and hides the default placeholder
				// layout behind the edit box.
				if (editText.getText().toString().trim().length() > 0) {
					sendButton.setEnabled(true);
					if (editText.getText().toString().trim().length() > 0) {
						showEditText(true);
					}
				} else {
					if (images.isEmpty())
						sendButton.setEnabled(false);
				}
			}
			// The counter shows the raw length, whitespace included, so "  a" shows 3.
			editCountView.setText("" + editText.getText().toString().length());
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	/**
	 * 后台线程中启动一个添加图片的进程
	 * @param imageUri
	 */
	public final void loadImageAsync(Uri imageUri) {
		// The result reaches addImage through handler message 0, so this returns before the image
		// appears. Nothing is posted when the path is empty or decoding or compression fails.
		new ImageLoaderThread(imageUri).start();
	}
	
	private final class ImageLoaderThread extends Thread{
		Uri uri;
		public ImageLoaderThread(Uri uri) {
			this.uri = uri;
		}
		
		public final void run() {
			// Prefers the media store's DATA column. If the query gives no cursor or no row, the
			// Uri's own path is used instead.
			String imagePath = queryDataPath(uri);
			if (imagePath == null) {
				imagePath = uri.getPath();
			}
			// The source path is needed to read EXIF orientation below; an empty path ends the
			// thread without adding anything.
			if (TextUtils.isEmpty(imagePath))
				return;

			// 1920 × 1080 = 2,073,600, passed to decodeSampledBitmap together with the source Uri.
			final int maxPixel = 1920 * 1080;
			final Bitmap bitmap = BitmapUtils2.decodeSampledBitmap(context, maxPixel, uri);
			if (bitmap != null) {
				String pathname = String.valueOf(System
						.currentTimeMillis());
				final String fileExt;
				try{
					fileExt = imagePath.substring(imagePath.lastIndexOf(".")); 
				}catch(Exception e){
					e.printStackTrace();
				}
				// The copy is always saved as zyzy_image<millis>.jpg in
				// AttachmentPaths.isayImageDir, whatever the source format was.
				pathname = "zyzy_image"+pathname;
				// Orientation defaults to "1" if reading EXIF throws. ExifInterface.getAttribute
				// returns null when the tag is absent, and the isEmpty check below then skips
				// writing it.
				String currentOri = String.valueOf(1);
				try {
					currentOri = new ExifInterface(imagePath)
							.getAttribute(ExifInterface.TAG_ORIENTATION);
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream fos = null;
				try {
					File path_ = new File(AttachmentPaths.isayImageDir, pathname + ".jpg");
					File parent = path_.getParentFile();
					if (!parent.exists())
						parent.mkdirs();
					fos = new FileOutputStream(path_);
					// JPEG at quality 80. Bitmap.compress writes no EXIF, so the source
					// orientation is copied onto the new file afterwards.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
						if (!TextUtils.isEmpty(currentOri)) {
							ExifInterface exif;
							try {
								exif = new ExifInterface(path_.getAbsolutePath());
								exif.setAttribute(
										ExifInterface.TAG_ORIENTATION,
										currentOri);
								exif.saveAttributes();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
						// Posts the Uri of the new file, not the picked one, so images holds file
						// Uris whose getPath is used by the image viewer.
						Uri uri = Uri.fromFile(path_);
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = uri;
						msg.sendToTarget();
					}
					// The decoded bitmap is only needed for compression, so it is recycled whether
					// or not compression succeeded.
					if(bitmap != null && !bitmap.isRecycled())
						bitmap.recycle();
				} catch (FileNotFoundException e) {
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
		}

		/**
		 * Returns the DATA column of the first row, or null when there is no cursor or no row. The
		 * finally block closes the cursor on every path, including the early return.
		 */
		private String queryDataPath(Uri uri) {
			final String[] columns = { MediaColumns.DATA };
			final String selection = null;
			final String[] selectionArgs = null;
			Cursor cursor = context.getContentResolver().query(uri, columns,
					selection, selectionArgs, null);
			try {
				if (cursor != null) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(MediaColumns.DATA);
					if (cursor.moveToFirst()) {
						return cursor.getString(columnIndex);
					}
				}
			} finally {
				if (cursor != null ) {
					if(!cursor.isClosed())
						cursor.close();
				}
			}

			return null;
		}
	}
	
	/**
	 * Going through the handler lets any thread call this; the add runs later on the handler's
	 * thread.
	 */
	public final void postAddImage(Uri uri){
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = uri;
		msg.sendToTarget();
	}

	/**
	 * Builds two empty rows in the thumbnail container. At five children per row, two rows hold
	 * nine thumbnails plus the add button, 5 + 5 = 10 slots.
	 */
	private void initImageViews() {
		imageLayoutContainer = (LinearLayout) findViewById(R.id.imageLayoutContainer);
		LinearLayout imageLayout;
		for(int i = 0; i < 2; i++){
			imageLayout = new LinearLayout(context);
			imageLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			imageLayoutContainer.addView(imageLayout);
		}
		// 要在最后一张图片后面显示添加图片
		addImageButton = new ImageView(context);
		addImageButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addImageButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_zyzy_add_image));
		addImageButton.setOnClickListener(this);
		addImageButton.setVisibility(View.GONE);
		// The add button starts hidden in row 0 and is kept as the last child of the row that has
		// room; addImage inserts thumbnails just before it.
		LinearLayout layout = (LinearLayout)imageLayoutContainer.getChildAt(0);
		layout.addView(addImageButton);
		images = new ArrayList<Uri>();
		imageButtonPanel = (RelativeLayout) findViewById(R.id.zyzy_image_btn_panel);
		imageButtonPanel.setOnClickListener(this);
		viewImageButton = (Button) findViewById(R.id.btn_view_image);
		viewImageButton.setOnClickListener(this);
		deleteImageButton = (Button) findViewById(R.id.btn_delete_image);
		deleteImageButton.setOnClickListener(this);
		imageButtonPanel.setVisibility(View.GONE);
		cancelImageButton = (Button) findViewById(R.id.btn_panel_cancel);
		cancelImageButton.setOnClickListener(this);
	}
	
	
	private boolean isImageLimitReached() {
		 return (images.size() >= 9);
	}
	
	/**
	 * 内部显示图片数量限制的toast
	 */
	private void showImageLimitToast() {
		// Uses handler code 2 rather than calling Toast directly, so the toast shows on the
		// handler's thread whoever calls this.
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = Toast.LENGTH_SHORT;
		msg.obj = context.getString(R.string.zyzy_reach_image_number_limit_toast, 9);
		msg.sendToTarget();
	}


	/**
	 * Must run on the view's thread, since it builds and attaches views; background callers use
	 * postAddImage or loadImageAsync.
	 */
	public final void addImage(Uri uri) {
		if (images.size() >= 9) {
			showImageLimitToast();
			return;
		}
		// The thumbnail side is 55dp. At density 2.0, side = 110 px, pad = 6 px, and the bitmap is
		// loaded with a budget of 110 × 110 = 12,100 pixels.
		final float density = getResources().getDisplayMetrics().density;
		final int side = (int)(55 * density);
		final int pad = (int)(3 * density);
		Bitmap cc = BitmapUtils2.loadRotatedBitmap(context, side * side, uri);
		LinearLayout imageLayout = new LinearLayout(context);
		ImageView thumbnail = new ImageView(context);
		LayoutParams lp = new LinearLayout.LayoutParams(side, side);
		lp.setMargins(0, 0, (int)(density * 4), 0);
		imageLayout.setLayoutParams(lp);
		thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		thumbnail.setImageBitmap(cc);
		imageLayout.setTag(uri);
		imageLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_zyzy_image));
		imageLayout.setOnClickListener(imageClickListener);
		imageLayout.setPadding(pad, pad, pad, pad);
		thumbnail.setScaleType(ScaleType.CENTER_CROP);
		
		imageLayout.addView(thumbnail);
		// The Uri is recorded before placement so that tryShowAddImageButton below sees the new
		// count.
		images.add(uri);
		LinearLayout row;
		int childCount = imageLayoutContainer.getChildCount();
		// A row with fewer than five children ends with the add button, so inserting at count - 1
		// puts the thumbnail before it. A full row whose fifth child is the button gives up the
		// button: the thumbnail takes its slot and the button moves to the next row. For example,
		// with four images in row 0, the fifth lands at index 4 and the button moves to row 1.
		for(int i=0; i<childCount; i++) {
			row = (LinearLayout)imageLayoutContainer.getChildAt(i);
			int count = row.getChildCount();
			if(count < 5){
				row.addView(imageLayout, count - 1);
				break;
			}else if(count == 5 && row.getChildAt(4)==addImageButton){
				row.removeView(addImageButton);
				row.addView(imageLayout, count - 1);
				LinearLayout nextRow = (LinearLayout) imageLayoutContainer.getChildAt(i+1);
				if(null != nextRow){
					// Row 1 is the last row, so the button moves only once. After the ninth image
					// it stays at the end of row 1, hidden by tryShowAddImageButton.
					nextRow.addView(addImageButton);
				}
				
				break;
			}
		}
		
		tryShowAddImageButton();
		imageSeprator.setVisibility(View.VISIBLE);
		sendButton.setEnabled(true);
		imageLayoutContainer.requestFocus();
		// Switches the text box to a compact two-line, vertically centred form; removeImage
		// restores the tall form when the last image is removed.
		ViewGroup.LayoutParams lParams1 = input.getLayoutParams();
		ViewGroup.LayoutParams layoutParams = input.getLayoutParams();
		layoutParams.height  = LayoutParams.WRAP_CONTENT;
		input.setMaxLines(2);
		int left = input.getPaddingLeft();
		int right = input.getPaddingRight();
		input.setPadding(left, 0, right, 0);
		input.setGravity(Gravity.CENTER_VERTICAL);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				getContext().getString(R.string.isay_edit_hint));
		ImageSpan span = new ImageSpan(context, R.drawable.icn_isay_hint);
		// The icon span covers the hint's first character (range 0 to 1), so the hint string needs
		// at least one character.
		spannableStringBuilder.setSpan(span, 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		input.setHint(spannableStringBuilder);
		input.setHintTextColor(context.getResources().getColor(
				R.color.zyzy_txt_count));
		defaultLayout.setVisibility(View.GONE);
		// The listener set through setInputListener is called directly here, so one has to be set
		// before any image is added.
		listener.onImagesChanged();
	}

	/**
	 * 已有图片后使能添加图片按钮
	 */
	private final void tryShowAddImageButton(){
		// Hidden at exactly nine images, the cap that addImage enforces.
		if(images.size() == 9){
			addImageButton.setVisibility(View.GONE);
		}else{
			addImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps the list index to a grid slot with five slots per row; index 7 gives row 1, slot 2. The
	 * tag check confirms that the slot holds this Uri before its view is removed.
	 */
	public final void removeImage(Uri uri) {
		int index = images.indexOf(uri);
		int rowIndex = index / 5;
		int childIndex = index % 5;
		images.remove(uri);
		//悬空的图片处理逻辑：从删除处重新排列
		int childCount = imageLayoutContainer.getChildCount();
		LinearLayout row = (LinearLayout) imageLayoutContainer.getChildAt(rowIndex);
		Uri tempUri = (Uri) row.getChildAt(childIndex).getTag();
		if(tempUri.equals(uri)){
			row.removeViewAt(childIndex);
		}
		//从删除处的行到最底层重新排列所有图片
		for(int i = rowIndex; i < childCount; i++){
			LinearLayout row_ = (LinearLayout) imageLayoutContainer.getChildAt(i);
			LinearLayout nextRow = (LinearLayout) imageLayoutContainer.getChildAt(i+1);
			if(nextRow != null){
				View movedView = nextRow.getChildAt(0);
				if(movedView != null){
					nextRow.removeView(movedView);
					row_.addView(movedView);
				}
			}
		}
		// With no images left the text box returns to its tall form: 108dp high, 16dp top and
		// bottom padding, up to ten lines and no hint. At density 3.0 that is 324 px and 48 px.
		if(images.isEmpty()){
			addImageButton.setVisibility(View.GONE);

			imageSeprator.setVisibility(View.GONE);
			float density = context.getResources().getDisplayMetrics().density;
			int height = (int)(108 * density);
			input.getLayoutParams().height = height;
			int left = input.getPaddingLeft();
			int right = input.getPaddingRight();
			int paddingTopAndBottom = (int)(16 * density);
			input.setHint("");
			input.setMaxLines(10);
			input.setGravity(Gravity.NO_GRAVITY);
			input.setPadding(left, paddingTopAndBottom, right, paddingTopAndBottom);
		}else{
			addImageButton.setVisibility(View.VISIBLE);
		}
		// Send stays enabled while there is non-blank text within the limit or at least one image.
		if (images.isEmpty() && (getText().trim().length() <= 0 || getText().length() > 500)) {
			sendButton.setEnabled(false);
		}
		
		listener.onImagesChanged();
	}

	/**
	 * From emoji mode, focus hides the panel and returns the switcher to child 0. From keyboard
	 * mode only the mode changes, and normal mode is left as it is.
	 */
	public final void onInputFocused() {
		if (inputMode == InputMode.EMOTIONS_MODE) {
			emotionTabHost.setVisibility(View.GONE);
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			inputMode = InputMode.NORMAL_MODE;
		}
		else if(inputMode == InputMode.KEYBOARD_MODE){
			inputMode = InputMode.NORMAL_MODE;
		}
		
	}

	/**
	 * The add-image button is created without an id, so it is matched after the switch by
	 * comparing against its own id rather than by a case.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			if (listener != null) {
				listener.onSendClicked();
			}
			break;
		case R.id.btn_panel_cancel:
			imageButtonPanel.setVisibility(View.GONE);
			break;
		case R.id.btn_camera:
			// Camera, gallery and add-image clicks all check the nine-image cap first and return
			// early with a toast.
			if(isImageLimitReached()){
				showImageLimitToast();
				return;
			}
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			inputMode = InputMode.NORMAL_MODE;
			hideEmotionTabs();
			hideKeyboard();
			if (listener != null) {
				listener.onCameraClicked();
			}
			break;
		case R.id.btn_emotions:
			// Emoji mode shows switcher child 1 and the emoji host, and hides the soft keyboard so
			// the panel takes its place.
			showEditText(true);
			inputMode = InputMode.EMOTIONS_MODE;
			if (emotionSwitcher.getDisplayedChild() == 0) {
				emotionSwitcher.showNext();
			}
			emotionTabHost.setVisibility(View.VISIBLE);
			hideKeyboard();
			if (listener != null) {
				InputListener currentListener = listener;
			}
			break;
		case R.id.btn_keyboard:
		case R.id.layout_linear_default:
			showEditText(true);
			inputMode = InputMode.KEYBOARD_MODE;
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			hideEmotionTabs();
			showKeyboard();
			break;
		case R.id.btn_gallery:
			if(isImageLimitReached()){
				showImageLimitToast();
				return;
			}
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			inputMode = InputMode.NORMAL_MODE;
			hideEmotionTabs();
			hideKeyboard();
			if (listener != null) {
				listener.onGalleryClicked();
			}
			break;
		case R.id.btn_view_image:

			// Builds one path per image and finds the selected thumbnail's index, which stays 0 if
			// none matches. The viewer opens only if at least one path is non-empty, and the
			// context cast needs the view to be hosted in an Activity.
			String paths[] = new String[images.size()];
			boolean allRemote = true;
			int sel = 0;
			
			for (int i = 0; i < images.size(); i++) {
				Uri uri = images.get(i);
				paths[i] = uri.getPath();
				if (!TextUtils.isEmpty(paths[i])) 
					allRemote = false;
				if (uri.equals(selectedImage))
					sel = i;
			}
			if (!allRemote)
			{
					// The viewer's result returns to the hosting Activity with request code 2.
					Intent intent = new Intent(context,PlayImageActivity.class);
					intent.putExtra("zyzy_composing", true);
					intent.putExtra("allfiles", paths);
					intent.putExtra("selected", sel);
					((Activity) context).startActivityForResult(intent, 2);
			}			    
			imageButtonPanel.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_image:
			// Clears the selection after removing it, so a second delete without a new selection
			// does nothing.
			if(selectedImage != null) {
				removeImage(selectedImage);
				selectedImage = null;
			}
			imageButtonPanel.setVisibility(View.GONE);
			break;
		}
		if(v.getId() == addImageButton.getId()){
			if(isImageLimitReached()){
				showImageLimitToast();
				return;
			}
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			inputMode = InputMode.NORMAL_MODE;
			hideEmotionTabs();
			hideKeyboard();
			ChatHelper.openPhotoSourcePicker(context, false);
		}
	}

	private void hideEmotionTabs() {
		emotionTabHost.setVisibility(View.GONE);
	}

	/**
	 * requestFocus comes first, because showSoftInput acts on the view that has focus.
	 */
	public final void showKeyboard() {
		input.requestFocus();
		InputMethodManager manager = ((InputMethodManager) (input.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE)));
		manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		manager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
	}
	
	public final void hideKeyboard() {
		((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/**
	 * Splits emotion_icons_1 into pages of 20 resource ids; for example, 45 entries give pages of
	 * 20, 20 and 5.
	 */
	private static ArrayList<ArrayList<Integer>> loadEmotionIcons() {
		ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
		final TypedArray array = AppContext.getInstance().getResources()
				.obtainTypedArray(R.array.emotion_icons_1);
		TypedValue value = new TypedValue();
		for (int i = 0; i < array.length(); i += 20) {
			ArrayList<Integer> page = new ArrayList<Integer>();
			int num = Math.min(array.length() - i, 20);
			// num counts the entries left for this page, and Math.min stops the last page from
			// reading past the end of the array.
			for (int j = i; num-- > 0; ++j) {
				array.getValue(j, value);
				page.add(value.resourceId);
			}
			result.add(page);
		}
		array.recycle();
		return result;
	}

	/**
	 * Each gallery item is one emoji page, shown as a GridView of that page's icons.
	 */
	public final class EmotionPagerAdapter extends BaseAdapter {
		private ArrayList<ArrayList<Integer>> emotionPages;
		private LayoutInflater inflater;

		public EmotionPagerAdapter(ArrayList<ArrayList<Integer>> emotionPages) {
			super();
			this.emotionPages = emotionPages;
			inflater = (LayoutInflater) AppContext.getInstance()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public final int getCount() {
			return emotionPages.size();
		}

		@Override
		public final Object getItem(int position) {
			return emotionPages.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int page, View convertView, ViewGroup parent) {
			View grid = convertView;
			// A recycled grid is reused, but its adapter and listeners are replaced on every call
			// so that they capture this page's list and page number.
			if (convertView == null) {
				grid = inflater.inflate(R.layout.dialog_smile_gridview, null);
			}
			final ArrayList<Integer> list = emotionPages.get(page);
			((GridView) grid).setAdapter(new EmotionGridAdapter(AppContext
					.getInstance(), list));
			//添加长按删除功能
			((GridView) grid).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// A long press on the delete cell clears the whole text.
					if(position == list.size() - 1 || ((position+1) % 20 == 0)){
						input.setText("");
						return true;
					}
					return false;
				}
			});

			((GridView) grid).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (position >= list.size() || position < 0) {
						return;
					}
					// The last cell of a page, or any position whose number plus one is a multiple
					// of 20, acts as delete. It sends a synthetic KEYCODE_DEL down event to the
					// text box. In a page of 5, position 4 deletes; in a full page, position 19
					// does.
					if (position == list.size() - 1
							|| ((position + 1) % 20 == 0)) {
						long currentTime = System.currentTimeMillis();
						KeyEvent keyEvent = new KeyEvent(currentTime,
								currentTime, KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DEL, 0);
						input.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
					} else {
						int emoji = list.get(position);
						// Cells holding the transparent placeholder insert nothing.
						if (emoji == android.R.color.transparent) {
							return;
						}
						// The emotion's global index is page × 20 + position; page 1, position 3
						// gives 23, which is looked up with getEmotionText.
						int origId = 20 * page + position;
						String emotion = EmotionManager.getEmotionText(origId);
						insertText(emotion);
					}
				}
			});
			return grid;
		}
	}

	/**
	 * Replaces the selection, or inserts at the cursor, after swapping a reversed selection; a
	 * selection from 2 to 1 on "ab" becomes 1 to 2 and "b" is replaced. The whole text is then
	 * rebuilt with emotion spans and the cursor is placed after the inserted text.
	 */
	private void insertText(String emotion) {
		if (emotion == null) {
			return;
		}
		int sIndex = input.getSelectionStart();
		int eIndex = input.getSelectionEnd();
		if (sIndex > eIndex) {
			int temp = eIndex;
			eIndex = sIndex;
			sIndex = temp;
		}
		StringBuilder builder = new StringBuilder(input.getText());
		builder.replace(sIndex, eIndex, emotion);
		input.setText(EmotionManager.addEmotionSpans(builder, false));
		input.setSelection(sIndex + emotion.length());
		if(input.getText().toString().length()>500){
			editCountView.setTextColor(Color.parseColor("#ff0000"));
		}
		editCountView.setText(input.getText().toString().length()+"");

	}

	/**
	 * Hides the panel unless emoji mode is active; resumeEmotions shows it again only in emoji
	 * mode.
	 */
	public final void suspendEmotions() {
		emotionsSuspended = true;
		if (inputMode != InputMode.EMOTIONS_MODE) {
			hideEmotionTabs();
		}
	}

	public final void resumeEmotions() {
		emotionsSuspended = false;
		if (inputMode == InputMode.EMOTIONS_MODE) {
			emotionTabHost.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when it consumed the back press, closing the emoji panel first, or else the
	 * image action panel. False lets the host handle it.
	 */
	public final boolean handleBackPressed() {
		if (emotionTabHost.getVisibility() == View.VISIBLE) {
			if (emotionSwitcher.getDisplayedChild() == 1) {
				emotionSwitcher.showPrevious();
			}
			inputMode = InputMode.NORMAL_MODE;
			hideEmotionTabs();
			return true;
		}else if (imageButtonPanel.getVisibility() == View.VISIBLE){
			imageButtonPanel.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	/**
	 * Thumbnails carry their Uri as a tag. A click stores that Uri as the selection and opens the
	 * view/delete panel.
	 */
	private final class ImageClickListener implements OnClickListener{
		private ImageClickListener() {
			
		}
		
		@Override
		public final void onClick(View v) {
			if(v.getTag() != null){
				selectedImage = (Uri) v.getTag();
				imageButtonPanel.setVisibility(View.VISIBLE);
			}
		}
		
	}

	public static interface InputListener {
		public void onGalleryClicked();

		public void onCameraClicked();

		public void onSendClicked();
		
		public void onImagesChanged();
	}

	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()){
		case R.id.btn_send:
			if(null != listener){
				InputListener currentListener = listener;
			}
		}
		
		return false;
	}
	
	/**
	 * Hides the text box and counters and shows the placeholder and spinner; hideProgress restores
	 * them through showEditText.
	 */
	public final void showProgress(){
		if(input.getVisibility() == View.VISIBLE){
			input.setVisibility(View.GONE);
			defaultLayout.setVisibility(View.VISIBLE);
		}
		shakeProgress.setVisibility(View.VISIBLE);
		editCountView.setVisibility(View.GONE);
		editMaxView.setVisibility(View.GONE);
	}
	
	public final void hideProgress(){
		showEditText(true);
		shakeProgress.setVisibility(View.GONE);
		editCountView.setVisibility(View.VISIBLE);
		editMaxView.setVisibility(View.VISIBLE);
	}
	
	public final RelativeLayout getShakeLayout(){
		return shakeLayout;
	}
	
	public final String getText()
	{
		return input.getText().toString();
	}
	
	public final EditText getEditText(){
		return input;
	}
	
	public final void insertEmoticon(String ev)
	{
		insertText(ev);
	}
	
	public final void setInputText(CharSequence text)
	{
		input.setText(text);
	}
	
	/**
	 * Sets the text and refreshes the counter; setText also triggers the text watcher, which
	 * applies the same 500-character rule to the colour and send button.
	 */
	public final void replaceText(String txt){
		showEditText(true);
		input.setText(txt);
		int count = txt.length();
		if(count>500){
			editCountView.setTextColor(Color.parseColor("#ff0000"));
		}
		editCountView.setText(count+"");
	}
	
	/**
	 * Always makes the input visible; the flag only decides whether the default placeholder layout
	 * is hidden.
	 */
	public final void showEditText(boolean show){
		input.setVisibility(View.VISIBLE);
		if(show){
			defaultLayout.setVisibility(View.GONE);
		}
	}
	
	public final void setInputListener(InputListener listener){
		this.listener = listener;
	}
	
	/**
	 * Changes visibility only; images already in the list are kept when switching to mode 1.
	 */
	public final void setDisplayMode(int displayMode){
		this.displayMode = displayMode;
		switch(this.displayMode){
		case 0:
			// images allowed
			cameraButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			imageLayoutContainer.setVisibility(View.VISIBLE);
			gallerySplitter.setVisibility(View.VISIBLE);
			cameraSplitter.setVisibility(View.VISIBLE);
			imageSeprator.setVisibility(View.GONE);
			break;
		case 1:
			// text only
			cameraButton.setVisibility(View.GONE);
			galleryButton.setVisibility(View.GONE);
			imageLayoutContainer.setVisibility(View.GONE);
			gallerySplitter.setVisibility(View.GONE);
			cameraSplitter.setVisibility(View.GONE);
			imageSeprator.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
}
