/*
 * Builds an alert dialog from one shared layout with several areas: a title and message area with
 * buttons, a list, an icon with a message, an edit box, and a slot for a custom view. Builder
 * setters only record values in an AlertParams. create constructs the dialog, whose constructor
 * makes a ViewHolder that sets the content view and looks up every area; AlertParams.apply then
 * picks a dialog type, shows the matching areas, hides the rest and wires the listeners. Button
 * listeners receive 0 from the left or single button and 1 from the right button.
 */
package com.quararex.youni.wine.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;

public final class WineAlertDialog extends Dialog
{
  /**
   * Holds every Builder setting until create passes them to apply; where both a text and a
   * resource id are read, the text wins.
   */
  public static final class AlertParams
  {
    public View.OnClickListener checkBoxListener;
    public CharSequence checkBoxText;
    public final Context context;
    public int contentResId;
    /**
     * Starts as 1, the plain message dialog; setEditMode sets 4, and apply replaces any value with
     * 2 when items exist or 5 when a custom view exists.
     */
    public int dialogType = 1;
    public View dialogView;
    public String[] items;
    public DialogInterface.OnClickListener itemsListener;
    public final LayoutInflater mInflater;
    public AdapterView.OnItemClickListener massItemListener;
    public CharSequence messageText;
    public DialogInterface.OnClickListener negativeListener;
    public int negativeResId;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public int positiveResId;
    public CharSequence positiveText;
    /**
     * Cleared by apply when neither a title text nor a title id is set; nothing sets it back to
     * true.
     */
    private boolean showMsg = true;
    public String[] subItems;
    public CharSequence title;
    public int titleResId = 0;

    public int iconResId;



    /**
     * Read only by type 3; types 1 and 5 take their message id from contentResId.
     */
    public int messageResId;

    public AlertParams(Context context1)
    {
        context = context1;
        mInflater = (LayoutInflater)context1.getSystemService("layout_inflater");
    }

