/*
 * Counts sent messages into monthly statistics rows and fires events and tasks for each newly
 * counted send. init must run before getInstance, which throws otherwise; its first call builds
 * four body-prefix filters from the AttachmentPaths tag lists. syncSendStats walks up to two
 * message stores. For each store it keeps an id watermark and a comma list of ids whose send had
 * not settled, both in app preferences. This way each sent message is counted once and unsettled
 * ones are retried on the next run.
 */
package com.quararex.youni.modules.stat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.providers.MsContracts;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.stats.EventLogger;

public final class SmsStatUpdater {
	
	private static SmsStatUpdater instance;
	
    /**
     * This order fixes the cursor indexes used in syncSendStats: 0 _id, 1 type, 2 protocol, 3
     * body, 4 status, 5 address, 6 subject, 7 date.
     */
    private static final String[] smsColumns = {
        "_id",		// 0
        "type",	 	// 1
        "protocol",	// 2
        "body",	 	// 3
        "status",	// 4
        "address",	// 5
        "subject",	// 6
        "date",	 	// 7
    };
    
    /**
     * The order matters because syncSendStats reads these by position 0 to 5. Attachment types 2
     * to 5 map onto indexes 2 to 5.
     */
    private static final String[] statColumns = {
    	"a_m_c", 
    	"y_m_c", 
    	"y_i_m_c", 
    	"y_a_m_c", 
    	"y_f_m_c", 
    	"e_d1", 
    };
    
    /**
     * Joins one prefix LIKE test per text with or. For example, texts x and y give body like 'x%'
     * or body like 'y%'.
     */
    private static String buildBodyLikeClause(String[] texts) {
        StringBuffer ret = new StringBuffer();
        
        for (String text : texts) {
            if (ret.length() > 0) {
                ret.append(" or ");
            }
            ret.append("body like '" + text + "%'");
        }
        
        return ret.toString();
    }
    
    /**
     * Built once by getInstance and kept for the life of the process. Each starts with and so it
     * can be appended to another selection.
     */
    private static String tagPairOneFilter;
    private static String tagPairTwoFilter;
    private static String tagPairFourFilter;
    private static String tagQuadFilter;
    
    private Context context;
    
    private SmsStatUpdater(Context context) {
    	this.context = context;
    }
    
    /**
     * Only the first call creates the instance; the context passed to later calls is ignored.
     */
    public static void init(final Context context) {
    	if (instance == null) {
    		instance = new SmsStatUpdater(context);
    		
    	}
    }
    
    public static SmsStatUpdater getInstance() {
    	if (instance == null) {
    		throw new IllegalStateException("Uninitialized.");
    	}
    	
        if (tagPairOneFilter == null) {
            tagPairOneFilter = (" and subject is not null and body is not null and (" + buildBodyLikeClause(AttachmentPaths.tagPairOne) + ")");
            tagPairTwoFilter = (" and subject is not null and body is not null and (" + buildBodyLikeClause(AttachmentPaths.tagPairTwo) + ")");
            tagPairFourFilter = (" and subject is not null and body is not null and (" + buildBodyLikeClause(AttachmentPaths.tagPairFour) + ")");
            tagQuadFilter = (" and subject is not null and body is not null and (" + buildBodyLikeClause(AttachmentPaths.tagQuad) + ")");
        }
        
        return instance;
    }    

    private static boolean initialized = false;


    public final long getLastSmsId(ContentResolver cr) {
    	return queryLastId(1, cr, Uri.parse("content://sms/"));
    }
    
    /**
     * Returns the largest _id among rows of type 2, 4 or 5 that have a thread, or 0 when none
     * match. The limit is carried inside the sort order string.
     */
    private static long queryLastId(int mode, ContentResolver cr, Uri uri) {
    	String selection = " (type = 2 or type = 4 or type = 5) and thread_id is not null";
    	String[] selectionArgs = null;
    	String sortOrder = new StringBuilder(" _id desc").append(" limit 1").toString();
    	Cursor cursor = null;
    	long smsId = 0;
    	try {
	    	cursor = cr.query(uri, new String[] {"_id"}, selection, selectionArgs, sortOrder);
	    	if (cursor != null && cursor.moveToFirst()) {
	    		smsId = cursor.getLong(0);
	    	}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    	}
    	return smsId;
    }
    
