package com.quararex.youni.services;

import android.content.Intent;

import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.friendrequest.FriendRequestMessageImpl;
import com.quararex.youni.friendrequest.WineExchangeRequestMessage;
import com.quararex.youni.friendrequest.WineFriendRecommendMessage;
import com.quararex.youni.groupchat.ApplyJoinMessage;
import com.quararex.youni.groupchat.InviteMessage;
import com.quararex.youni.messageitem.CommentMessageItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.messageitem.WineMessage;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.network.XIQ;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.network.XMessageListener;
import com.quararex.youni.news.NewsMessage;
import com.quararex.youni.news.NewsPresenceMessage;

/**
 * Takes each message the network connection receives. Pushed notices become the chat items of
 * their kind and are stored in their robot threads (news also tells the paper through
 * NewsReceiver); chat and group chat messages go to YouniMessageReceiver as a MessageObject.
 */
final class YouniService$6 implements XMessageListener {
	final YouniService service;

	YouniService$6(YouniService service) {
		this.service = service;
	}

	@Override
	public final int handleXMessage(XMessage msg) {
		if (msg.isNews()) {
			// Payload layout 2 is a presence notice of the channel; 0 and 1 are paper articles.
			if (msg.getApt() == 2) {
				NotificationHelper.insertMessage(service, new NewsPresenceMessage(msg));
			} else {
				MessageObject saved = NotificationHelper.insertMessage(service, new NewsMessage(service, msg));
				if (saved != null) {
					Intent intent = new Intent("com.quararex.youni.newspaper.RECEIVER");
					intent.setPackage(service.getPackageName());
					intent.putExtra("news_paper_message_id", saved.getMessageId());
					service.sendBroadcast(intent);
				}
			}
		} else if (msg.isFeed()) {
			NotificationHelper.insertFeedMessage(service, new FeedMessage(service, msg), false);
		} else if (msg.isComment()) {
			NotificationHelper.insertMessage(service, new CommentMessageItem(service, msg));
		} else if (msg.isFriendNotification()) {
			// A user's request to become friends; otherwise the server recommends one.
			if ("user".equals(msg.getValue("recommendType"))) {
				NotificationHelper.insertMessage(service, new FriendRequestMessageImpl(msg));
			} else {
				NotificationHelper.insertMessage(service, new FriendRecommendMessage(msg));
			}
		} else if (msg.isCardExchange()) {
			NotificationHelper.insertMessage(service, new WineExchangeRequestMessage(msg));
		} else if (msg.isFollow()) {
			NotificationHelper.insertMessage(service, new WineFriendRecommendMessage(msg));
		} else if (msg.isWineEvent || msg.isWineReward) {
			NotificationHelper.insertAndNotify(service, WineMessage.fromMessage(msg));
		} else if (msg.isGroupApply) {
			NotificationHelper.insertMessage(service, new ApplyJoinMessage(msg));
		} else if (msg.isGroupUser) {
			NotificationHelper.insertMessage(service, new InviteMessage(msg));
		} else if ("Chat".equals(msg.getType()) || "Groupchat".equals(msg.getType())) {
			MessageObject message = toMessageObject(msg);
			if (message != null) {
				Intent intent = new Intent("com.quararex.youni.receiver.YOU_NI");
				intent.setPackage(service.getPackageName());
				intent.putExtra("youni", message.toJson());
				service.sendBroadcast(intent);
			}
		}
		return 0;
	}

	@Override
	public final int handleXIQ(XIQ iq) {
		return 0;
	}

	/**
	 * A received chat message as the inbox stores it: the sender's number (a group message's
	 * member, with the room in roomJid), its text, attachment and packet id.
	 */
	static MessageObject toMessageObject(XMessage msg) {
		String from = msg.getFrom();
		if (from == null) {
			return null;
		}
		MessageObject message = new MessageObject();
		if ("Groupchat".equals(msg.getType())) {
			int index = from.indexOf('/');
			if (index == -1) {
				return null;
			}
			message.roomJid = from.substring(0, index);
			message.setAddress(MucHelper.toMucJid(from.substring(index + 1)));
		} else {
			message.setAddress(org.jivesoftware.smack.f.g.a(from));
		}
		message.setBody(msg.getBody());
		message.setSubject(msg.getSubject());
		message.setDate(msg.getTimestamp() != null ? msg.getTimestamp().getTime() : System.currentTimeMillis());
		message.setType("1");
		message.setMessageType("youni");
		message.setRead(false);
		message.setYouniId(msg.getPacketId());
		message.setResource(msg.getResource());
		message.setAttachment(msg.toAttachment());
		return message;
	}
}
