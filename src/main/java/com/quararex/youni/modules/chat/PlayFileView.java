/*
 * A full-screen preview of a file picked for sending. showFile fills in the name and size, sets
 * the size tip and records the hosting chat activity that the buttons then act on. Back reloads
 * the chat and reselect reopens the media picker for selectType. Send passes the file's length and
 * path to ChatActivity, GroupChatActivity or NewMucChatActivity and reloads. The send-at-time row
 * opens a date-time picker, and setSendAtTime keeps its label in step with the scheduled time.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.utils.TimeFormatter;

import java.io.File;

public class PlayFileView extends LinearLayout implements View.OnClickListener{
  private Button backButton;
  private Button sendButton;
  private Button reselectButton;
  
  private ViewGroup titleInfo;
  private TextView fileNameView;
  private TextView fileSizeView;
  private ViewGroup tipLayout;
  private TextView tipTextView;
  private ImageView tipIconView;
  private TextView  sendAtTimeView;

 
  private Uri fileUri;

  /**
   * Set only by showFile. Until then it is null, so no instanceof branch in onClick matches and
   * back and send do nothing.
   */
  private Context chatContext;
  private Context context;
  
  /**
   * Stays -1 when built from XML; the type constructor sets it.
   */
  private int selectType = -1;
  
  /**
   * -1 means no scheduled time.
   */
  private long sendAtTime = -1;

  public PlayFileView(Context context, int type) {
    super(context);
    this.context = context;
    this.selectType = type;
    initViews();
  }

  public PlayFileView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  private void initViews() {
    // Makes the preview fill its parent.
    this.setLayoutParams(new LayoutParams(
        LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT));
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attach set to true, inflate returns this view, so the lookups below search this view's
    // own children.
    View v = inflater.inflate(R.layout.chatactivity_play_file,
        this, true);

    backButton = (Button) v.findViewById(R.id.back);
    
    sendButton = (Button) v.findViewById(R.id.chatactivity_play_file_send);
    reselectButton = (Button) v.findViewById(R.id.chatactivity_play_file_reselect);
    // title info section
    titleInfo = (ViewGroup) v.findViewById(R.id.title_info);
    
    // Hides the second title line inside the title section.
    View placeholder = titleInfo.findViewById(R.id.title_2);
    placeholder.setVisibility(View.GONE);
    
    // the file items
    fileNameView = (TextView) v.findViewById(R.id.file_name);
    fileSizeView = (TextView) v.findViewById(R.id.file_size);
    
    // the tip   
    tipLayout = (ViewGroup) titleInfo.findViewById(R.id.tip);
    tipTextView = (TextView) titleInfo.findViewById(R.id.tip_text);
    tipIconView = (ImageView) titleInfo.findViewById(R.id.icon_tip);
    
    //send_at_time
    sendAtTimeView = (TextView) v.findViewById(R.id.set_send_at_time);

    
    backButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);
    reselectButton.setOnClickListener(this);
    sendAtTimeView.setOnClickListener(this);
  }

 

  /**
   * Re-enables the send button, which a send tap disables, so a newly shown file can be sent.
   * Always returns true.
   */
  public final boolean showFile(Uri fileUri, Context chatContext, long sendAtTime) {
	    this.setSendAtTime(sendAtTime);
	    
	    sendButton.setEnabled(true);
	    // collect information about the file
	    this.fileUri = fileUri;
	    String filePath = fileUri.getPath();
	    File file = new File(filePath);
	    fileNameView.setText(file.getName());
	    fileSizeView.setText(FileUtils.getFormattedSize(file));
	    
	    // show the tip info for files of 1 MB and more
	    long fileSize = file.length();
	    // 1048576 bytes is 1 MiB. The tip shows for files of that size or more unless the network
	    // type's getType() returns 1. For example, a 2,000,000-byte file with type 1 keeps the tip
	    // hidden.
	    if (fileSize >= 1048576 && ContactBackupRestore.NetworkUtils.getNetType(context).getType() != 1) {
	      tipLayout.setVisibility(View.VISIBLE);
	    } else {
	      // show nothing, same to the default value
	      tipLayout.setVisibility(View.GONE);
	    }

	    this.chatContext = chatContext;
	    return true;
	  }
  
  /**
   * -1 shows the plain prompt; any other value is formatted into the notice string.
   */
  public final void setSendAtTime(long sendAtTime) {
		this.sendAtTime = sendAtTime;
		if (sendAtTime != -1) {
			sendAtTimeView.setText(context.getResources()
					.getString(R.string.notice_send_at_time,
							TimeFormatter.formatTime(context, sendAtTime)));
		} else {
			sendAtTimeView.setText(R.string.preview_set_send_at_time);
		}
	}

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      if (chatContext instanceof ChatActivity) {
        ((ChatActivity)chatContext).reloadChat();
      } else if (chatContext instanceof NewMucChatActivity) {
        ((NewMucChatActivity)chatContext).reloadChat();
      } else if (chatContext instanceof GroupChatActivity) {
        ((GroupChatActivity)chatContext).reloadChat();
      }
      break;

    case R.id.chatactivity_play_file_reselect:
      // The last argument is whether this view's own context, not chatContext, is a
      // NewMucChatActivity.
      ChatHelper.handleMediaRequest(chatContext, selectType, context instanceof NewMucChatActivity);
      break;

    case R.id.chatactivity_play_file_send:
      // Disabled so repeated taps do not send the file again; showFile turns it back on.
      sendButton.setEnabled(false);

      // The length is cast to int, so for files over Integer.MAX_VALUE bytes the value passed is
      // truncated.
      File f = new File(fileUri.getPath());
      if (chatContext instanceof ChatActivity) {
        ((ChatActivity) chatContext).sendMessageWithIds((int)f.length(), f.getPath(), "", 0);
        ((ChatActivity) chatContext).reloadChat();
      } else if (chatContext instanceof GroupChatActivity) {
        ((GroupChatActivity) chatContext).sendMessageWithIds((int)f.length(), f.getPath(), "", 0);
        ((GroupChatActivity)chatContext).reloadChat();
      } else if (chatContext instanceof NewMucChatActivity) {
        ((NewMucChatActivity)chatContext).sendMessageWithIds((int)f.length(),f.getPath(),"", 0);
        ((NewMucChatActivity)chatContext).reloadChat();
      }
      break;
    case R.id.set_send_at_time:
    	// Seeds the picker with the current scheduled time, or -1 if none is set.
    	ChatHelper.openDateTimePicker(context, sendAtTime);
    	break;
    default:
      break;
    }
  }

  public final void reselectFile() {
    // Does the same as the reselect button.
    ChatHelper.handleMediaRequest(chatContext, selectType, context instanceof NewMucChatActivity);
  }
}