    /**
     * The type is fixed in this order: items force 2, then a custom view forces 5, so a custom
     * view wins over both. For example, setItems with setCustomView gives 5, and setEditMode with
     * setItems gives 2.
     */
    public final void apply(ViewHolder viewholder)
    {
        if (items != null)
            dialogType = 2;
        if (titleResId == 0 && title == null)
            showMsg = false;
        if (dialogView != null)
            dialogType = 5;
        if (dialogType == 2)
        {
            viewholder.btnArea.setVisibility(View.GONE);
            viewholder.listView.setVisibility(View.VISIBLE);
            viewholder.topTextArea.setVisibility(View.GONE);
            viewholder.editAndIconArea.setVisibility(View.GONE);
            viewholder.editTextArea.setVisibility(View.GONE);
            viewholder.listItems = items;
            viewholder.listSubTitles = subItems;
            if (showMsg)
            {
                if (title == null)
                    viewholder.headerView.setText(titleResId);
                else
                    viewholder.headerView.setText(title);
                // The header takes list position 0 and cannot be selected, so while it is present
                // each item sits one position later.
                viewholder.listView.addHeaderView(viewholder.headerView, null, false);
            }
            WineAlertDialog winealertdialog = (WineAlertDialog)viewholder.dialog;
            // showMsg tells the adapter whether a header sits above the first row, which changes
            // that row's background.
            viewholder.listAdapter = winealertdialog.new MenuAdapter(viewholder.mInflater, viewholder.listItems, viewholder.listSubTitles, showMsg);
            viewholder.listView.setAdapter(viewholder.listAdapter);
            // A list view keeps one item listener, so when itemsListener is set the wrapper below
            // replaces this one.
            viewholder.listView.setOnItemClickListener(massItemListener);
            if (itemsListener != null)
                viewholder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
                    {
                        // positions include the optional title header
                        int j = i - viewholder.listView.getHeaderViewsCount();
                        // With a header, tapping the first item gives position 1 and j = 1 - 1 =
                        // 0, so the listener gets an index into items; the dialog is dismissed
                        // after it returns.
                        itemsListener.onClick(viewholder.dialog, j);
                        viewholder.dialog.dismiss();
                    }

                
                });
        } else
        if (dialogType == 1 || dialogType == 5)
        {
            // Types 1 and 5 share this setup; for 5, the block after this chain then hides the
            // message text and adds the custom view.
            viewholder.btnArea.setVisibility(View.VISIBLE);
            viewholder.listView.setVisibility(View.GONE);
            viewholder.topTextArea.setVisibility(View.VISIBLE);
            viewholder.editAndIconArea.setVisibility(View.GONE);
            viewholder.editTextArea.setVisibility(View.GONE);
            // A title text wins over titleResId; the wrapper gets its background color only when a
            // title is shown, and with neither the title view is hidden.
            if (title == null)
            {
                if (titleResId > 0)
                {
                    viewholder.titleView.setText(titleResId);
                    viewholder.textAreaWrapper.setBackgroundResource(R.color.wine_timeline_base_color_bg_white);
                } else
                {
                    viewholder.titleView.setVisibility(View.GONE);
                }
            } else
            {
                viewholder.titleView.setText(title);
                viewholder.textAreaWrapper.setBackgroundResource(R.color.wine_timeline_base_color_bg_white);
            }
            // A message text wins over contentResId. Messages under 11 characters are centered, so
            // a 5-character message is centered while an 11-character one keeps the layout's
            // gravity.
            if (messageText == null && contentResId > 0)
            {
                if (context.getString(contentResId).length() < 11)
                    viewholder.textAreaContent.setGravity(Gravity.CENTER);
                viewholder.textAreaContent.setText(contentResId);
            } else
            if (messageText != null)
            {
                if (messageText.length() < 11)
                    viewholder.textAreaContent.setGravity(Gravity.CENTER);
                viewholder.textAreaContent.setText(messageText);
            }
            // Each label goes to its own button and to the single button, and a negative label
            // then overwrites the single button's text; with neither a positive text nor a
            // positive id, the left label is set to null.
            if (positiveText == null && positiveResId > 0)
            {
                viewholder.leftButton.setText(positiveResId);
                viewholder.singleButton.setText(positiveResId);
            } else
            {
                viewholder.leftButton.setText(positiveText);
                viewholder.singleButton.setText(positiveText);
            }
            if (negativeText == null && negativeResId > 0)
            {
                viewholder.rightButton.setText(negativeResId);
                viewholder.singleButton.setText(negativeResId);
            } else
            {
                viewholder.rightButton.setText(negativeText);
                if (negativeText != null)
                    viewholder.singleButton.setText(negativeText);
            }
            boolean flag;
            // Single-button mode when only a positive button was set: the single button shows its
            // label and calls positiveListener with 0.
            if (negativeText == null && negativeResId == 0 && (positiveText != null || positiveResId > 0))
                flag = true;
            else
                flag = false;
            if (flag)
            {
                viewholder.leftButton.setVisibility(View.GONE);
                viewholder.rightButton.setVisibility(View.GONE);
                viewholder.singleButton.setVisibility(View.VISIBLE);
                viewholder.singleButton.setOnClickListener(new android.view.View.OnClickListener() {

                    public final void onClick(View view)
                    {
                        if (positiveListener != null)
                            positiveListener.onClick(viewholder.dialog, 0);
                        viewholder.dialog.dismiss();
                    }

                
                });
            } else
            {
                boolean flag1;
                // Also single-button mode when only a negative button was set, but then it calls
                // negativeListener with 0, not the 1 the right button sends; with no button set,
                // the two-button row keeps the layout's visibility.
                if (positiveText == null && positiveResId == 0 && (negativeText != null || negativeResId > 0))
                    flag1 = true;
                else
                    flag1 = false;
                if (flag1)
                {
                    viewholder.leftButton.setVisibility(View.GONE);
                    viewholder.rightButton.setVisibility(View.GONE);
                    viewholder.singleButton.setVisibility(View.VISIBLE);
                    viewholder.singleButton.setOnClickListener(new android.view.View.OnClickListener() {

                        public final void onClick(View view)
                        {
                            if (negativeListener != null)
                                negativeListener.onClick(viewholder.dialog, 0);
                            viewholder.dialog.dismiss();
                        }

                        
                    });
                }
            }
            // The two-button listeners are attached in every case, even when single-button mode
            // has hidden those buttons.
            viewholder.leftButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (positiveListener != null)
                        positiveListener.onClick(viewholder.dialog, 0);
                    viewholder.dialog.dismiss();
                }

            
            });
            // Each button calls its listener, if any, and then always dismisses.
            viewholder.rightButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (negativeListener != null)
                        negativeListener.onClick(viewholder.dialog, 1);
                    viewholder.dialog.dismiss();
                }

      
            });
            // The check box is shown only when a label was set; otherwise it keeps its layout
            // visibility.
            if (checkBoxText != null)
            {
                viewholder.checkBox.setVisibility(View.VISIBLE);
                viewholder.checkBox.setText(checkBoxText);
                if (checkBoxListener != null)
                    viewholder.checkBox.setOnClickListener(checkBoxListener);
            }
        } else
        if (dialogType == 3)
        {
            // Type 3 reads only resource ids for the message, icon and both buttons, and
            // setText(int) looks each up as a string resource, so each must name a real one; the
            // text fields and contentResId are ignored here.
            viewholder.editAndIconArea.setVisibility(View.VISIBLE);
            viewholder.btnArea.setVisibility(View.VISIBLE);
            viewholder.listView.setVisibility(View.GONE);
            viewholder.topTextArea.setVisibility(View.GONE);
            viewholder.editTextArea.setVisibility(View.GONE);
            viewholder.messageView.setText(messageResId);
            viewholder.iconView.setBackgroundResource(0x106000d);
            viewholder.iconView.setImageResource(iconResId);
            viewholder.leftButton.setText(positiveResId);
            viewholder.leftButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (positiveListener != null)
                        positiveListener.onClick(viewholder.dialog, 0);
                    viewholder.dialog.dismiss();
                }

    
            });
            viewholder.rightButton.setText(negativeResId);
            viewholder.rightButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (negativeListener != null)
                        negativeListener.onClick(viewholder.dialog, 1);
                    viewholder.dialog.dismiss();
                }

     
            });
        } else
        if (dialogType == 4)
        {
            viewholder.editAndIconArea.setVisibility(View.GONE);
            viewholder.btnArea.setVisibility(View.VISIBLE);
            viewholder.listView.setVisibility(View.GONE);
            viewholder.topTextArea.setVisibility(View.GONE);
            viewholder.editTextArea.setVisibility(View.VISIBLE);
            viewholder.editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable _pString) {
                	
                	
                    // Runs on every change once the text has 200 or more characters, so each
                    // further keystroke toasts again; input is not blocked.
                    if (_pString.length() >= 200)
                    {
                        // The limit is passed as the format argument of the warning string.
                        String s = context.getString(R.string.wine_max_char_warning, new Object[] {
                            Integer.valueOf(200)
                        });
                        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                    }
                }

				public void beforeTextChanged(CharSequence _pString,
						int start, int count, int after) {
				}

				public void onTextChanged(CharSequence _pString, int start,
						int before, int count) {
				}


            
            });
            viewholder.leftButton.setText(positiveResId);
            // Neither edit-mode button dismisses the dialog; the caller reads getEditText and
            // closes it.
            viewholder.leftButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (positiveListener != null)
                        positiveListener.onClick(viewholder.dialog, 0);
                }


            });
            viewholder.rightButton.setText(negativeResId);
            viewholder.rightButton.setOnClickListener(new android.view.View.OnClickListener() {

                public final void onClick(View view)
                {
                    if (negativeListener != null)
                        negativeListener.onClick(viewholder.dialog, 1);
                }

              
            });
        }
        // Runs after the shared branch for types 1 and 5, so these visibility changes override it:
        // the message text and its wrapper are hidden, while the buttons stay.
        if (dialogType == 5)
        {
            viewholder.btnArea.setVisibility(View.VISIBLE);
            viewholder.listView.setVisibility(View.GONE);
            viewholder.topTextArea.setVisibility(View.VISIBLE);
            viewholder.textAreaContent.setVisibility(View.GONE);
            viewholder.textAreaWrapper.setVisibility(View.GONE);
            viewholder.editAndIconArea.setVisibility(View.GONE);
            viewholder.editTextArea.setVisibility(View.GONE);
            // The custom area must be a FrameLayout for the cast below; the added view fills it in
            // both directions.
            viewholder.customArea.setVisibility(View.VISIBLE);
            ((FrameLayout)viewholder.customArea).addView(dialogView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
  }

  /**
   * Records settings into one AlertParams; no views are touched until create or show.
   */
  public static final class Builder
  {

    private Context context;
    private AlertParams params;


    /**
     * The argument is ignored; the type becomes 4 unless apply later finds items or a custom view.
     */
    public final Builder setEditMode(int i)
    {
        params.dialogType = 4;
        return this;
    }

    /**
     * Each call builds a new dialog and applies the same params to it.
     */
    public final WineAlertDialog create()
    {
        WineAlertDialog winealertdialog = new WineAlertDialog(params.context);
        params.apply(winealertdialog.controller);
        return winealertdialog;
    }

    public final WineAlertDialog show()
    {
        WineAlertDialog winealertdialog = create();
        winealertdialog.show();
        return winealertdialog;
    }

  

    public final Builder setTitle(CharSequence charsequence)
    {
        params.title = charsequence;
        return this;
    }

    public final Builder setTitleResId(int i)
    {
        params.titleResId = i;
        return this;
    }

    public final Builder setNegativeButton(int i, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        params.negativeResId = i;
        params.negativeListener = onclicklistener;
        return this;
    }

    public final Builder setPositiveButton(int i, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        params.positiveResId = i;
        params.positiveListener = onclicklistener;
        return this;
    }

    /**
     * Both delegate setters simply forward to setPositiveButton and setNegativeButton.
     */
    public final Builder setPositiveButtonDelegate(int i, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        setPositiveButton(i, onclicklistener);
        return this;
    }

    public final Builder setNegativeButtonDelegate(int i, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        setNegativeButton(i, onclicklistener);
        return this;
    }

    /**
     * A text set here wins over an id from setPositiveButton, but both setters write
     * positiveListener, so the last call's listener is kept.
     */
    public final Builder setPositiveButtonText(CharSequence charsequence, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        params.positiveText = charsequence;
        params.positiveListener = onclicklistener;
        return this;
    }

    public final Builder setNegativeButtonText(CharSequence charsequence, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        params.negativeText = charsequence;
        params.negativeListener = onclicklistener;
        return this;
    }

    /**
     * Used by types 1 and 5 only when setMessage left messageText null.
     */
    public final Builder setMessageResId(int i)
    {
        params.contentResId = i;
        return this;
    }

    public final Builder setMessage(CharSequence charsequence)
    {
        params.messageText = charsequence;
        return this;
    }

    /**
     * The icon id stored comes from the argument.
     */
    public final Builder setAlertIcon(int i)
    {
        params.iconResId = i;
        return this;
    }

    /**
     * Items switch the dialog to the list type; the listener gets the item's index, not counting
     * the header, and the dialog closes after each pick.
     */
    public final Builder setItems(String as[], android.content.DialogInterface.OnClickListener onclicklistener)
    {
        params.items = as;
        params.itemsListener = onclicklistener;
        return this;
    }

    public final Builder setCheckBox(CharSequence charsequence, android.view.View.OnClickListener onclicklistenr)
    {
        params.checkBoxText = charsequence;
        params.checkBoxListener = onclicklistenr;
        return this;
    }

    /**
     * A custom view switches the dialog to type 5, overriding items and edit mode.
     */
    public final Builder setCustomView(View view)
    {
        params.dialogView = view;
        return this;
    }

  

    public Builder(Context context1)
    {
        params = null;
        context = context1;
        params = new AlertParams(context);
    }
  }

  /**
   * As an inner class it uses the enclosing dialog's window field and findViewById, so it must be
   * built after that field is set, as the dialog constructor does.
   */
  public final class ViewHolder
  {

    public View btnArea;
    public CheckedTextView checkBox;
    public View customArea;
    public final Dialog dialog;
    public View editAndIconArea;
    public EditText editText;
    public View editTextArea;
    public final Context context;
    public TextView headerView;
    public ImageView iconView;
    public MenuAdapter listAdapter;
    public ListView listView;
    public String listItems[];

    public TextView messageView;
    public final LayoutInflater mInflater;
    public TextView leftButton;
    public TextView rightButton;
    public TextView singleButton;
    public String listSubTitles[];
    public TextView textAreaContent;
    public View textAreaWrapper;
    public View topTextArea;
    public TextView titleView;

    public ViewHolder(Context context1, Dialog dialog1)
    {
        context = context1;
        dialog = dialog1;
        // The feature request must come before setContentView, as Android requires.
        window.requestFeature(1);
        window.setContentView(R.layout.wine_dialog);
        getWindow().setBackgroundDrawableResource(0x106000d);
        topTextArea = window.findViewById(R.id.top_text_area);
        mInflater = (LayoutInflater)context1.getSystemService("layout_inflater");
        btnArea = window.findViewById(R.id.btn_area);
        editAndIconArea = window.findViewById(R.id.edit_and_icon_area);
        editTextArea = window.findViewById(R.id.edit_text_area);
        customArea = window.findViewById(R.id.custom);
        titleView = (TextView)findViewById(R.id.title);
        // Built in code rather than found in the layout; apply adds it to the list only when a
        // title is set.
        headerView = new TextView(context1);
        headerView.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.MATCH_PARENT));
        headerView.setBackgroundResource(R.drawable.wine_dialog_title_bg);
        headerView.setTextColor(context1.getResources().getColor(R.color.wine_timeline_base_color_normal_gray));
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextSize(17F);
        textAreaContent = (TextView)findViewById(R.id.text_area_content);
        textAreaWrapper = findViewById(R.id.text_area_wrapper);
        listView = (ListView)window.findViewById(R.id.dialog_listview);
        leftButton = (TextView)window.findViewById(R.id.left_btn_text);
        rightButton = (TextView)window.findViewById(R.id.right_btn_text);
        checkBox = (CheckedTextView)window.findViewById(R.id.checkbox);
        singleButton = (TextView)window.findViewById(R.id.single_btn_text);
        iconView = (ImageView)window.findViewById(R.id.dialog_icon);
        messageView = (TextView)window.findViewById(R.id.dialog_message_text);
        editText = (EditText)window.findViewById(R.id.edit_text_content);
    }
  }


  /**
   * Supplies the list rows for type 2; getItem returns null and getItemId 0, so callers work with
   * positions only.
   */
  public final class MenuAdapter extends BaseAdapter
  {

    public LayoutInflater inflater;
    public boolean mass;
    public String menuItems[];
    public String submenuItems[];

    public final int getCount()
    {
        // menuItems is non-null here because apply picks type 2 only when items exist.
        return menuItems.length;
    }

    public final Object getItem(int i)
    {
        return null;
    }

    public final long getItemId(int i)
    {
        return 0L;
    }

    /**
     * Every row, new or recycled, is filled. When subItems is given it needs an entry for every
     * item; a null array or an empty entry hides the subtitle.
     */
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        if (view == null)
            view = inflater.inflate(R.layout.wine_dialog_list_item, null);
        {
            TextView textview = (TextView)view.findViewById(R.id.main_title);
            textview.setText(menuItems[i]);
            TextView textview1 = (TextView)view.findViewById(R.id.sub_title);
            String as[] = submenuItems;
            if (as == null)
                textview1.setVisibility(View.GONE);
            else
            if (submenuItems[i].equals(""))
                textview1.setVisibility(View.GONE);
            else
            {
                textview1.setVisibility(View.VISIBLE);
                textview1.setText(submenuItems[i]);
            }
            // Backgrounds follow position. Without a header, three items get top, middle and
            // bottom, and a single item gets top. With a header (mass true) the first row gets
            // middle, or bottom when it is the only row.
            if (i == 0)
            {
                if (mass)
                {
                    if (menuItems.length == 1)
                        view.setBackgroundResource(R.drawable.wine_dialog_list_bottom_seletor);
                    else
                        view.setBackgroundResource(R.drawable.wine_dialog_list_middle_selector);
                } else
                {
                    view.setBackgroundResource(R.drawable.wine_dialog_list_top_selector);
                }
            } else
            if (i == -1 + menuItems.length)
                view.setBackgroundResource(R.drawable.wine_dialog_list_bottom_seletor);
            else
                view.setBackgroundResource(R.drawable.wine_dialog_list_middle_selector);
        }
        return view;
    }

    public MenuAdapter(LayoutInflater layoutinflater, String as[], String as1[], boolean flag)
    {
        inflater = layoutinflater;
        menuItems = as;
        submenuItems = as1;
        mass = flag;
    }
  }


    public WineAlertDialog(Context context)
    {
        super(context, R.style.wine_dialog);
        // Must be set before the ViewHolder below is built, since its constructor uses this field.
        window = getWindow();

        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        // Dims what lies behind the dialog at half strength; the flag added next turns the dimming
        // on.
        layoutparams.dimAmount = 0.5F;
        getWindow().setAttributes(layoutparams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow();
        // Created last, after the window settings; Builder.create passes it to apply.
        controller = new ViewHolder(context, this);
    }

    /**
     * Returns the edit box; it exists in every type but is shown only in type 4, where the buttons
     * leave reading its text to the caller.
     */
    public final EditText getEditText()
    {
        return controller.editText;
    }

    private final Window window;
    public ViewHolder controller;
}
