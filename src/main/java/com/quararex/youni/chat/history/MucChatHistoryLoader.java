/*
 * Downloads one conversation's message history from a history service into the local message
 * provider, page by page, and hands the newest local page to the UI through the support-library
 * loader lifecycle. Each background load reads the local history date bounds while they are still
 * unset, fetches remote totals until that succeeds, then imports up to ten messages with the
 * DIRECTION_OLDER form and, if the local page is short, ten more with the DIRECTION_NEWER form.
 * Imported XML is deduplicated by packet id and turned into message rows plus attachment and
 * reward-extension rows. The delivered cursor is cached, watched by a content observer and closed
 * when replaced or reset.
 */
package com.quararex.youni.chat.history;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.chat.MucChatLoader;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.chat.MergedCursor;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MucChatHistoryLoader extends
		AsyncTaskLoader<Cursor> {

	/**
	 * Matched against the e_d2 column in every local query and sent with each server request.
	 */
	private String address;

	/**
	 * Last cursor handed out; owned by this loader, closed when replaced or on reset, and its
	 * count is used by queryCursor to place the header.
	 */
	private Cursor cachedCursor;
	/**
	 * Newest first, combined with "limit pageSize" so each query returns only the latest pageSize
	 * rows.
	 */
	private String sortOrder = "date DESC";
	/**
	 * Column read from the merged cursor's first row to bound the DIRECTION_NEWER request; the
	 * same index is given to MergedCursor.
	 */
	private int DATE_COLUMN = 4;
	/**
	 * Row limit for the local query; a local count below it triggers a DIRECTION_NEWER fetch.
	 */
	int pageSize = 0;
	/**
	 * Negative codes so they cannot be mistaken for the non-negative message counts that fetchPage
	 * and importHistoryFile return.
	 */
	private static int ERROR_UNSET = -1;
	private static int ERROR_PARSE = -2;
	private static int ERROR_IO = -3;
	/**
	 * Slot 0 holds the earliest local history date minus one, slot 1 the latest plus one; -1 means
	 * not read yet, ERROR_PARSE means no local rows. Example: dates 1000 to 5000 give {999, 5001}.
	 */
	private long timestamps[] = { -1, -1 };
	/**
	 * Remaining counts reported by the server; ERROR_PARSE in slot 0 means fetchTotals has not
	 * succeeded yet. Slot 1 drops by ten per full page and becomes -1 once a short page arrives.
	 */
	private int remoteTotals[] = { ERROR_PARSE, ERROR_PARSE };
	/**
	 * Running number of messages imported, sent as the server offset; reset to 0 once slot 1 of
	 * remoteTotals is no longer positive.
	 */
	private int offset = 0;
	/**
	 * Cleared at the start of each syncAndQuery; ERROR_PARSE makes swapCursor show a toast.
	 */
	private int loadError = 0;

	long threadId;

	public static int DIRECTION_OLDER = 0;
	public static int DIRECTION_NEWER = 1;
	
	/**
	 * Registered on each returned cursor; a provider change makes the loader reload when started,
	 * or is remembered for takeContentChanged when stopped.
	 */
	final Loader<Cursor>.ForceLoadContentObserver contentObserver = new Loader.ForceLoadContentObserver();
	
	public MucChatHistoryLoader(Context context, String address,
			long threadId, int pageSize) {
		super(context);
		this.address = address;
		this.pageSize = pageSize;
		this.threadId = threadId;
	}

	/**
	 * Re-delivers the cached cursor at once, then reloads if content changed while stopped or
	 * nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (cachedCursor != null) {
			swapCursor(cachedCursor);
		}
		if (takeContentChanged() || cachedCursor == null) {
			forceLoad();
		}
	}

	/**
	 * Routes every result through swapCursor so caching and closing happen in one place.
	 */
	@Override
	public void deliverResult(Cursor cursor) {
		swapCursor(cursor);
	}

	/**
	 * Runs on a worker thread, so all network and provider work in syncAndQuery happens off the
	 * main thread.
	 */
	@Override
	public Cursor loadInBackground() {
		return syncAndQuery();
	}

	/**
	 * A canceled load's cursor is never delivered, so it must be closed here.
	 */
	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Closes and drops the cached cursor so the next start forces a fresh load.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cachedCursor != null && !cachedCursor.isClosed()) {
			cachedCursor.close();
		}
		cachedCursor = null;
	}

	private void swapCursor(Cursor newCursor) {
		// After reset a late result is not wanted, so it is closed and discarded.
		if (isReset()) {
			if (newCursor != null) {
				newCursor.close();
			}
			return;
		}
		if(loadError == ERROR_PARSE){
			Toast.makeText(getContext(), "连接网络失败", Toast.LENGTH_SHORT).show();
		}
		Cursor oldCursor = cachedCursor;
		cachedCursor = newCursor;

		// A stopped loader only caches the cursor; onStartLoading delivers it later.
		if (isStarted()) {
			super.deliverResult(newCursor);
		}
		// The old cursor is closed only after the new one is delivered, and never when it is the
		// same instance, so the client never holds a closed cursor.
		if (oldCursor != null && oldCursor != newCursor
				&& !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	private Cursor syncAndQuery() {
		// The earliest and latest local history dates are read with one-row queries, ascending
		// then descending; "limit 1" is appended to the sort order.
		if( timestamps[0] == -1 ){
			String[] timeColumn = new String[]{ "date" };
			String[] orders = new String[]{ "date ASC", "date DESC" };
			String[] selectArgs = new String[]{ address };
			for( int i = 0; i < orders.length; i++ ){
				Cursor c = null;
				try {
					c = getContext().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
							timeColumn, "protocol='youni_history' AND e_d2=?", selectArgs, orders[i]+" limit 1");
					if( c != null ){
						// No local rows sets both slots to ERROR_PARSE, which stops this block
						// from running again and makes fetchTotals omit both range parameters.
						if( c.getCount() == 0 || !c.moveToFirst() ){
							timestamps[0] = ERROR_PARSE;
							timestamps[1] = ERROR_PARSE;
							break;
						}
						timestamps[i] = c.getLong(0);
						if( i == 0 ){
							// 往前追溯，请获取时间戳时间更小的消息（区间为[0,right))
							timestamps[i]--;
						}else{
							// 向后追溯，请获取时间戳时间更大的消息（区间为(left,0)）
							timestamps[i]++;
						}
						c.close();
					}
				}catch( Exception e ){
					// An exception before slot 0 is written leaves it at -1, so the next load
					// tries again.
					e.printStackTrace();
					break;
				}
			}
		}
		loadError = 0;
		Cursor c = null;
		// A failed totals request returns a null cursor with loadError set, and the next load
		// retries the totals.
		if(  remoteTotals[0] == ERROR_PARSE && !fetchTotals() ){
			loadError = ERROR_PARSE;
		}else{
			Context context = getContext();
			String address = this.address;
			ContentResolver cr = context.getContentResolver();
			int n = -1;
			// The do/while(false) only gives the steps a block that break can leave early.
			do {
				if(remoteTotals[1] > 0){
					// 向前追溯
					n = fetchPage(address, 10, offset, timestamps[1], DIRECTION_OLDER);
					if( n < 0 ){
						loadError = ERROR_PARSE;
						c = null;
						break;
					}else if(n == 10){
						remoteTotals[1] -= n;
						offset += n;
					}else{
						// 已经追溯到最早的一条消息
						remoteTotals[1] = -1;
					}
				}else{
					// 不要向前追溯了
					offset = 0;
				}
				// Queried after the import so the rows just inserted are included.
				c = queryCursor(cr, address);
				if (c != null) {
					int localCount = c.getCount();
					// If there are no local rows, the bound stays 0 and fetchPage sends no range
					// parameter.
					if (localCount < pageSize && remoteTotals[0] > 0) {
						long timestampLargest = 0;
						if( localCount != 0 && c.moveToFirst() ){
							timestampLargest = c.getLong(DATE_COLUMN);
						}
						n = fetchPage(address, 10, offset, timestampLargest,
								DIRECTION_NEWER);
						// The provider is queried again only when the page held messages; offset
						// and slot 0 of remoteTotals advance by the same n.
						if (n > 0) {
							c.close();
							c = queryCursor(cr, address);
							offset += n;
							remoteTotals[0] -= n;
							break;
						}
					}
				}
			} while (false);
			if (c != null) {
				c.registerContentObserver(contentObserver);
			}
		}
		return c;
	}
	
	/**
	 * Builds the totals request from the local date bounds and parses the reply as a DOM. The i-th
	 * child of the root sets remoteTotals[i] from its "total" child. Returns true only when the
	 * download succeeds and parsing throws nothing; a non-numeric total throws, which is caught
	 * and gives false.
	 */
	private boolean fetchTotals(){

		boolean result = false;

		StringBuilder param = new StringBuilder();

		MucHelper.appendNodeParams(getContext(), param,
				"http://sync.example/message/history/total", address);
		param.append("&resource=android");
		// The > 0 tests skip the -1 and ERROR_PARSE markers.
		if( timestamps[0] > 0 ){
			param.append("&timestamp0=0-").append(timestamps[0]);
		}
		if( timestamps[1] > 0 ){
			param.append("&timestamp1=").append(timestamps[1]).append("-0");
		}

		try {
			URL url = new URL(param.toString());
			// The builder is cleared and reused: it gets the opening wrapper tag, is passed to
			// downloadHistory, gets the closing tag after a successful call, and its text is then
			// parsed.
			param.delete(0, param.length());
			param.append("<historys>");
			if( MucHelper.downloadHistory(url, null, null, param) ){
				param.append("</historys>");
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				try {
					// Rejects documents that declare a DOCTYPE; if the parser lacks this feature,
					// the exception is ignored and parsing goes on without it.
					factory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException ignored) {
					// the platform parser does not support this feature
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				StringReader reader = new StringReader(param.toString());
				Document document = builder.parse(new InputSource(reader));
				reader.close();
				// 获取根节点
				Element root = document.getDocumentElement();
				NodeList nodez = root.getChildNodes();
				for(int i = 0; i < nodez.getLength(); i++){
					Node node = nodez.item(i);
					NodeList nodez2 = node.getChildNodes();
					for( int j = 0; j < nodez2.getLength(); j++ ){
						Node node2 = nodez2.item(j);
						String nodeName = node2.getNodeName();
						if(nodeName != null && nodeName.equals("total") ){
							remoteTotals[i] = Integer.parseInt(node2.getTextContent());
						}
					}
				}
				
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Downloads one page to a fixed file and imports it. Returns the number of message elements
	 * parsed, 0 when the download fails (also setting loadError), and ERROR_PARSE or ERROR_IO on a
	 * bad URL or a failed import. A 0 on the DIRECTION_OLDER side ends further requests on that
	 * side.
	 */
	private int fetchPage(String address, int count, int offset, long timestamp,
			int direction) {

		StringBuilder param = new StringBuilder();

		MucHelper.appendNodeParams(getContext(), param,
				"http://sync.example/message/history", address);
		param.append("&offset=").append(offset);
		param.append("&count=").append(10);
		param.append("&resource=android");
		
		// Zero or negative timestamps send no range parameter; DIRECTION_OLDER sends
		// "timestamp-0", DIRECTION_NEWER sends "0-timestamp".
		if(timestamp > 0){
			if( DIRECTION_OLDER == direction ){
				param.append("&timestamp0=").append(timestamp).append("-0");
			}else if( DIRECTION_NEWER == direction ){
				param.append("&timestamp0=0-").append(timestamp);
			}
		}

		int result = 0;
		try {
			URL url = new URL(param.toString());
			// Every page reuses this file name; importHistoryFile deletes the file when done.
			String path = new StringBuilder(String.valueOf(AttachmentPaths.downloadsDirAlt))
					.append(File.separatorChar).append("msghistory.data")
					.toString();
			if (MucHelper.downloadHistory(url, path, null, null)) {
				result = importHistoryFile(getContext(), path);
			}else{
				result = 0;
				loadError = ERROR_PARSE;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = ERROR_PARSE;
		}

		return result;
	}

	/**
	 * Wraps the latest pageSize history rows in a MergedCursor and sets its header position to the
	 * new count minus the cached cursor's count. Example: 20 cached rows and 30 new rows give
	 * position 10. Any exception yields null.
	 */
	private Cursor queryCursor(ContentResolver cr, String address) {
		Cursor p = null;

		Uri incomingUri = Threads.YmsColumns.CONTENT_URI;

		String[] projection = MucChatLoader.SMS_PROJECTION;

		String[] addressArg = { address };
		String sortOrderStr = sortOrder;
		try {

			Cursor c = cr.query(incomingUri, projection,
					"protocol='youni_history' AND e_d2=?", addressArg,
					sortOrderStr + " limit " + pageSize);

			p = new MergedCursor(null, c, 4, MergedCursor.SortOrder.DESCEND_NEED_REVERSE,
					threadId, pageSize);

			int count = p.getCount();
			int inputCount = (cachedCursor != null && !cachedCursor.isClosed()) ? cachedCursor
					.getCount() : 0;
			((MergedCursor) p).setHeaderPosition(count - inputCount);

		} catch (Exception e) {
			e.printStackTrace();
			p = null;
		}

		return p;
	}

	/**
	 * Streams the downloaded file with a pull parser until </packets> or the end of the document.
	 * Messages already stored are skipped, and the rest are converted and bulk-inserted.
	 */
	private static int importHistoryFile(Context context, String path) {
		int result = 0;
		File f = new File(path);
		java.io.FileInputStream fis = null;
		// makes sure the network classes are loaded before parsing
		try {
			Class.forName(NetworkManager.class.getName());
		} catch (Exception e) {
			return ERROR_PARSE;
		}
		try {
			fis = new FileInputStream(f);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			parser.setInput(fis, "utf-8");
			parser.getEventType();
			ArrayList<XMessage> messages = new ArrayList<XMessage>();
			boolean done = false;
			while (!done) {
				int eventtype = parser.next();
				if (eventtype == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("message")) {

						org.jivesoftware.smack.c.e m = org.jivesoftware.smack.f.e.a(parser);

						// service_center holds the packet id written by insertMessages, so this
						// selection finds a copy already stored; the value is escaped before being
						// placed in the SQL.
						String selection = new StringBuilder(
								"service_center=").append(
								DatabaseUtils.sqlEscapeString(String.valueOf(m.g())))
								.append(" AND protocol ='youni_history'")
								.toString();

						if (!MessageSender.getInstance().hasMessage(0,
								selection)) {
							org.jivesoftware.smack.c.e.b_2 type = m.b();

							XMessage xm = null;

							// Chat messages are always kept; group messages only when the
							// condition on the parsed fields holds; other types are dropped.
							if (org.jivesoftware.smack.c.e.b_2.chat.equals(type)) {
								xm = XMessage.fromEnvelope(m, context);
								messages.add(xm);
							} else if (org.jivesoftware.smack.c.e.b_2.groupchat
									.equals(type)) {
								if (m.e() != null
										|| (m.c() == null && m.d() == null)) {
									xm = XMessage.fromEnvelope(m, context);
									messages.add(xm);
								}
							}

						}

						// Counts every message element, including skipped duplicates and dropped
						// types, so the caller's n measures the server page, not the rows
						// inserted.
						result++;
					}
				} else if (eventtype == XmlPullParser.END_TAG) {
					if (parser.getName().equals("packets")) {
						done = true;
					}
				} else if (eventtype == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}

			if (messages.size() > 0) {
				insertMessages(context, messages);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = ERROR_PARSE;
		} catch (Exception e) {
			e.printStackTrace();
			result = ERROR_IO;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			f.delete();
		}
		return result;
	}

	/**
	 * Builds one ContentValues row per message, skipping those without from or to, then inserts
	 * attachments, then reward extensions, then all rows in one bulkInsert. The address and thread
	 * variables persist across iterations so that consecutive messages for the same thread reuse
	 * one thread id.
	 */
	private static void insertMessages(Context context,
			ArrayList<XMessage> xmessages) {

		String address = null;
		String body = null;
		String subject = null;
		String communityAddress = null;
		long date = 0;
		String threadAddress = null;
		long threadId = 0;

		String localPhoneNumber = AccountUtils.getSelfPhoneNumber();

		int size = xmessages.size();

		ArrayList<ContentValues> list = new ArrayList<ContentValues>();

		LinkedList<AttachmentRecord> attachments = new LinkedList<AttachmentRecord>();
		LinkedList<MessageExtension> extensions = new LinkedList<MessageExtension>();

		for (int i = 0; i < size; i++) {

			ContentValues values = new ContentValues();

			XMessage xm = xmessages.get(i);

			String from = xm.getFrom();
			String to = xm.getTo();

			if (from == null || from.length() == 0) {
				continue;
			}
			if (to == null || to.length() == 0) {
				continue;
			}

			date = xm.getSequence();
			// A zero sequence falls back to the current time so the row still has a date to sort
			// by.
			if (date == 0) {
				date = System.currentTimeMillis();
			}
			values.put("date", date);

			long id = 0;
			String type = null;

			if ("Groupchat".equals(xm.getType())) {
				// Text before the first slash becomes the group address and text after it the
				// member; without a slash both take the whole sender.
				if (from.contains("groupchat.mim.snda")) {
					// 新方式(群ID/成员名称)
					int pos = from.indexOf("/");
					if (pos != -1) {
						communityAddress = from.substring(0, pos);
						address = from.substring(pos + 1);
					} else {
						communityAddress = from;
						address = from;
					}
					if (AccountUtils.isSameNumber(address, localPhoneNumber)) {
						// Group 喇叭模式，自己发送给自己
						type = "2";
						address = communityAddress;
					} else {
						type = "1";
					}
				} else if (to.contains("groupchat.mim.snda")) {
					// 新方式(自己发送消息到群)
					type = "2";
					communityAddress = to;
					address = to;
				} else {
					// 异常，非法的存在
					continue;
				}

				// The thread id is looked up only when the thread address differs from the
				// previous message's.
				if (null == communityAddress || null == threadAddress
						|| !threadAddress.equals(communityAddress)) {
					threadAddress = communityAddress;
					threadId = Threads.getOrCreateThreadId(context,
							communityAddress);
				}

				// The id is allocated before insertion so attachment and extension rows can
				// reference the message.
				id = Threads.allocateId(context, 0);

				values.put("_id", id);
				values.put("thread_id", threadId);
				values.put("e_d2", communityAddress);
				values.put("e_d1", "sms");

			} else {

				// The counterpart is the part before "@"; for a message sent from the local number
				// it comes from the recipient instead, and type 2 marks such messages.
				int pos = from.indexOf("@");
				if (pos != -1) {
					address = from.substring(0, pos);
				} else {
					address = from;
				}

				if (AccountUtils.isSameNumber(address, localPhoneNumber)) {
					pos = to.indexOf("@");
					if (pos != -1) {
						address = to.substring(0, pos);
					} else {
						address = to;
					}
					type = "2";
				} else {
					type = "1";
				}

				// Robot addresses keep their form; other numbers get a country code so they match
				// the thread address format.
				address = SmsHelper.isRobotAddress(address) ? address
						: PhoneUtils.addCountryCode(context, address);

				if (null == address || null == threadAddress
						|| !threadAddress.equals(address)) {
					threadAddress = address;
					threadId = Threads.getOrCreateThreadId(context, address);
				}

				id = Threads.allocateId(context, 0);

				values.put("_id", id);
				values.put("thread_id", threadId);
				values.put("e_d2", address);
				values.put("e_d1", "sms");
				// Cleared so a reward on a one-to-one message does not take the previous group's
				// address.
				communityAddress = null;

			}

			values.put("protocol", "youni_history");
			values.put("type", type);
			values.put("address", address);
			values.put("read", true);

			// With an attachment, body and subject are read back from the MessageObject after
			// AttachmentHelper has updated it.
			AttachmentRecord attachment = xm.toAttachment();

			if (attachment != null) {

				attachments.addLast(attachment);

				MessageObject mo = new MessageObject();
				mo.setBody(xm.getBody());
				mo.setSubject(xm.getSubject());
				mo.setAttachment(attachment);

				attachment.setMessageId(id);

				AttachmentHelper.updateAttachmentMessage(context, mo, null);

				body = mo.getBody();
				subject = mo.getSubject();

			} else {

				body = xm.getBody();
				subject = xm.getSubject();

			}

			// Reward messages produce a type 4 extension row, get a group room address when there
			// is one, and have their subject marked through addRecipient.
			if (null != xm.reward) {

				MessageExtension extension = new MessageExtension();
				extension.type = 4;

				if (null != communityAddress) {

					xm.reward.payment.roomJid = communityAddress;

					extension.data2 = communityAddress;

				}

				extension.data3 = xm.reward.payment.toJson();
				
				subject = MessageExtension.addRecipient(subject, 4);
				
				extension.mid = id;

				extension.threadId = threadId;
				extension.data1 = date;

				extensions.addLast(extension);

			}

			if (body != null) {
				values.put("body", body);
			}

			if (subject != null) {
				values.put("subject", subject);
			}

			// Stores the packet id that importHistoryFile checks to skip duplicates.
			values.put("service_center", xm.getPacketId());
			list.add(values);

		}

		// When nothing is valid, no rows of any kind are written.
		if (list.size() == 0) {
			return;
		}

		if (attachments.size() > 0) {
			for (AttachmentRecord temp : attachments) {
				AttachmentDao.insert(context, temp);
			}
		}

		if (extensions.size() > 0) {
			for (MessageExtension e : extensions) {
				MessageExtension.insert(AppContext.getInstance(), e);
			}
		}

		Uri uri = Uri.withAppendedPath(Threads.YmsColumns.CONTENT_URI, "1");

		context.getContentResolver().bulkInsert(uri,
				list.toArray(new ContentValues[0]));

	}

}
