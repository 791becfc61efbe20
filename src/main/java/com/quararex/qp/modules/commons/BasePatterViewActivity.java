/*
 * Password screen where the user draws a lock pattern. The pattern is encoded into a password
 * string and passed to the subclass's onPasswordEntered, which sends the request. The reply comes
 * back through doResponse. For two error statuses it shows the remaining tries or the lock time in
 * the title, and it sends other errors to showError. Status 200 calls onSuccess. The forget button
 * opens the find-password screen.
 */
package com.quararex.qp.modules.commons;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.v3.widget.lockPattern.LockPatternView;
import android.graphics.Point;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * 密码单元框输入
 */
public abstract class BasePatterViewActivity extends BaseActActivity implements LockPatternView.PatternListener {

    protected String walletAccount;
    protected LinearLayout infoContainer;
    protected TextView tips1;
    protected TextView tips2;
    protected TextView tips3;
    protected TextView lockTitle;

    private LockPatternView lockPatternView;
    private Button forgetPwdButton;
    private LinearLayout containerLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qp_fragment_pattern_view);
        initTitle(this, "输入钱包密码");
        walletAccount = QpSdk.getInstance().getCache().getPhoneNumber();
        lockTitle = (TextView) findViewById(R.id.tv_lockpattern_title);
        infoContainer = (LinearLayout) findViewById(R.id.fragement_pattern_view_info);
        tips1 = (TextView) findViewById(R.id.fragement_pattern_view_tips1);
        tips2 = (TextView) findViewById(R.id.fragement_pattern_view_tips2);
        tips3 = (TextView) findViewById(R.id.fragement_pattern_view_tips3);
        containerLayout = (LinearLayout) findViewById(R.id.tv_lockpattern_container);
        // The tip text from the layout is a MessageFormat pattern; its first placeholder is filled
        // with the cached phone number, and the result is rendered as HTML.
        String txt = MessageFormat.format(tips3.getText().toString(), walletAccount);
        tips3.setText(Html.fromHtml(txt));

        lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
        lockPatternView.setOnPatternListener(this);

        forgetPwdButton = (Button) findViewById(R.id.tv_forget_pwd);
        forgetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BasePatterViewActivity.this, QpFindPwdActivity.class));
            }
        });
    }

    @Override
    public void doResponse(final JSONObject jsonObject) {
        // This replaces the base handling so that password failures can be shown in the title; a
        // missing result or extention object throws, and the user then sees the generic error.
        dismissWaitDialog();
        try {
            if (jsonObject == null) {
                showMessage("返回错误!");
            } else {
                int status = jsonObject.getInt(ResponseKey.STATUS.getKey());
                if (HttpURLConnection.HTTP_OK != status) {
                    String errMsg = "";
                    // Status 10020 reads pwd_max_wrong_count and pwd_wrong_count from
                    // result.extention; for example, a max of 5 and 3 wrong tries shows 2 tries
                    // left.
                    if (10020 == status) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        JSONObject extension = result.getJSONObject("extention");
                        String wrongCount = extension.optString("pwd_wrong_count");
                        String lockCount = extension.optString("pwd_max_wrong_count");
                        String lockTime = extension.optString("pwd_locked_time");
                        errMsg = "密码输入错误，还可重试" + (Integer.parseInt(lockCount) - Integer.parseInt(wrongCount)) + "次";
                        // When no tries remain, the message switches to the lock time instead of
                        // showing a zero or negative count.
                        if ((Integer.parseInt(lockCount) - Integer.parseInt(wrongCount)) <= 0) {
                            // pwd_locked_time is taken as minutes and turned into milliseconds,
                            // e.g. 30 gives 1,800,000. A missing field makes parseInt throw, and
                            // the catch shows a generic error.
                            errMsg = "密码已被锁定（请在" + TextFormat.formatDuration(Integer.parseInt(lockTime) * 60 * 1000)
                                    + "后再试）";
                        }
                        // The message replaces the pattern title in red instead of opening a
                        // dialog, so it stays visible while the user draws again.
                        lockTitle.setText(Html.fromHtml("<Font color=red>" + errMsg + "</Font>"));
                    } else if (10021 == status) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        JSONObject extension = result.getJSONObject("extention");
                        String lockTime = extension.optString("pwd_locked_time");
                        errMsg = "钱包密码锁定,请在" + TextFormat.formatDuration(Integer.parseInt(lockTime) * 60 * 1000) + "后再试";
                        lockTitle.setText(Html.fromHtml(errMsg));
                    } else {
                        // Any other status that is not 200 passes the server message on to the
                        // subclass.
                        showError(jsonObject.getString(ResponseKey.MSG.getKey()));
                    }

                } else {
                    onSuccess(jsonObject);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            DebugLog.e();
            showMessage("返回错误!");
        }
    }

    @Override
    public final void onPatternDetected(List<Point> pattern) {
        String password = DeviceInfo.encodePattern(pattern);
        // Patterns that encode to a blank string or to fewer than six characters are rejected
        // locally, so no request is sent.
        if (StringHelper.isBlank(password) || password.length() < 6) {
            showMessage("密码输入错误");
            return;
        }
        onPasswordEntered(password);
    }

    /**
     * 错误调用
     */
    protected abstract void showError(String errMsg);

    /**
     * 密码框输入后的调用
     */
    public abstract void onPasswordEntered(String password);
}
