/*
 * Binds the deposit form widgets shared by the deposit screens and gives subclasses common input
 * behaviour. A subclass calls setContentView with its own layout and then bindViews, which looks
 * up every known field id. Any id missing from that layout leaves its field null, so the optional
 * set-up steps check for null first. Sensitive fields are drawn through
 * PasswordMaskTransformation, the amount field gets a decimal filter, and the sign-mobile field is
 * wired to its clear button.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.EditTextHelper;
import com.quararex.qp.util.check.DecimalInputFilter;
import com.quararex.youni.R;

import org.json.JSONObject;

public class DepositBaseAct extends BaseActActivity
{
  /**
   * Holds this instance typed as DepositBaseAct so subclasses and inner classes can reach it; it
   * is set in onCreate.
   */
  protected DepositBaseAct currentActivity;

  /**
   * Empty default; subclasses override it when they need to handle a response.
   */
  @Override
  protected void onSuccess(JSONObject response)
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate so any code run from the base class's onCreate already finds
    // it set.
    this.currentActivity = this;
    super.onCreate(savedInstanceState);
  }

  protected LinearLayout bankInfoLayout;
  protected ImageView bankInfoIcon;
  protected TextView bankInfoValue;
  protected LinearLayout bankCardNoLayout;
  protected TextView bankCardNoLabel;
  protected EditText bankCardNoInput;
  protected LinearLayout bankExpiredLayout;
  protected TextView bankExpiredLabel;
  protected EditText bankExpiredInput;
  protected LinearLayout unionpayPwdLayout;
  protected EditText unionpayPwdInput;
  protected View unionpaySeparator;
  protected LinearLayout bankCvv2Layout;
  protected TextView bankCvv2Label;
  protected EditText bankCvv2Input;
  protected LinearLayout userTrueNameLayout;
  protected TextView userTrueNameLabel;
  protected EditText userTrueNameInput;
  protected LinearLayout userIdCardLayout;
  protected TextView userIdCardLabel;
  protected EditText userIdCardInput;
  protected LinearLayout userMobileLayout;
  protected TextView userMobileLabel;
  protected TextView userMobileValue;
  protected LinearLayout depositAmountLayout;
  protected TextView depositAmountLabel;
  protected EditText depositAmountInput;
  protected LinearLayout depositSignMobileLayout;
  protected TextView depositSignMobileLabel;
  protected EditText depositSignMobileInput;
  protected ImageButton signMobileClearButton;

  /**
   * The character returned for every position of a masked field, whatever was typed.
   */
  private static char PASSWORD_MASK_CHAR = 8226;

  /**
   * Must run after setContentView, because each lookup searches the current content view. Fields
   * whose ids are not in that layout stay null, so later code cannot assume any particular field
   * exists.
   */
  protected final void bindViews()
  {
    this.bankInfoLayout = ((LinearLayout)findViewById(R.id.bank_info_ll));
    this.bankInfoIcon = ((ImageView)findViewById(R.id.bank_info_icon));
    this.bankInfoValue = ((TextView)findViewById(R.id.bank_info_value));
    this.bankCardNoLayout = ((LinearLayout)findViewById(R.id.bank_card_no_ll));
    this.bankCardNoLabel = ((TextView)findViewById(R.id.bank_cardno_lable));
    this.bankCardNoInput = ((EditText)findViewById(R.id.bank_cardno_value));
    this.bankExpiredLayout = ((LinearLayout)findViewById(R.id.bank_expired_ll));
    this.bankExpiredLabel = ((TextView)findViewById(R.id.bank_expired_label));
    this.bankExpiredInput = ((EditText)findViewById(R.id.bank_expired_value));

    this.unionpayPwdLayout = ((LinearLayout)findViewById(R.id.unionpay_pwd_layout));
    this.unionpayPwdInput = ((EditText)findViewById(R.id.unionpay_pwd_input));
    // Configured only when the layout contains the password field.
    if (this.unionpayPwdInput != null)
    {
      // TYPE_NULL stops the soft keyboard from opening for this field, so its text has to be
      // entered some other way.
      this.unionpayPwdInput.setInputType(InputType.TYPE_NULL);
      EditText pwdInput = this.unionpayPwdInput;
      // Only the displayed text is masked; the field's own text is left as entered.
      pwdInput.setTransformationMethod(new PasswordMaskTransformation());
    }
    
    // On screens 480 pixels wide or narrower, the hint is replaced by a two-line version that
    // shows an example of how to type the expiry.
    if ((this.bankExpiredInput != null) && 
      (getResources().getDisplayMetrics().widthPixels <= 480))
    {
      this.bankExpiredInput.setHint("见卡片正面,\n如12/15就输入1215");
    }
    
    this.unionpaySeparator = findViewById(R.id.unionpay_seperator);
    this.bankCvv2Layout = ((LinearLayout)findViewById(R.id.bank_cvv2_ll));
    this.bankCvv2Label = ((TextView)findViewById(R.id.bank_cvv2_label));
    this.bankCvv2Input = ((EditText)findViewById(R.id.bank_cvv2_value));
    if (this.bankCvv2Input != null)
    {
      EditText cvv2Input = this.bankCvv2Input;
      // The CVV2 field is masked the same way but keeps its input type, so the keyboard still
      // opens for it.
      cvv2Input.setTransformationMethod(new PasswordMaskTransformation());
    }
    this.userTrueNameLayout = ((LinearLayout)findViewById(R.id.user_truename_ll));
    this.userTrueNameLabel = ((TextView)findViewById(R.id.user_truename_label));
    this.userTrueNameInput = ((EditText)findViewById(R.id.user_truename_value));
    this.userIdCardLayout = ((LinearLayout)findViewById(R.id.user_idcard_ll));
    this.userIdCardLabel = ((TextView)findViewById(R.id.user_idcard_label));
    this.userIdCardInput = ((EditText)findViewById(R.id.user_idcard_value));
    this.userMobileLayout = ((LinearLayout)findViewById(R.id.user_mobile_ll));
    this.userMobileLabel = ((TextView)findViewById(R.id.user_mobile_label));
    this.userMobileValue = ((TextView)findViewById(R.id.user_mobile_value));
    this.depositAmountLayout = ((LinearLayout)findViewById(R.id.deposit_amount_ll));
    this.depositAmountLabel = ((TextView)findViewById(R.id.deposit_amount_label));
    this.depositAmountInput = ((EditText)findViewById(R.id.deposit_amount_value));

    if (this.depositAmountInput != null)
    {
      // setFilters replaces any filters declared in the layout, such as a maximum length, with
      // this single DecimalInputFilter built with 2.
      InputFilter[] filters = new InputFilter[1];
      InputFilter decimalFilter = new DecimalInputFilter(2);
      filters[0] = decimalFilter;
      this.depositAmountInput.setFilters(filters);
    }

    this.depositSignMobileLayout = ((LinearLayout)findViewById(R.id.deposit_signmobile_ll));
    this.depositSignMobileLabel = ((TextView)findViewById(R.id.deposit_signmobile_label));
    this.depositSignMobileInput = ((EditText)findViewById(R.id.deposit_signmobile_value));
    this.signMobileClearButton = ((ImageButton)findViewById(R.id.deposit_signmobile_clearbtn));
    if (this.depositSignMobileInput != null){
      EditTextHelper.bindClearButton(this.depositSignMobileInput, this.signMobileClearButton);
    }
    // Each input is paired with the label above it; the sign-mobile field and the user mobile
    // value are not part of these pairs.
    EditTextHelper.bindFocusTextColor(this.bankCardNoInput, this.bankCardNoLabel);
    EditTextHelper.bindFocusTextColor(this.bankExpiredInput, this.bankExpiredLabel);
    EditTextHelper.bindFocusTextColor(this.bankCvv2Input, this.bankCvv2Label);
    EditTextHelper.bindFocusTextColor(this.userTrueNameInput, this.userTrueNameLabel);
    EditTextHelper.bindFocusTextColor(this.userIdCardInput, this.userIdCardLabel);
    EditTextHelper.bindFocusTextColor(this.depositAmountInput, this.depositAmountLabel);
    if (this.signMobileClearButton != null)
    {
      // A click empties the sign-mobile field and hides the button itself.
      this.signMobileClearButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
          DepositBaseAct.this.depositSignMobileInput.setText("");
          DepositBaseAct.this.signMobileClearButton.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Overrides getTransformation so the field displays a MaskedCharSequence wrapping its real text.
   */
  private final class PasswordMaskTransformation extends PasswordTransformationMethod
  {
    private PasswordMaskTransformation()
    {
    }

    @Override
    public final CharSequence getTransformation(CharSequence source, View view)
    {
      return new DepositBaseAct.PasswordMaskTransformation.MaskedCharSequence(source);
    }

    /**
     * Exposes the source text with the same length but with the mask character at every index, so
     * typed "123" displays as three mask characters. Because the length follows the source, cursor
     * and selection positions still line up with the real text.
     */
    private final class MaskedCharSequence
            implements CharSequence
    {
      private CharSequence source;

      public MaskedCharSequence(CharSequence source)
      {
        this.source = source;
      }

      @Override
      public final char charAt(int index)
      {
        return DepositBaseAct.PASSWORD_MASK_CHAR;
      }

      @Override
      public final int length()
      {
        return this.source.length();
      }

      @Override
      public final CharSequence subSequence(int start, int end)
      {
        // Delegates to the source, so the slice it returns holds the real characters rather than
        // mask characters.
        return this.source.subSequence(start, end);
      }
    }
  }
}
