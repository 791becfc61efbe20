/*
 * A one-row text input bar for a paper-messages activity. The static create method builds it only
 * for a locked channel. Tapping send hides the keyboard and has LinkRouter save the text as a
 * Page. The Page is then serialized with DiaryFiles and passed to LinkRouter.sendPaperMessage,
 * together with a robot address derived from the paper id and a display text, after which the
 * field is cleared.
 */
package com.quararex.youni.modules.flexmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quararex.youni.R;
import com.quararex.youni.news.NewsMessage;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.paper.NewsPaperMsgsActivity;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.news.paper.cache.DiaryFiles;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.link.LinkRouter;

public class FlexInputView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private EditText inputField;
	private Button sendButton;
	private NewsPaperMsgsActivity activity;
	/**
	 * Returns null unless channelInfo.isLocked() is true, so callers must handle a missing view.
	 */
	public static FlexInputView create(NewsPaperMsgsActivity activity,ChannelInfo channelInfo) {
		FlexInputView view = null;
		
		if (channelInfo.isLocked()) {
			view = new FlexInputView(activity);
		}
		return view;
	}
	/**
	 * Only this constructor stores the activity that onClick relies on for saving and sending.
	 */
	private FlexInputView(NewsPaperMsgsActivity context) {
		super(context);
		this.context = context;
		initViews();
		this.activity = context;
	}

	public FlexInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(infService);
		// Inflates into this layout as root, so the edit text and button become children of this
		// view.
		View v = inflater.inflate( R.layout.news_input_one_row, this);
        inputField = (EditText)v.findViewById(R.id.edit_text);
        sendButton = (Button)v.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String message = inputField.getText().toString();
		// Empty input returns at once: the keyboard stays open and nothing is saved or sent.
		if(message == null || message.length() == 0){
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        // Saving comes first because the returned Page supplies both the JSON payload and the
        // dataId for the send call.
        Page page =  LinkRouter.savePaperMessage(activity, message);
        String robotAddress = NewsUtils.toRobotAddress(String.valueOf(activity.getPaperId()));
        String text = DiaryFiles.diaryToJson(page);
        long dataId = page.getDataId();
        String displayText = NewsMessage.buildDisplayText(activity, message, activity.getPaper().getTitle());
        long paperId = activity.getPaperIdLong();
        LinkRouter.sendPaperMessage(activity, robotAddress, text, displayText, dataId, paperId, 0L);
        // The field is cleared only after the send call returns.
        inputField.getText().clear();
	}
}
