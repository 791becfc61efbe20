/*
 * A composer view for a text post with emotions and attached images: it inflates its layout, looks
 * up its controls and registers itself as the click listener for most buttons. The onClick handler
 * moves the panel between normal, keyboard and emotion modes through inputMode and the
 * ViewSwitcher, whose child 0 is the emotions icon and child 1 the keyboard icon. A text watcher
 * keeps a character counter checked against a 200-character limit. Emotion icons are loaded in
 * pages of 20, and each page is shown as a grid in a gallery; tapping a cell inserts that
 * emotion's text at the cursor. Attached images are tracked as Uris in imageUris and laid out in
 * two rows of imageContainer, and a Handler shows toasts and removes images on request.
 */
package com.quararex.youni.wine.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.NewInputViewWithOneRow.InputMode;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.playimage.PlayImageActivity;
import com.quararex.youni.modules.popup.MyGallery;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.views.InputText;
import com.quararex.youni.widget.EmotionGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class WineUploadInputView extends LinearLayout implements View.OnClickListener,
    View.OnLongClickListener {
  private static final String TAG = WineInputView.class.getSimpleName();

  /**
   * Constructor context used for inflating, resources and toasts; the view-image action casts it
   * to Activity, so that path needs the view to be created in an Activity.
   */
  private Context context;

  // 初次状态布局 Layout
  private RelativeLayout shakeLayout;
  private RelativeLayout defaultLayout;
  private LinearLayout linearDefaultLayout;
  private ProgressBar shakeProgress;

  /**
   * Shows child 0 outside emotion mode and child 1 in emotion mode; every mode change checks
   * getDisplayedChild before calling showNext or showPrevious, so the switcher never steps past
   * either child.
   */
  private ViewSwitcher emotionSwitcher;
  // 表情按钮
  private ImageButton emotionsButton;
  // 键盘按钮
  private ImageButton keyboardButton;
  // 图库按钮
  private Button cameraButton, galleryButton;
  // 分隔线
  private View gallerySplitter;
  private View cameraSplitter;
  private View imageSeparator;
  // 文本输入框
  TextView charCountText;
  private TextView charMaxText;
  InputText inputText;
  // 表情区域
  private LinearLayout emotionTabs;
  private View emotionView;
  private MyGallery emotionGallery;
  /**
   * Page indicator views, indexed by the emotion gallery's selected position; the constructor
   * fills three, and the selection listener range-checks against this size.
   */
  private ArrayList<View> pageViews = new ArrayList<View>();

  // 当前面板模式
  private InputMode inputMode;
  /**
   * Makes sure the over-limit toast shows only once each time the text goes over 200 characters.
   */
  private boolean charLimitWarned = false;

  public WineUploadInputView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    // Inflating with this as root attaches the layout's children directly to this LinearLayout,
    // which is why the lookups below can call this.findViewById.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.wine_model_upload_input_new, this);

    shakeLayout = (RelativeLayout)this.findViewById(R.id.layout_shake);
    defaultLayout = (RelativeLayout)this.findViewById(R.id.layout_default);
    linearDefaultLayout = (LinearLayout)this.findViewById(R.id.layout_linear_default);
    linearDefaultLayout.setOnClickListener(this);
    shakeProgress = (ProgressBar)this.findViewById(R.id.zyzy_shake_progress);


    // 查找控件
    emotionSwitcher = (ViewSwitcher)view.findViewById(R.id.switcher_emotions_or_keyboard);
    emotionsButton = (ImageButton)this.findViewById(R.id.btn_emotions);
    emotionsButton.setOnClickListener(this);
    keyboardButton = (ImageButton)this.findViewById(R.id.btn_keyboard);
    keyboardButton.setOnClickListener(this);
   
    cameraButton = (Button) this.findViewById(R.id.btn_camera);
    cameraButton.setOnClickListener(this);
    galleryButton =  (Button) this.findViewById(R.id.btn_gallery);
    galleryButton.setOnClickListener(this);
    gallerySplitter = this.findViewById(R.id.gallery_spliter);
    cameraSplitter = this.findViewById(R.id.camera_spliter);
    imageSeparator = findViewById(R.id.imageSeprator);
    
    
    charCountText = (TextView)this.findViewById(R.id.txt_edit_count);
    charMaxText = (TextView)this.findViewById(R.id.txt_edit_max);
    // 初始化输入框
    inputText = (InputText)this.findViewById(R.id.edit_text);
    inputText.addTextChangedListener(new InputTextWatcher(inputText));

    // 初始化表情区域视图
    emotionTabs = (LinearLayout)this.findViewById(R.id.emotion_tabhost);

    // The pages must be built before the gallery adapter is created, because the adapter only
    // keeps a reference to this list.
    ArrayList<ArrayList<Integer>> result = loadEmotionIcons();
    // Inflated with no parent and then added to emotionTabs further down, so the emotion pages sit
    // inside the tab host that hideEmotionPanel and resetInputMode hide.
    emotionView = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.model_input_view_normal_emotion, null);
    pageViews.add(emotionView.findViewById(R.id.page1));
    pageViews.add(emotionView.findViewById(R.id.page2));
    pageViews.add(emotionView.findViewById(R.id.page3));
    MyGallery emotionGallery = (MyGallery)emotionView.findViewById(R.id.emotion_gallery);
    emotionGallery.setAdapter(new EmotionAdapter(result));

    emotionGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        // Highlights the page indicator for the shown page and clears only its direct neighbours.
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

      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    // The gallery is stored in the field only after its adapter and listener are set.
    this.emotionGallery = emotionGallery;

    emotionTabs.addView(emotionView);

    // Must run after the layout is inflated, since it looks up imageContainer and the image action
    // panel; it also creates imageUris, which the limit checks read.
    initImagePanel();

    // 初始化事件监听器
    inputText.setOnFocusChangeListener(new OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // Gaining focus on the text box leaves emotion or keyboard mode and returns to normal
          // mode.
          resetInputMode();
        }
      }
    });
    // A tap on the text while in emotion mode switches to keyboard mode; in other modes the tap
    // changes nothing here.
    inputText.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
        }

        if (inputMode == InputMode.EMOTIONS_MODE) {
          inputMode = InputMode.KEYBOARD_MODE;
          // Child 1 of the switcher is the keyboard icon shown in emotion mode; stepping back
          // restores the emotions icon.
          if (emotionSwitcher.getDisplayedChild() == 1) {
            emotionSwitcher.showPrevious();
          }

          showKeyboard();
        }
      }
    });
    inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The action id is compared to KeyEvent.KEYCODE_BACK; for that value the keyboard is
        // hidden, and returning false leaves the editor's default action handling in place.
        if (actionId == KeyEvent.KEYCODE_BACK) {
          if (listener != null) {
          }

          hideKeyboard();
        }
        return false;
      }
    });
  }

  private ImageClickListener imageClickListener;
  private RelativeLayout imageBtnPanel;
  private Button viewImageButton;
  private Button deleteImageButton;
  private Button panelCancelButton;
  private ImageView addImageButton;
  private Uri selectedUri;
  public List<Uri> imageUris;
  private LinearLayout imageContainer;
  /**
   * The slot grid: 2 rows by 5 columns, which the layout in removeImage and the MAX_IMAGE limit
   * both use.
   */
  private static final int IMAGE_MAX_ROW = 2;
  private static final int IMAGE_MAX_COLUMN = 5;
  /**
   * Two rows of five slots give 10 cells; one is left for the add-image button, so at most 9
   * images.
   */
  protected static final int MAX_IMAGE = IMAGE_MAX_COLUMN * IMAGE_MAX_ROW - 1;
  
  /**
   * The image count is checked before the camera, gallery and add-image actions start.
   */
  private boolean isImageLimitReached(){
	  return imageUris.size() >= MAX_IMAGE;
  }
  /**
   * Formats the limit string with MAX_IMAGE, so with the current constants the message is built
   * with 9.
   */
  private void showImageLimitToast(){
	  String limit = context.getString(R.string.zyzy_reach_image_number_limit_toast, MAX_IMAGE);
	  // The toast is posted through the handler (what 2, arg1 is duration, obj is text) rather
	  // than shown directly.
	  Message message = handler.obtainMessage();
      message.what = 2;
      message.arg1 = Toast.LENGTH_SHORT;
      message.obj = limit;
      message.sendToTarget();
  }
  /**
   * Builds two empty rows in imageContainer, puts the hidden add-image button in the first row,
   * creates the Uri list and wires the view, delete and cancel buttons of the image action panel,
   * which starts hidden.
   */
  private void initImagePanel() {
    imageContainer = (LinearLayout)findViewById(R.id.imageLayoutContainer);

    for (int i = 0; i < IMAGE_MAX_ROW; i++) {
      LinearLayout row = new LinearLayout(context);
      // Each row fills the container's width, and the rows stack in imageContainer in order, so
      // row 0 is the first child.
      row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      imageContainer.addView(row);
    }
    addImageButton = new ImageView(context);
    addImageButton.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    addImageButton.setBackgroundDrawable(getResources()
        .getDrawable(R.drawable.btn_zyzy_add_image));
    addImageButton.setOnClickListener(this);
    // Hidden until there is at least one image; removeImage shows it again while any image remains
    // and hides it when the list is empty.
    addImageButton.setVisibility(View.GONE);

    // Row 0 is the first of the IMAGE_MAX_ROW rows created just above, so it always exists here.
    LinearLayout firstRow = ((LinearLayout) imageContainer.getChildAt(0));
    firstRow.addView(addImageButton);
    imageUris = new ArrayList<Uri>();
    imageClickListener = new ImageClickListener();
    imageBtnPanel = (RelativeLayout) this.findViewById(R.id.zyzy_image_btn_panel);
    imageBtnPanel.setOnClickListener(this);
    viewImageButton = (Button) this.findViewById(R.id.btn_view_image);
    viewImageButton.setOnClickListener(this);

    deleteImageButton = (Button) this.findViewById(R.id.btn_delete_image);
    deleteImageButton.setOnClickListener(this);
    imageBtnPanel.setVisibility(View.GONE);
    panelCancelButton = (Button) this.findViewById(R.id.btn_panel_cancel);
    panelCancelButton.setOnClickListener(this);
  }

  /**
   * Attached to image views whose tag holds their Uri; a tap remembers that Uri for the view and
   * delete buttons and opens the action panel. Views without a tag are ignored.
   */
  private final class ImageClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (v.getTag() != null) {
        selectedUri = (Uri) v.getTag();
        imageBtnPanel.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Images are laid out row-major, five per row. Index 7 gives row 1, column 2.
   */
  public final void removeImage(Uri uri) {
    // The list position decides the grid slot, so the order of imageUris must match the order of
    // views across the rows.
    final int index = imageUris.indexOf(uri);
    int row = index / IMAGE_MAX_COLUMN;
    int column = index % IMAGE_MAX_COLUMN;
    imageUris.remove(uri);
    // The row count is read once; the loop below walks from the affected row to the last one.
    int ac = imageContainer.getChildCount();
    LinearLayout ll = (LinearLayout) imageContainer.getChildAt(row);
    // The view at the computed slot is removed only if its tag matches the URI being removed.
    if ((ll.getChildAt(column).getTag()).equals(uri)) {
      ll.removeViewAt(column);
    }

    // pull the first image of each following row up into the row before it
    for (int i = row; i < ac; i++) {
      LinearLayout previous = (LinearLayout) imageContainer.getChildAt(i);
      LinearLayout next = (LinearLayout) imageContainer.getChildAt(i + 1);
      // getChildAt returns null past the last row, so the final pass of the loop does nothing. For
      // example, removing an image from a full row 0 moves the first view of row 1 to the end of
      // row 0.
      if (next != null) {
        final View child = next.getChildAt(0);
        if (child != null) {
          next.removeView(child);
          previous.addView(child);
        }
      }
    }

    // With no images left, the input box goes back to its text-only look: 108dp tall, up to 10
    // lines, 16dp top and bottom padding.
    if (imageUris.isEmpty()) {
      addImageButton.setVisibility(View.GONE);
      imageSeparator.setVisibility(View.GONE);
      
      final int inputHeight = (int)((108 * this.context.getResources().getDisplayMetrics().density));
      
      ViewGroup.LayoutParams layoutParams = inputText.getLayoutParams();
      layoutParams.height = inputHeight;
      int defaultPadding = (int)(16 * this.context.getResources().getDisplayMetrics().density);
      // Left and right padding are kept as they are; only the top and bottom are replaced.
      int defaultSidePadding = inputText.getPaddingLeft();
      int defaultBottomPadding = inputText.getPaddingRight();
      inputText.setHint("");
      inputText.setMaxLines(10);
      inputText.setGravity(Gravity.NO_GRAVITY);
      inputText.setPadding(defaultSidePadding, defaultPadding, defaultBottomPadding, defaultPadding);
    }else{
    	addImageButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Any active panel mode falls back to normal. Emotion mode also hides the emotion grid and
   * resets the switcher.
   */
  public final void resetInputMode() {
    if (inputMode == InputMode.EMOTIONS_MODE) {
      emotionTabs.setVisibility(View.GONE);
      if (emotionSwitcher.getDisplayedChild() == 1) {
        emotionSwitcher.showPrevious();
      }
      inputMode = InputMode.NORMAL_MODE;
    } else if (inputMode == InputMode.KEYBOARD_MODE) {
      inputMode = InputMode.NORMAL_MODE;
    }
  }

  /**
   * Each action that changes mode first checks getDisplayedChild, so the switcher is only moved
   * when the icon it shows is the wrong one.
   */
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_panel_cancel:
      imageBtnPanel.setVisibility(View.GONE);
      break;
    case R.id.btn_camera: {
    	// Returning here when the limit is reached also skips the add-image check after the switch
    	// and leaves the mode unchanged.
    	if(isImageLimitReached()){
    		showImageLimitToast();
    		return;
		}
      if (emotionSwitcher.getDisplayedChild() == 1) {
        emotionSwitcher.showPrevious();
      }
      // Camera and gallery both return to normal mode with the emotion grid and keyboard hidden.
      inputMode = InputMode.NORMAL_MODE;
      hideEmotionPanel();
      hideKeyboard();
    }
      break;
    case R.id.btn_emotions: {
      // Emotion mode first reveals the text box in place of the placeholder, then swaps the icon
      // to the keyboard and hides the soft keyboard.
      showInputView(true);
      inputMode = InputMode.EMOTIONS_MODE;

      if (emotionSwitcher.getDisplayedChild() == 0) {
        emotionSwitcher.showNext();
      }

      hideKeyboard();

      if (listener != null) {
      }
    }
      break;
    // A tap on the placeholder layout takes the same path as the keyboard button: reveal the text
    // box, enter keyboard mode and open the keyboard.
    case R.id.layout_linear_default:
    case R.id.btn_keyboard:
      showInputView(true);
      inputMode = InputMode.KEYBOARD_MODE;

      if (emotionSwitcher.getDisplayedChild() == 1) {
        emotionSwitcher.showPrevious();
      }
      hideEmotionPanel();
      // If the text box did not have focus yet, requestFocus inside showKeyboard fires the focus
      // listener, which runs resetInputMode and sets the mode from KEYBOARD_MODE back to
      // NORMAL_MODE.
      showKeyboard();

      break;
    case R.id.btn_gallery:
    {
      if(isImageLimitReached()){
    	  showImageLimitToast();
    	  return;
      }
      if (emotionSwitcher.getDisplayedChild() == 1) {
        emotionSwitcher.showPrevious();
      }

      inputMode = InputMode.NORMAL_MODE;
      hideEmotionPanel();
      hideKeyboard();
    }
      break;
    case R.id.btn_view_image: {
      // The paths of all images go to the viewer, along with the position of the selected one (0
      // when none matches).
      String[] allfiles = new String[imageUris.size()];
      boolean isEmpty = true;
      // Stays 0 when selectedUri is null or not in the list, so the viewer then opens on the first
      // image.
      int selected = 0;
      for (int i = 0; i < imageUris.size(); ++i) {
        Uri url = imageUris.get(i);
        allfiles[i] = url.getPath();
        if (!TextUtils.isEmpty(allfiles[i])) {
          isEmpty = false;
        }
        if (url.equals(selectedUri)) {
          selected = i;
        }
      }

      // The viewer is opened only if at least one Uri has a non-empty path.
      if (!isEmpty) {
        Intent i = new Intent(context, PlayImageActivity.class);
        i.putExtra("zyzy_composing", true);
        i.putExtra("allfiles", allfiles);
        // The viewer is started with request code 2 through the Activity, so its result goes back
        // to that Activity and not to this view.
        i.putExtra("selected", selected);
        ((Activity) context).startActivityForResult(i, 2);
      }
      imageBtnPanel.setVisibility(View.GONE);
    }
      break;
    case R.id.btn_delete_image: {
      if (selectedUri != null) {
        removeImage(selectedUri);
        // Clearing the Uri keeps a later delete or view from acting on an image that was already
        // removed.
        selectedUri = null;
      }
      imageBtnPanel.setVisibility(View.GONE);
    }
      break;
    }

    // The add-image button has no layout id, so it is matched after the switch.
    if (v.getId() == addImageButton.getId()) {
    	if(isImageLimitReached()){
      	  	showImageLimitToast();
      	  	return;
        }
      if (emotionSwitcher.getDisplayedChild() == 1) {
        emotionSwitcher.showPrevious();
      }

      inputMode = InputMode.NORMAL_MODE;
      hideEmotionPanel();
      hideKeyboard();

      // Runs only for the add-image button, after the limit check and after the emotion panel and
      // keyboard are closed.
      ChatHelper.openPhotoSourcePicker(context, false);
    }
  }

  private void hideEmotionPanel() {
    emotionTabs.setVisibility(View.GONE);
  }

  /** 显示键盘 */
  public final void showKeyboard() {
    // Focus is requested first so the field is the active input before the input method manager is
    // asked to show the keyboard.
    inputText.requestFocus();
    InputMethodManager imm = (InputMethodManager)inputText.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the soft keyboard open, then asks again for this field so it attaches to the input.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    imm.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
  }

  /** 隐藏键盘 */
  public final void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the text box's window token with no flags, so the call works no matter which view
    // currently has focus.
    imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
  }

  /**
   * Runs on every edit of the text box, including setText calls from the emotion grid, and keeps
   * the counter's color and number in step with the length.
   */
  private final class InputTextWatcher implements TextWatcher {
    private EditText editText;

    public InputTextWatcher(EditText editText) {
      this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (listener != null) {
      }

      // Over 200 characters the counter turns red; the toast shows once until the text drops back
      // under the limit.
      if (editText.getText().toString().length() > 200) {
        charCountText.setTextColor(Color.parseColor("#ff0000"));
        if (!charLimitWarned) {
          charLimitWarned = true;
          Toast.makeText(context, context.getString(R.string.settings_max_char_warning,
              200), Toast.LENGTH_SHORT).show();
        }

      } else {

        charCountText.setTextColor(context.getResources().getColor(R.color.zyzy_txt_count));
        // Clearing the flag lets the warning toast fire again the next time the limit is passed.
        charLimitWarned = false;
        // Text that is all whitespace does not reveal the text box; any non-blank text does.
        if (editText.getText().toString().trim().length() > 0) {
          showInputView(true);
        }
      }

      // The count is the raw length, spaces included. For example, 201 characters show "201" in
      // red.
      charCountText.setText(String.valueOf(editText.getText().toString().length()));// 计算已经输入字数
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
  }

  /**
   * Each item is one page of emotion resource ids, up to 20, shown as a GridView; the page index
   * is used as the item id.
   */
  public final class EmotionAdapter extends BaseAdapter {
    private ArrayList<ArrayList<Integer>> rows;
    private LayoutInflater inflater;

    public EmotionAdapter(ArrayList<ArrayList<Integer>> rows) {
      this.rows = rows;
      this.inflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public Object getItem(int position) {
      return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int rowIndex, View convertView, ViewGroup parent) {
      // A recycled view is reused, but its grid adapter and both listeners are replaced on every
      // call, so a reused grid always shows and acts on the page for rowIndex.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.dialog_smile_gridview, null);
      }
      final ArrayList<Integer> list = rows.get(rowIndex);
      GridView gridView = (GridView)convertView;
      // The grid adapter gets the page's resource ids in order, so cell position p on this page is
      // list entry p.
      gridView.setAdapter(new EmotionGridAdapter(AppContext.getInstance(), list));
      gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          // the last cell of each page is the delete key
          if ((position == (list.size() - 1)) || (0 == ((position + 1) % 20))) {
            inputText.setText("");
            return true;
          } else {
            return false;
          }
        }
      });
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          // Positions outside the page list are ignored.
          if (position < list.size() && 0 <= position) {
            // The delete cell sends a KEYCODE_DEL key-down to the text box, so it deletes like the
            // hardware key.
            if ((position == (list.size() - 1)) || (0 == ((position + 1) % 20))) {
              long t = System.currentTimeMillis();
              KeyEvent event = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
              inputText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
            } else if (list.get(position) != android.R.color.transparent) {
              // The global emotion index is the page times 20 plus the cell. Cell 3 on page 2 is
              // emotion 43.
              String text = EmotionManager.getEmotionText((rowIndex * 20) + position);
              if (text != null) {
                int start = inputText.getSelectionStart();
                int end = inputText.getSelectionEnd();
                // A selection made backwards has start after end, so the two are swapped before
                // replacing.
                if (start > end) {
                  int t = end;
                  end = start;
                  start = t;
                }
                StringBuilder sb = new StringBuilder(inputText.getText());
                // Replaces the current selection, or inserts at the cursor when start equals end.
                sb.replace(start, end, text);
                // The whole text is rebuilt with spans so the inserted code shows as an icon.
                CharSequence cs = EmotionManager.addEmotionSpans(sb, false);
                inputText.setText(cs);
                // The cursor is placed right after the inserted emotion text.
                inputText.setSelection(start + text.length());
                // The setText above already runs InputTextWatcher, which sets the color and count;
                // this repeats the red color and the count after the cursor has moved.
                if (inputText.getText().toString().length() > 200) {
                  charCountText.setTextColor(Color.parseColor("#ff0000"));
                }
                charCountText.setText(String.valueOf(inputText.getText().toString().length()));// 计算已经输入字数
              }
            }
          }
        }
      });
      return convertView;
    }
  }

  /**
   * Splits the emotion_icons_1 resource array into pages of 20 resource ids in array order. For
   * example, 45 icons give pages of 20, 20 and 5; an empty array gives no pages.
   */
  private static ArrayList<ArrayList<Integer>> loadEmotionIcons() {
    ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();
    Resources resources = AppContext.getInstance().getResources();
    TypedArray icons = resources.obtainTypedArray(R.array.emotion_icons_1);
    TypedValue iconValue = new TypedValue();
    // split the icons into pages of 20
    for (int i = 0; i < icons.length();) {
      ArrayList<Integer> currentRow = new ArrayList<Integer>();
      // The last page takes whatever is left, so it can be shorter than 20.
      int count = Math.min(icons.length() - i, 20);
      while (count-- > 0) {
        // Reads the raw entry without resolving it, and keeps only its resource id.
        icons.getValue(i++, iconValue);
        currentRow.add(iconValue.resourceId);
      }
      result.add(currentRow);
    }
    // The TypedArray is recycled once all entries are read; it must not be used after this.
    icons.recycle();
    return result;
  }

  public interface UploadListener {}
  protected UploadListener listener;
  
  /**
   * Created with the no-argument constructor, so it is bound to the looper of the thread that
   * builds this view, and its messages run on that thread.
   */
  private Handler handler = new Handler() {
      @Override
      public final void handleMessage(Message message) {

        super.handleMessage(message);
        // Message codes: 1 removes the Uri in obj, 2 shows a toast from arg1 and obj, 0 does
        // nothing.
        switch (message.what) {
        case 1: {
          if(message.obj instanceof Uri){
            // Only a Uri payload is removed; any other obj is ignored.
            removeImage((Uri) message.obj);
          }
        }
          break;
        case 0:
          break;
        case 2: {
          int duration = message.arg1;
          String text = (String) message.obj;
          Toast.makeText(context, text, duration).show();
        }
          break;
        default:
          break;
        }
      }
    };

    @Override
    public boolean onLongClick(View v) {

      switch (v.getId()) {
      case R.id.btn_send:
        if (listener != null) {
        }
        break;
      }

      // Returning false means the long click is never consumed here, so normal long-press handling
      // goes on.
      return false;
    }

    /**
     * Shows the text box in place of the initial placeholder layout; the argument is not read.
     */
    public final void showInputView(boolean moveToLast) {
        // The moveToLast argument is not read; every call makes the text box visible and hides the
        // placeholder, and repeated calls change nothing more.
        inputText.setVisibility(View.VISIBLE);
        defaultLayout.setVisibility(View.GONE);
      }
}
