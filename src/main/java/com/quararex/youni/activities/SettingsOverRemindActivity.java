/*
 * Settings screen for an SMS over-count reminder. With useFragment true, onCreate only hosts a
 * StatFragment in the content area and sets up no views of its own. With useFragment false, it
 * builds a checkbox row and a number row. The checkbox row stores "sms_over_remind" as a "true" or
 * "false" string and enables the number row. The number row opens a dialog that edits
 * "sms_over_num", which defaults to 50 and is capped at 10000. The activity registers with
 * ActivityTracker on every onStart and unregisters in onDestroy in both modes.
 */
package com.quararex.youni.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityTracker;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.stat.StatFragment;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.ResourceCleaner;

public class SettingsOverRemindActivity extends FragmentActivity
        implements View.OnClickListener {

    TextView overNumText;
    private CheckBox overCheckBox;
    private View overNumLayout;
    private TextView overNumDescText;
    int overNum;
    /**
     * Chooses which of the two screens onCreate builds, and it also gates resource cleanup in
     * onPause and onDestroy.
     */
    private boolean useFragment = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 隐藏标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (useFragment) {
            // Looking the fragment up by tag first means that when the activity is recreated with
            // its fragment restored, no second copy is added.
            StatFragment f = (StatFragment) getSupportFragmentManager().findFragmentByTag(StatFragment.class.getSimpleName());
            if (f == null) {
                f = StatFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(android.R.id.content, f, StatFragment.class.getSimpleName());
                ft.commit();
            }
        } else {
        
            setContentView(R.layout.activity_settings_over_remind);
            
            Button backBtn = (Button) findViewById(R.id.back);
            backBtn.setOnClickListener(this);
            
            View overCheckLayout = findViewById(R.id.overCheckLayout);
            overCheckLayout.setOnClickListener(this);
            overCheckBox = (CheckBox) findViewById(R.id.checkBox);
            // A missing setting reads as "false", and any stored value other than exactly "true"
            // counts as off.
            boolean isOverRemind = "true".equals(AppContext.getSetting(
                    "sms_over_remind", String.valueOf(false)));
            overCheckBox.setChecked(isOverRemind);
            
            overNumLayout = findViewById(R.id.overNumLayout);
            overNumLayout.setOnClickListener(this);
            overNumDescText = (TextView) findViewById(R.id.overNumDescTv);
            // Must run after overNumLayout and overNumDescText are looked up, since
            // updateOverState uses both.
            updateOverState(isOverRemind);
            overNumText = (TextView) findViewById(R.id.overNumTv);
            // Stored as a decimal string, so it is parsed back here, and a missing value becomes
            // 50.
            overNum = Integer.parseInt(AppContext.getSetting(
                    "sms_over_num", String.valueOf(50)));
            overNumText.setText(getString(R.string.settings_sms_over_num, overNum));
            
            EventLogger.logEvent(getApplicationContext(), "i_over_remind", null);
            
            
            View titleView = findViewById(R.id.tab_title);
    		TopBackgroundManager.prepare();
        }
    }
    

    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.register(this);

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        // Cleans up as soon as a finishing activity pauses; onDestroy also calls clean in this
        // mode, so a finishing activity goes through it twice.
        if (!useFragment && isFinishing()) {
            ResourceCleaner.clean();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.unregister(this);
        
        if (!useFragment) {
            ResourceCleaner.clean();
        }

    
    }


    @Override
    public void onClick(View v) {
        
        int id = v.getId();
        if (id == R.id.back) {
            
            finish();
        } else if(id == R.id.overCheckLayout) {
            
            // Holds the state before the click, so the stored value and the logged value are its
            // inverse: turning the reminder on writes "true" and logs "1".
            boolean isChecked = overCheckBox.isChecked();
            overCheckBox.setChecked(!isChecked);
            updateOverState(!isChecked);
            
            if (isChecked) {
                AppContext.putSetting("sms_over_remind", "false");
                EventLogger.logEventValue(getApplicationContext(), "o_r_open", null, "0");
            } else {
                AppContext.putSetting("sms_over_remind", "true");
                EventLogger.logEventValue(getApplicationContext(), "o_r_open", null, "1");
            }
        } else if(id == R.id.overNumLayout) {
            Context context = SettingsOverRemindActivity.this;
            
            View view1 = LayoutInflater.from(context).inflate(R.layout.edit_dialog_view, null);
            final EditText text = (EditText) view1.findViewById(R.id.edit);
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Pre-fills the current limit, and the next line puts the cursor after it so typing
            // appends.
            text.setText(new StringBuilder(String.valueOf(overNum)).toString());
            text.setSelection(text.getText().length());
            
            final YNAlertDialog dialog =
            new YNAlertDialog.Builder(this)
            .setTitle(R.string.settings_sms_over_num_desc)
            .setView(view1).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    
                    String txt = text.getText().toString();
                    // Text that does not parse, such as text that overflows an int like
                    // "99999999999", throws and is swallowed below, leaving the setting unchanged.
                    int num = 0;
                    try {
                        num = Integer.parseInt(txt);
                        // Zero, negative values and an unchanged value are ignored. Note that the
                        // event logs the typed number before capping: entering 20000 logs 20000,
                        // shows the toast and stores 10000.
                        if (num > 0 && num != overNum) {
                            EventLogger.logEventValue(getApplicationContext(), "o_r_set_over", null, num + "");
                            
                            //检查短信最大条数
                            if(num > 10000) {
                                Toast.makeText(SettingsOverRemindActivity.this, 
                                        getString(R.string.settings_over_sms_over_toast, 10000), Toast.LENGTH_SHORT).show();
                                num = 10000;
                            }
                            
                            AppContext.putSetting("sms_over_num", new StringBuilder(String.valueOf(num)).toString());
                            overNumText.setText(getString(R.string.settings_sms_over_num, num));
                            // Keeps the field in step with the stored value, so the next dialog
                            // pre-fills it and the unchanged-value check compares against it.
                            overNum = num;
                        }
                    } catch(Exception e) {
                        
                    }
                    
            }}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    
                }                
            }).show();
            
            // Installed after show() so that the listener can reach the dialog's window once the
            // field gains focus.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Asks the dialog's window to keep the soft keyboard visible while the
                        // number field has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }            
            });
            
            text.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before,
                        int count) {
                }
                @Override
                public void beforeTextChanged(CharSequence sequence, int start,
                        int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty field disables OK, so the positive handler is not normally reached
                    // with blank text.
                    if(editable.length() == 0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }                    
                }                
            });
            
        }
    }
    
    /**
     * Off makes the number row unclickable and gives its description the subtitle style. On
     * restores the click and switches the description to the small-title style.
     */
    private void updateOverState(boolean isChecked) {
        if (isChecked) {
            overNumLayout.setClickable(true);
            
            overNumDescText.setTextAppearance(this, R.style.Setting_Small_Title);
        } else {            
            overNumLayout.setClickable(false);
            
            overNumDescText.setTextAppearance(this, R.style.Setting_SubTitle);
        }        
    }
}
