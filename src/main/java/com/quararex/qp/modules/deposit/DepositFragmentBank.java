/*
 * Fragment form of the card-number entry. It inflates its own layout and formats the number field.
 * On submit it strips spaces, stores the number in a DepositParams built in onCreateView, and asks
 * CardCheckHandler to check it through the host activity, which must be a DepositBaseAct. A link
 * opens DepositBankListActivity.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.util.check.LengthChecks;
import com.quararex.qp.modules.commons.EditTextHelper;
import com.quararex.youni.R;

public class DepositFragmentBank extends DepositFragmentBase
{
  DepositParams cardInfo;
  EditText cardNoInput;
  DepositBaseAct activity;
  private String cardNo;
  private Button submitButton;
  private TextView supportBankLink;
  private ImageButton clearButton;

  public static DepositFragmentBank newInstance()
  {
    return new DepositFragmentBank();
  }

  /**
   * Takes effect only if called before onCreateView, which copies the value into both the input
   * and the params.
   */
  public final void setCardNo(String cardNo)
  {
    this.cardNo = cardNo;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The cast fails if the host activity is not a DepositBaseAct.
    this.activity = ((DepositBaseAct)getActivity());
    // Inflated without a parent, so layout parameters on the layout's root element are ignored.
    View view = inflater.inflate(R.layout.qp_deposit_main_pos2, null);

    this.cardNoInput = ((EditText)view.findViewById(R.id.deposit_main_banknum));
    this.submitButton = ((Button)view.findViewById(R.id.deposit_submit));
    this.supportBankLink = ((TextView)view.findViewById(R.id.deposit_support_bank_link));
    this.clearButton = ((ImageButton)view.findViewById(R.id.deposit_main_banknum_clearbtn));

    this.submitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        DepositFragmentBank.this.cardInfo.setCardVerified(false);
        DepositFragmentBank.this.cardInfo.setMobile(DepositFragmentBank.this.cardNoInput.getText().toString().replaceAll(" ", ""));
        // A number that is too short only produces a message; no card check is started.
        if (LengthChecks.isLongEnough(DepositFragmentBank.this.cardInfo.getMobile())) { 
        	new CardCheckHandler(DepositFragmentBank.this.activity, DepositFragmentBank.this.cardInfo).requestCardCheck();
        } else {
        	DepositFragmentBank.this.activity.showMessage("请正确填写：银行卡号");
        }
      }
    });

    this.supportBankLink.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Intent intent = new Intent(DepositFragmentBank.this.activity, DepositBankListActivity.class);
        // Passes a plain string under the key that the other deposit screens use for
        // DepositParams.
        intent.putExtra("QP_INTENT_COMMON_PARAMS", "CONVENIENCE");
        DepositFragmentBank.this.startActivity(intent);
      }
    });

    EditTextHelper.bindCardNumberFormatWithClear(this.cardNoInput, this.clearButton);

    // Each onCreateView builds new params, so values from an earlier view are dropped. The submit
    // listener above reads this field only when clicked, which happens after this assignment.
    this.cardInfo = new DepositParams();

    this.cardInfo.setTipText(DepositBaseAct.getSession().getCache().getPhoneNumber());
    if (StringHelper.isNotBlank(this.cardNo)) {
    	this.cardInfo.setMobile(this.cardNo);
    	this.cardNoInput.setText(this.cardNo);
    }

    return view;
  }
}
