/*
 * Chat bubble view that renders a reward message held in a MessageItem. bindMessage draws the
 * text, icon and listeners from its RewardMessage. When the order id or the gift is still missing,
 * it starts a LoadRewardTask. In the background that task fills the RewardMessage from a stored
 * MessageExtension record or resolves the gift, then calls bindMessage again with fillView false.
 * The view and its task hold weak references to each other, and only the view's current task may
 * rebind it.
 */
package com.quararex.qp.modules.reward;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.qp.modules.reward.v2.RewardsResultDetail;
import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.utils.AccountUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardMsgView extends RelativeLayout {
	private float density;

	private View container;
	
	private TextView textView;

	private ImageView imageView;
	
	private TextView labelView;
	
	/**
	 * Points to the latest task started for this view; getTask yields null when none was started
	 * or it has been collected.
	 */
	private WeakReference<LoadRewardTask> taskRef;

	public RewardMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		density = getResources().getDisplayMetrics().density;
		
		// bindMessage and setMessageTextSize use these children, so they must run only after
		// inflation.
		container = findViewById(R.id.container);

		textView = (TextView) findViewById(R.id.text);

		imageView = (ImageView) findViewById(R.id.image);
		
		labelView = (TextView) findViewById(R.id.label);
	}
	
	public void setMessageTextSize(int size) {
		textView.setTextSize(size);
	}
	
	public void bindMessage(MessageItem msgItem, boolean fillView) {
		RewardMessage data = msgItem.rewardMsgData;
		// Status 1 is set by the load task when no order id could be found. Click and long-click
		// are cleared because a reused view may still carry a previous message's listeners.
		if (data.status == 1) {
			textView.setText(R.string.message_reward_muc_default_body);
			imageView.setVisibility(View.GONE);
			labelView.setVisibility(View.GONE);
			setOnClickListener(null);
			setClickable(false);
			setOnLongClickListener(null);
			setLongClickable(false);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.icon_reward_msg_loading);
			// Without an order id the loading icon stays up and no listeners are set; the task's
			// onPostExecute calls bindMessage again once loading ends.
			if (data.orderId == null) {
				setOnClickListener(null);
				setClickable(false);
				setOnLongClickListener(null);
				setLongClickable(false);
				startLoadTask(this, msgItem);
			} else {
				// The task rebinds with fillView false, so that second bind cannot start another
				// gift lookup; until the gift resolves, the money icon is shown.
				if (fillView && data.giftId > 0 && data.gift == null) {
					startLoadTask(this, msgItem);
				}
				ArrayList<String> otherRecipients = new ArrayList<String>();
				int n = data.recipients.size();
				int successNumbers = 0;
				boolean includesSelf = false;
				BigDecimal amount = null;
				// Only successful recipients are counted and summed, and the user's own number is
				// counted but kept out of otherRecipients. Example: A succeeds with 1.5, self
				// succeeds with 2 and B fails, giving amount 3.5, successNumbers 2,
				// otherRecipients [A] and includesSelf true.
				for (int i = 0; i < n; i++) {
					RewardMessage.RewardRecipient recipient = data.recipients.get(i);
					if (recipient.success) {
						if (amount == null) {
							amount = new BigDecimal(recipient.amount);
						} else {
							amount = amount.add(new BigDecimal(recipient.amount));
						}
						successNumbers++;
						if (AccountUtils.isSelfNumber(recipient.phone)) {
							includesSelf = true;
						} else {
							otherRecipients.add(recipient.phone);
						}
					}
				}
				
				CharSequence text = buildRewardText(data, successNumbers, otherRecipients, includesSelf, amount);
				textView.setText(text);
	
				// Click opens RewardsResultDetail with the message data under
				// "extra_rewardmsgdata"; long click shows this view's context menu.
				setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), RewardsResultDetail.class);
						intent.putExtra("extra_rewardmsgdata", data);
						getContext().startActivity(intent);
					}
					
				});
				setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return v.showContextMenu();
					}
				});
	
				if (data.gift != null) {
					RewardHelper.loadBitmap(imageView, GiftUtil.getGiftFilePath(data.gift.iconFile));
				} else {
					imageView.setImageResource(R.drawable.icon_reward_msg_money);
				}
			}
		}
	} 
	
	private CharSequence buildRewardText(RewardMessage data, int successNumbers,
			ArrayList<String> otherNumbers, boolean includesSelf,
			BigDecimal amount) {
		// The text is built as "打赏了", then names, an optional count, the amount and either the
		// gift or the money description.
		SpannableStringBuilder bob = new SpannableStringBuilder();
		
		bob.append("打赏了");
		if (successNumbers > 0) {
			int maxNumbers;
			// Self takes one of three name slots, so at most three names appear. Example: self
			// plus four others successful gives successNumbers 5, so self, the first two others
			// and "等5人" are shown.
			if (includesSelf) {
				String selfName = PersonInfoManager.getNickName(true);
				bob.append(TextUtils.isEmpty(selfName) ? "我" : selfName);
				maxNumbers = 2;
			} else {
				maxNumbers = 3;
			}

			int n = otherNumbers.size();
			for (int i = 0; i < n && i < maxNumbers; i++) {
				RoomItem.MemberInfo mi = RoomManager.getMemberInfo(otherNumbers.get(i), false);
				// A full-width comma goes before every name but the first one written.
				if (i > 0 || includesSelf) {
					bob.append("，");
				}
				bob.append(mi.getShortDisplay());
			}
			
			if (successNumbers > 3) {
				bob.append("等").append(String.valueOf(successNumbers)).append("人");
			}
		}
		
		// amount is null when no recipient succeeded, so the amount part is left out. "共" is added
		// only when more than one recipient succeeded.
		if (amount != null) {
			SpannableString ss = new SpannableString(amount.toString());
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wine_timeline_base_color_orange)), 0, ss.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (successNumbers > 1) {
				bob.append("共");
			}
			bob.append(" ").append(ss).append(" 元");
		}
		
		if (data.gift != null) {
			// The non-greedy pattern removes each bracketed segment, so "[a]x[b]" becomes "x". A
			// prefix that starts with neither colon form gets a full-width colon in front.
			String prefix = (data.gift.prefix == null ? "" : data.gift.prefix.replaceAll("\\[.*?\\]", ""));
			if (!prefix.startsWith(":") && !prefix.startsWith("：")) {
				prefix = "：" + prefix;
			}
			String suffix = (data.gift.suffix == null ? "" : data.gift.suffix.replaceAll("\\[.*?\\]", ""));
			// The gift count shown is per recipient times successful recipients: giftCount 2 with
			// 3 successes shows 6.
			bob.append(prefix).append(String.valueOf(data.giftCount * successNumbers))
					.append(suffix);
		} else {
			bob.append(getResources().getString(
					R.string.message_reward_text_money_desc));
		}
		
		return bob;
	}
	
	private LoadRewardTask getTask() {
		return taskRef == null ? null : taskRef.get();
	}
	
	private static void startLoadTask(RewardMsgView view, MessageItem msgItem) {
		// An unfinished task for the same MessageItem reference is kept and no new one starts. An
		// unfinished task for another item is cancelled, and a finished task is simply replaced.
		LoadRewardTask task = view.getTask();
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.FINISHED) {
				// pass
			} else {
				if (task.message == msgItem) {
					return;
				} else {
					task.cancel(true);
				}
			}
		}
	
		task = new LoadRewardTask(view, msgItem);
		// The reference is stored before execute so onPostExecute's getTask check matches this
		// task.
		view.taskRef = new WeakReference<RewardMsgView.LoadRewardTask>(task);
		task.execute();
	}
	
	/**
	 * A static class with a weak view reference, so a running task does not keep the view
	 * reachable.
	 */
	private static final class LoadRewardTask extends CompatAsyncTask {

		private WeakReference<RewardMsgView> viewRef;
		
		private MessageItem message;
		
		LoadRewardTask(RewardMsgView view, MessageItem message) {
			viewRef = new WeakReference<RewardMsgView>(view);
			this.message = message;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadRewardData();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (viewRef != null) {
				RewardMsgView view = viewRef.get();
				// Results of tasks that were replaced, or whose view is gone, are dropped.
				if (view != null && view.getTask() == this) {
					view.bindMessage(message, false);
				}
			}
		}

		/**
		 * Changes message.rewardMsgData in place on the background thread; the return value is
		 * always null.
		 */
		private Void loadRewardData() {
			RewardMessage data = message.rewardMsgData;
			if (data.orderId == null) {
				// Looks up the type-4 extension for this message id. Its JSON in data3 is applied
				// only when data1 is 0 or equals the message date, and a parse failure leaves the
				// data unchanged.
				MessageExtension me = MessageExtension.findByMidAndType(
						AppContext.getInstance(), message.getMessageId(),
						4);
				if (me != null && me.data3 != null) {
					if (me.data1 == 0 || me.data1 == message.getDate()) {
						try {
							data.fromJson(new JSONObject(me.data3));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// An order id still missing after the lookup marks the message status 1, which the
			// rebind renders as the default body.
			if (data.orderId == null) {
				data.status = 1;
			} else {
				if (data.giftId > 0 && data.gift == null) {
					data.gift = GiftUtil.getGiftByIdLong(data.giftId);
					if (data.gift != null) {
						RewardHelper.loadBitmap(null, GiftUtil.getGiftFilePath(
								data.gift.iconFile));
					}
				}
			}
			
			return null;
		}
	}
}
