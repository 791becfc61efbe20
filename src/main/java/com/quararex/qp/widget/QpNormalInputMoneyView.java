/*
 * A money-entry panel with its own digit keypad, a press-and-hold alternative, balance labels and
 * a pay button. Each key press goes through appendChar or the delete branch. These edit the text
 * field in place and then call refreshPayState, which enables pay only for a positive amount and
 * sends the current value to the listener. The panel switches between the keyboard view and the
 * press view. Long-pressing the press button opens a popup placed at the button's screen bounds.
 */
package com.quararex.qp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.QpSdk;
import com.quararex.qp.modules.commons.BaseActivity;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.sendmoney.QpPressInputMoneyView;
import com.quararex.qp.modules.sendmoney.QpPressPayGuideFragment;
import com.quararex.qp.widget.progress.ProgressListener;
import com.quararex.youni.R;

import java.math.BigDecimal;

public class QpNormalInputMoneyView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    private EditText inputField; //金额输入
    private View pressView; //按下按钮 按键视图
    private View keyboardView; //键盘输入 按键视图
    private Button payButton; //支付确认按钮
    private TextView keyboardBalance; //可用余额
    private TextView pressBalance; //可用余额
    /**
     * Receives the current amount through onSucceeded after each edit and the raw text through
     * onFailed when pay is tapped. While it is null, nothing is reported.
     */
    private ProgressListener listener; //金额输入监听器
    private View pressButton; //按下按键
    private View pressSwitch; //切换到按下按钮

    private void refreshPayState() { //刷新支付状态
        // 决定是否允许支付
        String valueStr = this.inputField.getText().toString();
        // A trailing dot is dropped, so "12." counts as 12 both for the check and for the value
        // sent to the listener.
        if(valueStr.endsWith(".")){ //去掉小数点特殊情况
            valueStr = valueStr.substring(0, valueStr.length()-1);
        }
        //如果金额 > 0 则激活支付按钮
        if (valueStr.length() > 0 && new BigDecimal(valueStr).compareTo(BigDecimal.ZERO) > 0) {
            this.payButton.setEnabled(true);
        } else {
            this.payButton.setEnabled(false);
        }
        //发送更新监听
        if (null != this.listener) {
            this.listener.onSucceeded(valueStr);
        }
    }

    public QpNormalInputMoneyView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        setOrientation(LinearLayout.VERTICAL);

        View v = inflate(getContext(), R.layout.qp_input_money_view, this);

        
        this.keyboardView = v.findViewById(R.id.keyboard_input);
        this.pressView = v.findViewById(R.id.press_input);
        pressSwitch = v.findViewById(R.id.switch_press_input_btn);
        pressSwitch.setOnClickListener(this);
        v.findViewById(R.id.switch_keyboard_input_btn).setOnClickListener(this);

        this.pressButton = v.findViewById(R.id.press_input_btn);
        this.pressButton.setOnLongClickListener(this);

        v.findViewById(R.id.key_0).setOnClickListener(this);
        v.findViewById(R.id.key_1).setOnClickListener(this);
        v.findViewById(R.id.key_2).setOnClickListener(this);
        v.findViewById(R.id.key_3).setOnClickListener(this);
        v.findViewById(R.id.key_4).setOnClickListener(this);
        v.findViewById(R.id.key_5).setOnClickListener(this);
        v.findViewById(R.id.key_6).setOnClickListener(this);
        v.findViewById(R.id.key_7).setOnClickListener(this);
        v.findViewById(R.id.key_8).setOnClickListener(this);
        v.findViewById(R.id.key_9).setOnClickListener(this);
        v.findViewById(R.id.key_del).setOnClickListener(this);
        v.findViewById(R.id.key_dian).setOnClickListener(this);
        this.inputField = ((EditText) v.findViewById(R.id.input_et));

        this.keyboardBalance = ((TextView) this.keyboardView.findViewById(R.id.balance_value));
        this.keyboardBalance.setOnClickListener(this);

        this.pressBalance = ((TextView) this.pressView.findViewById(R.id.balance_value));
        // Both balance labels share the id balance_value, so one onClick branch handles taps on
        // either.
        this.pressBalance.setOnClickListener(this);

        this.payButton = ((Button) v.findViewById(R.id.pay_btn));
        this.payButton.setOnClickListener(this);
        // TYPE_NULL keeps the system keyboard from opening, so only the keys in this view edit
        // the field.
        this.inputField.setInputType(InputType.TYPE_NULL);
        this.inputField.setLongClickable(false);
        // With no listener set yet, the refreshPayState call below checks the empty field and
        // sends nothing.
        this.payButton.setEnabled(false);
        refreshPayState();
    }

    /** 添加 字符 **/
    private void appendChar(char car) {
        // Characters are inserted at the selection end, not always at the end of the text.
        int cursor = this.inputField.getSelectionEnd(); //获得光标位置 字符 插入位置
        Editable editText = this.inputField.getText(); //获得金额文本
        String text = editText.toString(); //获得金额
        // Examples: "0" plus '5' becomes "5"; "0" plus '0' stays "0"; "0" plus '.' falls through
        // and becomes "0." when the cursor is after the 0.
        if (text.equals("0")) { //如果当前为 0 时 增加数字则应该替换0
            if (car == '0') { //如果替换后依旧是0，则无须替换
                return;
            }
            if (car != '.') {//如果新增字符不是 小数点
                editText.replace(0, 1, String.valueOf(car));
                refreshPayState();
                return;
            }
        }
        if (car == '.') {
            // A dot can never lead the amount or appear twice.
            if ((cursor == 0) || (text.contains("."))) {
                return;
            }
        } else if (text.contains(".")) {
            int dot = text.indexOf(".");
            // Limits the amount to two decimals. For "12.34", dot is 2 and 5-2 = 3, so digits
            // after the dot are refused. With the cursor at 1, '9' still inserts and gives
            // "192.34".
            if (((text.length() - dot >= 3)) && (cursor > dot)) {
                return;
            }
        }
        editText.insert(cursor, String.valueOf(car));
        refreshPayState();
    }

    /** 触屏点击 **/
    @Override
    public void onClick(View paramView) {
        int id = paramView.getId();
        //按钮点击处理
        if (id == R.id.key_0) {
            appendChar('0');
        } else if (id == R.id.key_1) {
            appendChar('1');
        } else if (id == R.id.key_2) {
            appendChar('2');
        } else if (id == R.id.key_3) {
            appendChar('3');
        } else if (id == R.id.key_4) {
            appendChar('4');
        } else if (id == R.id.key_5) {
            appendChar('5');
        } else if (id == R.id.key_6) {
            appendChar('6');
        } else if (id == R.id.key_7) {
            appendChar('7');
        } else if (id == R.id.key_8) {
            appendChar('8');
        } else if (id == R.id.key_9) {
            appendChar('9');
        } else if (id == R.id.key_del) { //退格删除
            // Deletes the character before the cursor. With the cursor at 0, nothing happens.
            int value = this.inputField.getSelectionEnd();
            if (value > 0) {
                this.inputField.getText().delete(value - 1, value);
                refreshPayState();
            }
        } else if (id == R.id.key_dian) { //小数点
            appendChar('.');
        } else if (id == R.id.pay_btn) { //支付
            QpEventReporter.report(getContext(), "qp_click_send_pay", null);

            if (this.listener != null) {
                // Passes the text as typed, so a trailing dot reaches the listener here, unlike in
                // refreshPayState.
                this.listener.onFailed(this.inputField.getText().toString());
            }
        } else if (id == R.id.switch_press_input_btn) { //按下按钮
            // When the guide is shown, the switch to the press view waits for onConfirmed instead
            // of happening at once.
            if (QpPressPayGuideFragment.shouldShowGuide(getContext()) && getContext() instanceof FragmentActivity) {
                QpPressPayGuideFragment.show((FragmentActivity) getContext(), new QpPressPayGuideFragment.PayGuideListener() {
                    @Override
                    public final void onConfirmed() {
                        QpEventReporter.report(QpNormalInputMoneyView.this.getContext(), "qp_into_send_coin", null);
                        QpNormalInputMoneyView.this.keyboardView.setVisibility(View.GONE);
                        QpNormalInputMoneyView.this.pressView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
            QpEventReporter.report(getContext(), "qp_into_send_coin", null);
            this.keyboardView.setVisibility(View.GONE);
            this.pressView.setVisibility(View.VISIBLE);
        } else if (id == R.id.switch_keyboard_input_btn) { //键盘按钮
            this.keyboardView.setVisibility(View.VISIBLE);
            this.pressView.setVisibility(View.GONE);
        } else if (id == R.id.balance_value) { //充值
            Context context = getContext();
            // Checks keyboardBalance even when the press view's label was tapped; setBalance gives
            // both labels the same text.
            if (context instanceof Activity && !TextUtils.isEmpty(this.keyboardBalance.getText())) {
                // Stores the current activity's class under QP_INTENT_REFERER in the SDK cache
                // before the deposit flow loads cards.
                QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", context.getClass());
                (new DepositLauncher((Activity) context)).loadCards();
            }
        }
    }

    /** 长按点击 **/
    @Override
    public boolean onLongClick(View paramView) {
        boolean canClick = false;
        // Returns true, consuming the long press, only when the popup opens. Other views or a host
        // that is not a BaseActivity return false.
        if (paramView == this.pressButton) { //支付 按下
            Context context = getContext();
            if (context instanceof BaseActivity) {
                QpEventReporter.report(getContext(), "qp_pressed_send_coin", null);
                int[] location = new int[2];
                paramView.getLocationOnScreen(location);
                // The button's bounds in screen coordinates, used to place the press-input popup.
                Rect rect = new Rect(location[0], location[1], location[0] + paramView.getWidth(), location[1] + paramView.getHeight());
                QpPressInputMoneyView.show(rect, this.listener, (BaseActivity) getContext());

                canClick = true;
            }
        }
        return canClick;
    }

    /** 刷新可用余额**/
    public final void setBalance(String balance) {
        // Appends 元 when it is missing: "100" becomes "100元", while "100元" stays as it is. A null
        // balance goes straight to setText.
        if(balance!=null&&!balance.contains("元")){
            balance = balance+"元";
        }
        this.keyboardBalance.setText(balance);
        this.pressBalance.setText(balance);
    }
    /** 隐藏切换到按钮**/
	public final void hideSwitchButton(){
		this.pressSwitch.setVisibility(View.GONE);
	}

    /** 金额输入监听 **/
    public final void setInputListener(ProgressListener paramInputListener) {
        this.listener = paramInputListener;
    }
}