    /**
     * Does nothing until the send_stat_update_code preference reaches 9. Mode 0 reads the Yms
     * table and mode 1 the system SMS store. SmsHelper.getSmsMode sets how many modes run, and the
     * two-slot arrays allow at most 2.
     */
    public final void syncSendStats() {
    	if (Integer.parseInt(AppContext.getPreference("send_stat_update_code", "0")) < 9) {
    		return;
    	}
    	
    	StringBuilder selection = new StringBuilder();
    	long[] lastSmsIds = new long[2];
    	String[] preferenceNames = new String[] {"send_youni_stat_last_id", "send_stat_last_id"};
    	String[] unreadSmsIdsPreferenceNames = new String[] {"outbox_youni_ods", "outbox_ids"};
    	String[] unreadSmsIds = new String[2];
    	final ContentResolver cr = context.getContentResolver();
    	Uri[] uris = new Uri[] {Threads.YmsColumns.CONTENT_URI, Uri.parse("content://sms/")};
	    int smsMode = SmsHelper.getSmsMode();
	    for (int thisMode = 0; thisMode < smsMode; thisMode++) {
	    	lastSmsIds[thisMode] = Long.parseLong(AppContext.getPreference(preferenceNames[thisMode], "0"));
	    	unreadSmsIds[thisMode] = AppContext.getPreference(unreadSmsIdsPreferenceNames[thisMode], "");
	    	selection.delete(0, selection.length());
	    	selection.append(" (type = 2 or type = 4 or type = 5) and thread_id is not null");
	    	selection.append(" and (protocol != 'youni_web' and protocol != 'youni_web_g' or protocol is null)");
	    	// Mode 0 looks below its watermark and mode 1 above it. Example: with watermark 100
	    	// and pending ids 101,104, mode 1 selects _id > 100 or _id in (101,104).
	    	selection.append(" and (_id ").append(thisMode == 0 ? '<' : '>').append(lastSmsIds[thisMode]);
	    	if (!TextUtils.isEmpty(unreadSmsIds[thisMode])) {
	    		selection.append(" or _id in (").append(unreadSmsIds[thisMode]).append(')');
	    	}
	    	selection.append(')');
	    	
		    Cursor c = cr.query(uris[thisMode], smsColumns, selection.toString(), null, "_id asc");
		    try {
		    	StringBuffer unreadSmsIdsNew;
		        if (c != null && c.moveToFirst()) {
		        	unreadSmsIdsNew = new StringBuffer();
		        	do {
			        	String types = c.getString(1);
					    long id = c.getLong(0);
			            int status = c.getInt(4);
					    String protocol = c.getString(2);
					    String bd = c.getString(3);
					    String subject = c.getString(6);
					    int fattach = MmsUtils.getAttachmentType(protocol, bd);
					    boolean fisyouni = fattach > 0 ? true : false;
					    // A row not yet of type 2, or an attachment message with nonzero status,
					    // is deferred. Its id joins the new pending list and nothing is counted,
					    // so the next run re-selects it by id.
					    if (!"2".equalsIgnoreCase(types) || (status != 0 && fisyouni)) {
					    	if (unreadSmsIdsNew.length() > 0) {
					    		unreadSmsIdsNew.append(',');
					    	}
				    		unreadSmsIdsNew.append(id);
					    	continue;
					    }
					    // Each counted row moves the watermark, up for mode 1 and down for mode 0,
					    // matching the direction of the selection.
					    if (thisMode == 1) {
					    	if (id > lastSmsIds[thisMode]) {
					    		lastSmsIds[thisMode] = id;
					    	}
					    } else {
					    	if (id < lastSmsIds[thisMode]) {
					    		lastSmsIds[thisMode] = id;
					    	}
					    }
					    
					    // Plain text (attachment type -1) longer than 70 chars counts as the
					    // number of parts divideMessage splits it into; anything else counts as 1.
					    int msgnum = 1;
					    // 计算发送的短信数量
					    if (fattach == -1 && bd != null && bd.length() > 70) 
					        msgnum = SmsManager.getDefault().divideMessage(bd).size();
					    
					    long date = c.getLong(7);
					    final long now = System.currentTimeMillis();
					    final Time t = new Time();
					    t.set(date);
					    // The year-month key comes from the message date, not the current time,
					    // and picks the type-0 statistics row.
					    final String fta = t.format("%Y-%m");
					    
					    boolean success = false;
					    ContentResolver cr2 = context.getContentResolver();
					    // 按月份查询统计记录
					    Cursor cr2t = cr2.query(MsContracts.MsTable.uri, statColumns, "y_m=? and type=0", new String[]{fta}, null);
					    if (cr2t != null) {
					    	try {
					    		success = cr2t.moveToFirst();
					    		// For an existing row, every message adds msgnum to a_m_c. An
					    		// attachment message also adds to y_m_c and to one per-kind column
					    		// chosen by types 2 to 5; other positive types add to y_m_c only.
					    		// Example: with a_m_c 10 and y_m_c 4, a type-3 message with msgnum
					    		// 1 writes 11, 5 and y_a_m_c plus 1.
					    		if (success) {
					    			ContentValues valueds = new ContentValues();
				                	int arg = cr2t.getInt(0);
				                	valueds.put("a_m_c", arg + msgnum);
				                	
				                	if (fattach > 0) {
				                    	int ymc = cr2t.getInt(1);
				                    	valueds.put("y_m_c", ymc + msgnum);
				                    	
				                    	int yic, yac, yfc, ed1;
				                    	switch (fattach) {
					                    	case 2:
					                    		yic = cr2t.getInt(2);
					                    		valueds.put("y_i_m_c", yic + msgnum);
					                    		break;
					                    	case 3:
					                    		yac = cr2t.getInt(3);
					                    		valueds.put("y_a_m_c", yac + msgnum);
					                    		break;
					                    	case 4:
					                    		yfc = cr2t.getInt(4);
					                    		valueds.put("y_f_m_c", yfc + msgnum);
					                    		break;
					                    	case 5:
					                    		ed1 = cr2t.getInt(5);
					                    		valueds.put("e_d1", ed1 + msgnum);
					                    		break;
					                    	default:
				                    	}
				                	} else {
				                		Time current = new Time();
				                		current.setToNow();
				        	    		if (fta.equals(current.format("%Y-%m")) && ("true".equals(AppContext.getPreference("sms_over_remind", String.valueOf(false))))) {
				        	    			int ym = Integer.parseInt(AppContext.getPreference("sms_over_num", String.valueOf(50)));
				        	    			cr2t.getInt(1);
				        	    		}
				        	    	}
					    			cr2.update(MsContracts.MsTable.uri, valueds, "y_m=? and type=0", new String[]{fta});
					    		}
					    	} finally {
					    		cr2t.close();
					    		cr2t = null;
					    	}
					    }
					    // When no row exists for the month, or the cursor is null, a new row is
					    // inserted with its counters starting at msgnum.
					    if (!success) {
					    	ContentValues valueds = new ContentValues();
					    	valueds.put("y_m", fta);
				    		valueds.put("type", 0);
					    	valueds.put("a_m_c", msgnum);
					    	
					    	if (fattach > 0) {
		                    	valueds.put("y_m_c", msgnum);
		                    	switch (fattach) {
			                    	case 2:
			                    		valueds.put("y_i_m_c", msgnum);
			                    		break;
			                    	case 3:
			                    		valueds.put("y_a_m_c", msgnum);
			                    		break;
			                    	case 4:
			                    		valueds.put("y_f_m_c", msgnum);
			                    		break;
			                    	case 5:
			                    		valueds.put("e_d1", msgnum);
			                    		break;
			                    	default:
		                    	}
		                	}
					    	cr2.insert(MsContracts.MsTable.uri, valueds);
					    }
					    // Body attachment types 11, 12 and 16 each dispatch one task id; any other
					    // type dispatches nothing.
					    int crmstatus = AttachmentHelper.getAttachmentType(bd);
					    switch (crmstatus) {
					    	case 11:
					    		QidianTaskHelper.dispatchTask(context, "9", false);
					    		break;
					    	case 12:
					    		QidianTaskHelper.dispatchTask(context, "8", false);
					    		break;
					    	case 16:
					    		QidianTaskHelper.dispatchTask(context, "13", false);
					    		break;						    		
					    	default:
					    		break;
					    }
					    // sys_send_all grows by msgnum. The other events log once per message,
					    // split by whether the message carries an attachment.
					    EventLogger.logEventCount(context, "sys_send_all", null, msgnum);
					    if (fisyouni) {
					    	EventLogger.logEvent(context, "send_youni", null);
					    	String fdst = c.getString(5);
					    	if (fdst != null && fdst.contains("krobot_001")) {
					    		EventLogger.logEvent(context, "sec_send", null);
					    	}
					    } else {
					    	EventLogger.logEvent(context, "youni_send_sms", null);
					    	if ("sms".equals(protocol)) {
					    		EventLogger.logEvent(context, "youni_sms_send_sms", null);
					    	}
					    }
		        	} while (c.moveToNext());
		        	// Saved only when the query returned rows. The new pending list replaces the
		        	// old one, so ids counted this time drop out. When no rows come back, both
		        	// preferences stay as they were.
		        	AppContext.putPreference(preferenceNames[thisMode], String.valueOf(lastSmsIds[thisMode]));
		        	AppContext.putPreference(unreadSmsIdsPreferenceNames[thisMode], unreadSmsIdsNew.toString());
		        	unreadSmsIdsNew = null;
		        }
		     } finally {
		        if (c != null) {
		        	c.close();
		        	c = null;
		        }
		    }
	    }
    }    
}
