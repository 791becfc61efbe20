/*
 * Creates and migrates the app's one SQLite file, youni.db, through the platform's
 * SQLiteOpenHelper callbacks. onCreate runs a long series of CREATE TABLE statements and seeds two
 * rows in ymsid. onUpgrade walks a chain of version checks that add tables and columns, copy
 * settings out of SharedPreferences into the preferences table, rebuild wineresource and rewrite
 * contact rows, and it ends by branching on versions 1 to 4. Two private static helpers serve
 * onUpgrade: one recomputes contact search columns, and the other moves int settings between two
 * preference editors. Both database getters lock on the class object, so opens from separate
 * helper instances run one after another.
 */
package com.quararex.youni.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.jni.contacts.PinyinTool;
import com.quararex.youni.modules.search.PinyinConverter;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.T9Utils;

/**
 * Owns the youni.db schema. onCreate builds the version-40 schema, and onUpgrade steps older files
 * up to it. Any change to a CREATE in onCreate needs a matching step in onUpgrade.
 */
public final class YouniDbHelper extends SQLiteOpenHelper {
    /**
     * Each instance passes this same name to the superclass, so every helper built from this class
     * opens one shared file in the app's database directory, and all the tables below live in it.
     */
    private static final String DATABASE_NAME = "youni.db";
    /**
     * Raising this triggers onUpgrade with the stored version. Every new schema change needs a
     * block keyed on oldVersion below the new number.
     */
    private static final int DATABASE_VERSION = 40;
    /**
     * Set once in the constructor and read only by onUpgrade. onCreate, the getters and the static
     * helpers never use it, so its lifetime simply follows this helper object.
     */
    private Context context;

    /**
     * Package-private, so only classes in the providers package can build a helper. The name, null
     * factory and version 40 given to super decide which file opens and whether onCreate or
     * onUpgrade fires on the first open.
     */
    YouniDbHelper(Context context)
    {
        // A null factory makes queries return the platform's default cursor. The superclass does
        // not open the file here. Opening, and any onCreate or onUpgrade, happens lazily inside
        // the first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for onUpgrade, which passes it on when refreshing room contacts.
        this.context = context;
    }

    // Each provider holds its own helper on this one file: they open it in turn, so that only the
    // first creates or upgrades it.
    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        // The superclass runs onCreate or onUpgrade inside this call on the first open, so holding
        // the class lock covers the whole migration too. The background thread that the version-15
        // step starts is launched under the lock, but its work may run after the lock has already
        // been released.
        synchronized (YouniDbHelper.class) {
            return super.getWritableDatabase();
        }
    }

    /**
     * Takes the same class lock as getWritableDatabase, so a read open and a write open never
     * overlap. The superclass may still open the file for writing here and run the version
     * callbacks, which is why the lock matters for reads as well.
     */
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        synchronized (YouniDbHelper.class) {
            return super.getReadableDatabase();
        }
    }

    /**
     * Called only when the file has no stored version. The superclass wraps it in a transaction
     * and stores version 40 afterwards, so onUpgrade is not called for this file until
     * DATABASE_VERSION is raised. Case 1 of onUpgrade also calls this method directly on a file
     * that already holds tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // preferences is keyed by name, so each setting has at most one row, and a plain second
        // insert with the same name fails on the primary key. value is TEXT, and onUpgrade passes
        // numbers and booleans in as their decimal or "true"/"false" strings to match.
        db.execSQL("CREATE TABLE IF NOT EXISTS preferences ("
                + "name TEXT PRIMARY KEY,"
                + "value TEXT,"
                + "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT "
    	        + ");");
        // This and the four CREATEs that follow have no IF NOT EXISTS, so calling onCreate on a
        // database that already has them throws.
        db.execSQL("CREATE TABLE contacts ("
                + "_id INTEGER PRIMARY KEY,"
                + "sid TEXT,"
                + "phone_number TEXT,"
                + "contact_id INTEGER,"
                + "contact_type INTEGER,"
                + "display_name TEXT,"
                + "pinyin_name TEXT,"
                + "search_name TEXT,"
                + "nick_name TEXT,"
                + "signature TEXT,"
                + "emails TEXT,"
                + "photo TEXT,"
                + "photo_timestamp TEXT,"
                + "friend_timestamp INTEGER,"
                + "last_contact_time INTEGER,"
                + "times_contacted INTEGER,"
                + "expand_data1 INTEGER,"
                + "expand_data2 INTEGER,"
                + "expand_data3 TEXT,"
                + "expand_data4 TEXT,"
                + "expand_data5 TEXT, "
                + "header_letter TEXT, sdid TEXT, rank INTEGER, expand_data6 INTEGER, expand_data7 INTEGER, expand_data8 TEXT"
                + " );");
        // secretary is created only here. Within onUpgrade the table is named only by the drop in
        // case 1, which then recreates it through this method.
        db.execSQL("CREATE TABLE secretary ("
                + "_id INTEGER PRIMARY KEY,"
                + "body TEXT,"
                + "status TEXT,"
                + "type TEXT,"
                + "read INTEGER,"
                + "date LONG,"
                + "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT "
                + ");");
        // attachment's column list here is repeated word for word in cases 2 and 3 of onUpgrade,
        // including resource_id, which the version-37 ALTER adds to older files. A column added
        // here has to be added to those two CREATEs as well, and given its own ALTER step.
        db.execSQL("Create TABLE attachment ("
                + "_id INTEGER PRIMARY KEY, "
                + "message_id LONG, "
                + "mine_type TEXT, "
                + "filename TEXT, local_path TEXT, "
                + "server_url TEXT, "
                + "thumbnail_local_path TEXT, "
                + "thumbnail_short_url TEXT, "
                + "thumbnail_server_url TEXT, "
                + "resource_id TEXT, "
                + "file_size INTEGER, "
                + "status INTEGER, "
                + "box_type INTEGER, "
                + "transfer_channel INTEGER, "
                + "image_width INTEGER, "
                + "image_height INTEGER, "
                + "play_time_duration INTEGER"
                + ");");
        // LONG is not one of SQLite's type names. Under its affinity rules, a declared type that
        // contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC affinity,
        // so message_date and the other LONG columns still store whole numbers as integers. Cases
        // 2 and 3 of onUpgrade create message with this same list.
        db.execSQL("Create TABLE message ("
                + "_id INTEGER PRIMARY KEY, "
                + "message_id LONG, "
                + "message_body TEXT, "
                + "message_subject TEXT, "
                + "message_box INTEGER, "
                + "message_type TEXT, "
                + "message_receiver TEXT, "
                + "contactid INTEGER, "
                + "message_date LONG, "
                + "message_status TEXT, "
                + "message_person_id TEXT, "
                + "message_thread_id LONG, "
                + "message_service_center TEXT, "
                + "message_black INTEGER, "
                + "expand_data1 LONG, "
                + "expand_data2 INTEGER, "
                + "expand_data3 INTEGER, "
                + "expand_data4 TEXT, "
                + "expand_data5 TEXT, "
                + "expand_data6 TEXT"
                + ");");
        // blacklist is the last of the plain CREATEs. Cases 2 and 3 of onUpgrade create it the
        // same way, again without IF NOT EXISTS.
        db.execSQL("Create TABLE blacklist ("
                + "_id INTEGER PRIMARY KEY, "
                + "blacker_rid TEXT, "
                + "blacker_name TEXT, "
                + "blacker_phone TEXT, "
                + "blacker_sid TEXT"
                + ");");
        // In a fresh file, rows that omit d_times, hot, new or recommend read 0, and rows that
        // omit view_position or is_Install_Visible read 1. In a file that got d_times through
        // max_y_v from the version-11 ALTERs, the existing rows read null for those six columns
        // instead, because those ALTERs give no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS a_p ("
                + "_id INTEGER PRIMARY KEY, "
                + "a_p_id INTEGER, "
                + "p_n TEXT, "
                + "v_c INTEGER, "
                + "i_u TEXT, "
                + "d_u TEXT, "
                + "s INTEGER, "
                + "order_num INTEGER, "
                + "d_s INTEGER, "
                + "i_d BLOB, "
                + "g_i_d BLOB, "
                + "s_i_u TEXT, "
                + "s_i_d BLOB, "
                + "e_d1 INTEGER, "
                + "e_d2 INTEGER, "
                + "e_d3 TEXT, "
                + "e_d4 TEXT, "
                + "e_d5 TEXT, "
                + "e_d6 TEXT, "
                + "e_d7 BLOB, "
                + "e_d8 INTEGER, "
                + "d_times INTEGER default 0, "
                + "hot INTEGER default 0, "
                + "new INTEGER default 0, "
                + "recommend INTEGER default 0, "
                + "min_y_v INTEGER, "
                + "max_y_v INTEGER, "
                + "category INTEGER default 0, "
                + "view_position INTEGER default 1, "
                + "is_Install_Visible INTEGER default 1 "
                + ");");
        // a_p_v gets no ALTER anywhere in onUpgrade. This column list and the identical one in the
        // version-6 step are therefore its only definitions.
        db.execSQL("CREATE TABLE IF NOT EXISTS a_p_v ("
                + "_id INTEGER PRIMARY KEY, "
                + "a_p_id INTEGER, "
                + "l TEXT, "
                + "n TEXT, "
                + "d TEXT, "
                + "u_d TEXT, "
                + "i_i_us TEXT, "
                + "t INTEGER, "
                + "e_d1 TEXT, "
                + "e_d2 TEXT, "
                + "e_d3 INTEGER"
                + ");");
        // m_s matches the version-7 step's CREATE. Every column other than _id is nullable with no
        // default, so an insert that names only some counters leaves the rest null, not 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS m_s ("
                + "_id INTEGER PRIMARY KEY, "
                + "y_m TEXT, "
                + "type INTEGER, "
                + "a_m_c INTEGER, "
                + "y_m_c INTEGER, "
                + "y_i_m_c INTEGER, "
                + "y_a_m_c INTEGER, "
                + "y_f_m_c INTEGER, "
                + "e_d1 INTEGER, "
                + "e_d2 INTEGER, "
                + "e_d3 INTEGER, "
                + "e_d4 TEXT, "
                + "e_d5 TEXT"
                + ");");
        // public_room and owner_check have no default here, so a fresh room row that omits them
        // reads null. Files that had room before version 38 get these two columns from ALTERs with
        // default 0, so their old rows read 0 instead.
        db.execSQL("CREATE TABLE IF NOT EXISTS room ("
                + "_id INTEGER PRIMARY KEY, "
                + "room_jid TEXT, "
                + "subject TEXT, "
                + "create_time INTEGER, "
                + "occupants TEXT, "
                + "owner TEXT, "
                + "max_users INTEGER, "
                + "photo TEXT, "
                + "photo_sign TEXT, "
                + "msg_remind INTEGER, "
                + "status INTEGER, "
                + "ui_update_time INTEGER, "
                + "public_room INTEGER, "
                + "owner_check INTEGER, "
                + "room_des TEXT, "
                + "e_d1 TEXT, "
                + "e_d2 TEXT, "
                + "e_d3 TEXT, "
                + "e_d4 INTEGER, "
                + "e_d5 INTEGER "
                + ");");
        // p_banner here already has content through image. Files at versions 11 to 13 receive
        // those nine columns from the version-14 ALTERs. Files below 11 get them from the
        // version-11 CREATE, which lists the same set.
        db.execSQL("CREATE TABLE IF NOT EXISTS p_banner ("
                + "_id INTEGER PRIMARY KEY, "
                + "bid INTEGER, "
                + "ad_url TEXT, "
                + "url_type INTEGER, "
                + "url TEXT, "
                + "start_date INTEGER, "
                + "valid_date INTEGER, "
                + "order_n INTEGER, "
                + "content TEXT, "
                + "position INTEGER, "
                + "display_mode TEXT, "
                + "show_counts INTEGER, "
                + "show_duration INTEGER, "
                + "action_params TEXT, "
                + "user_close INTEGER, "
                + "still_display INTEGER, "
                + "image TEXT, "
                + "ad_data BLOB, "
                + "e_d1 INTEGER, "
                + "e_d2 TEXT, "
                + "e_d3 TEXT "
                + ");");
        // bg_usage is defined identically by the version-12 step. None of its columns has a
        // default, and there is no constraint beyond the integer _id key.
        db.execSQL("CREATE TABLE IF NOT EXISTS bg_usage ("
                + "_id INTEGER PRIMARY KEY, "
                + "user TEXT, "
                + "bg_img_url TEXT, "
                + "bg_local_path TEXT, "
                + "type INTEGER, "
                + "remind INTEGER, "
                + "e_d1 TEXT, "
                + "e_d2 TEXT "
                + ");");
        // order_num has no default. SQLite orders NULL before any value in an ascending sort, so
        // avatar rows inserted without order_num come first when sorted by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS avatar ("
                + "_id INTEGER PRIMARY KEY, "
                + "aid INTEGER, "
                + "type INTEGER, "
                + "b_img_url TEXT, "
                + "s_img_url TEXT, "
                + "order_num INTEGER "
                + ");");
        // Under SQLite's rules, scontact_extra1 and scontact_extra2 are declared LONG and so get
        // NUMERIC affinity. extra3 to extra5 get INTEGER affinity and extra6 to extra10 get TEXT.
        db.execSQL("Create TABLE IF NOT EXISTS specialcontacts ("
                + "_id INTEGER PRIMARY KEY, "
                + "scontact_name TEXT, "
                + "scontact_phone TEXT, "
                + "scontact_type INTEGER,"
                + "scontact_extra1 LONG,"
                + "scontact_extra2 LONG,"
                + "scontact_extra3 INTEGER,"
                + "scontact_extra4 INTEGER,"
                + "scontact_extra5 INTEGER,"
                + "scontact_extra6 TEXT,"
                + "scontact_extra7 TEXT,"
                + "scontact_extra8 TEXT,"
                + "scontact_extra9 TEXT,"
                + "scontact_extra10 TEXT"
                +");");
        
        // data1 defaults to 0, while data2 to data8 default to null. The version-16 step creates
        // the same table for files below 16.
        db.execSQL("CREATE TABLE IF NOT EXISTS message_ex ("
                + "_id INTEGER PRIMARY KEY, "
                + "mid INTEGER, "
                + "thread_id INTEGER, "
                + "type INTEGER, "
                + "data1 INTEGER default 0, "
                + "data2 TEXT, "
                + "data3 TEXT, "
                + "data4 TEXT, "
                + "data5 TEXT, "
                + "data6 INTEGER, "
                + "data7 INTEGER, "
                + "data8 INTEGER "
                + ");");
        // UNIQUE(server_id) makes a second insert with the same server_id fail unless a conflict
        // clause is given. Rows with a null server_id are not constrained.
        db.execSQL("CREATE TABLE IF NOT EXISTS ziyanziyu ("
                + "_id INTEGER PRIMARY KEY,"
                + "server_id TEXT,"
                + "body TEXT,"
                + "phone_number TEXT,"
                + "reply_count INTEGER DEFAULT 0,"
                + "praise_count INTEGER DEFAULT 0,"
                + "unread_count INTEGER DEFAULT 0,"
                + "date INTEGER,"
                + "type INTEGER DEFAULT 0,"
                + "path TEXT,"
                + "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT,"
                + "expand_data4 TEXT,"
                + "expand_data5 TEXT, "
                + "UNIQUE(server_id) "
    	        + ");");
        // Like ziyanziyu, each server_id may appear at most once, with nulls not counted.
        db.execSQL("CREATE TABLE IF NOT EXISTS comments ("
                + "_id INTEGER PRIMARY KEY,"
                + "server_id TEXT,"
                + "ziyanziyu_server_id TEXT,"
                + "type INTEGER DEFAULT 0,"
                + "body TEXT,"
                + "phone_number TEXT,"
                + "reply_to TEXT,"
                + "date INTEGER,"
                + "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT,"
                + "expand_data4 TEXT,"
                + "expand_data5 TEXT, "
                + "UNIQUE(server_id) "
    	        + ");");
        // contactextra links to other data only through the contact_phone text. No foreign key or
        // unique constraint is declared, so several rows may share one phone and key.
        db.execSQL("Create TABLE IF NOT EXISTS contactextra ("
                + "_id INTEGER PRIMARY KEY, "
                + "contact_phone TEXT, "
                + "contact_extra_name TEXT, "
                + "contact_extra_data TEXT, "
                + "contact_extra_key TEXT, "
                + "contact_extra_status INTEGER"
                + ");");
        // contactgroup and contactrelationshipgroup are also created in the version-19 step.
        // Nothing in the schema ties relationship_group_key or relationship_group_name to a
        // contactgroup row, so any matching between them is left to the code that reads these
        // tables.
        db.execSQL("Create TABLE IF NOT EXISTS contactgroup ("
                + "_id INTEGER PRIMARY KEY, "
                + "group_name TEXT, "
                + "group_info TEXT, "
                + "group_key TEXT, "
                + "group_status INTEGER"
                + ");");
        db.execSQL("Create TABLE IF NOT EXISTS contactrelationshipgroup ("
                + "_id INTEGER PRIMARY KEY, "
                + "contact_phone TEXT, "
                + "relationship_group_name TEXT, "
                + "relationship_group_info TEXT, "
                + "relationship_group_key TEXT, "
                + "relationship_group_status INTEGER"
                + ");");
        // "_id INTEGER KEY" gives integer affinity but no uniqueness or rowid alias, unlike the
        // INTEGER PRIMARY KEY used in the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS yms ( " +
        		"_id INTEGER KEY, " +
        		"address TEXT, " +
        		"sid TEXT, " +
        		"thread_id INTEGER, " +
        		"sms_id INTEGER, "+
        		"subject TEXT, " +
        		"body TEXT, " +
                "date INTEGER, " +
                "read INTEGER, " +
                "type INTEGER, " +
                "status INTEGER, " +
                "service_center TEXT, " +
                "protocol TEXT, " +
                "device_id INTEGER, " +
                "e_d1 TEXT, " +
                "e_d2 TEXT, " +
                "e_d3 TEXT, " +
                "e_d4 TEXT, " +
                "e_d5 TEXT" +
                " );");
        // The column order here matches both wineresourcenew CREATEs in onUpgrade, so a fresh
        // table and a rebuilt one share one layout. Under SQLite's rules the FLOAT columns get
        // REAL affinity, and the LONG time columns get NUMERIC.
        db.execSQL("Create TABLE IF NOT EXISTS wineresource (" +
                "_id INTEGER PRIMARY KEY, " +
                "key TEXT, " +
                "resource_id TEXT, " +
                "title TEXT, " +
                "type INTEGER, " +
                "resource_sdid TEXT, " +
                "content_text TEXT, " +
                "content_resource_url TEXT, " +
                "content_thumbnail_url TEXT, " +
                "resource_tags TEXT, " +
                "resource_post_time LONG, " +
                
                "resource_update_time LONG, "+
                "recent_comment_time LONG, " +
                "like_count INTEGER, " +
                "comment_count INTEGER, " +
                "forward_count INTEGER, " +
                "resource_user_name TEXT, " +
                "resource_user_photo_url TEXT, " +
                "parameter TEXT, " +
                "position TEXT, " +
                "post_sdid TEXT, " +
                "post_user_name TEXT, " +
                "post_user_photo_url TEXT, " +
                "liked INTEGER, " +
                "liker_data_string TEXT, " +
                "forwarded INTEGER, " +
                "price FLOAT, " +
                "store_count INTEGER, " +
                "pay_time LONG, " +
                "rewards_total FLOAT, " +             
                "forward_reward_total FLOAT, " + 
                
                "forward_reward_rest FLOAT, " +
                "forward_reward_per FLOAT, " +
                "forward_reward_paied FLOAT, " +
                "comment1_id TEXT, "+
                "comment1_sdid TEXT, "+
                "comment1_content TEXT, " +
                "comment1_date LONG, " +
                "comment1_user_name TEXT, " +
                "comment1_user_photo_url TEXT, " +
                "comment1_to_sdid TEXT, " +
                
                "comment1_to_user_name TEXT, "+
                "comment2_id TEXT, "+
                "comment2_sdid TEXT, "+
                "comment2_content TEXT, " +
                "comment2_date LONG, " +
                "comment2_user_name TEXT, " +
                "comment2_user_photo_url TEXT, " +
                "comment2_to_sdid TEXT, " +
                "comment2_to_user_name TEXT, " +
                "comment3_id TEXT, "+
                
                "comment3_sdid TEXT, "+
                "comment3_content TEXT, " +
                "comment3_date LONG, " +
                "comment3_user_name TEXT, " +
                "comment3_user_photo_url TEXT, " +
                "comment3_to_sdid TEXT, " +
                "comment3_to_user_name TEXT, " +
                "comment1_type INTEGER, " +
                "comment2_type INTEGER, "+
                
                "comment3_type INTEGER, "+
                "rewards_count INTEGER, "+
                "expand_data1 TEXT, "+
                "expand_data2 TEXT, "+
                "expand_data3 TEXT, "+
                "expand_data4 TEXT, "+
                "expand_data5 TEXT);");
        
        // winetag is the same here and in the version-21 step. timestamp is LONG, which gives it
        // NUMERIC affinity, while type is TEXT.
        db.execSQL("Create TABLE IF NOT EXISTS winetag ("
                + "_id INTEGER PRIMARY KEY, "
                + "tag TEXT, "
                + "type TEXT, "
                + "timestamp LONG, "
                + "expand_data1 TEXT, "
                + "expand_data2 TEXT, "
                + "expand_data3 TEXT, "
                + "expand_data4 TEXT, "
                + "expand_data5 TEXT"
                + ");");
        // read, event_text, event_text_en and server_noti_ids are all in this CREATE. Files whose
        // winenotification predates them get them from the caught ALTERs in the version 26, 31 and
        // 36 steps.
        db.execSQL("Create TABLE IF NOT EXISTS winenotification ("
                + "_id INTEGER PRIMARY KEY, "
                + "send_time LONG, "
                + "event_target TEXT, "
                + "event_action TEXT, "
                + "event_resource_type TEXT, "
                + "event_resource_id TEXT, "
                + "event_source_id TEXT, "
                + "event_source_name TEXT, "
                + "event_source_pic TEXT, "
                + "read INTEGER default 0,"
                + "event_text TEXT, "
                + "event_text_en TEXT,"  //需要在数据库更新中加入
                + "server_noti_ids TEXT" //需要在数据库更新中加入
                + ");");
        // amount is TEXT, so sorting or comparing amounts as stored uses string order unless the
        // reader casts them. For example, "10.00" sorts before "9.50". cash_type defaults to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS money_msg_record ("
                + "_id INTEGER PRIMARY KEY, "
                + "sender TEXT, "
                + "receiver TEXT, "
                + "amount TEXT, "
                + "trade_serial TEXT, "
                + "cash_id INTEGER, "
                + "code TEXT, "
                + "cash_type INTEGER DEFAULT 0, "
                + "words TEXT, "
                + "status INTEGER, "
                + "expand_data1 TEXT, "
                + "expand_data2 INTEGER, "
                + "expand_data3 INTEGER, "
                + "expand_data4 TEXT "
                + ");");
        // No column besides _id has a default, so an insert that leaves one out stores null. The
        // version-21 step creates the same table.
        db.execSQL("CREATE TABLE IF NOT EXISTS money_cash ("
                + "_id INTEGER PRIMARY KEY, "
                + "cash_id INTEGER, "
                + "status INTEGER, "
                + "image_url TEXT, "
                + "money_x INTEGER, "
                + "money_y INTEGER, "
                + "money_gravity INTEGER, "
                + "money_textsize INTEGER, "
                + "money_textcolor INTEGER, "
                + "avatar_x INTEGER, "
                + "avatar_y INTEGER, "
                + "avatar_width INTEGER, "
                + "avatar_height INTEGER, "
                + "expand_data1 INTEGER, "
                + "expand_data2 INTEGER, "
                + "expand_data3 INTEGER, "
                + "expand_data4 TEXT "
                + ");");
        // pay_time, create_time and update_time are TEXT here, unlike the LONG times in
        // wineresource, so ordering by them compares strings.
        db.execSQL("Create TABLE IF NOT EXISTS mypurchase ("
                + "_id INTEGER PRIMARY KEY, "
                + "id TEXT, "
                + "resid TEXT, "
                + "name TEXT, "
                + "phone TEXT, "
                + "content TEXT, "
                + "url TEXT, "
                + "res_url TEXT, "
                + "thumb_rul TEXT, "
                + "value TEXT, "
                + "state TEXT, "
                + "pay_time TEXT, "
                + "tag TEXT, "
                + "create_time TEXT, "
                + "update_time TEXT"
                + ");");
        
        // Up to five purchasers are kept on the same row as numbered name, phone and pay_time
        // column triples, not as child rows. need_show_more is the last column, after the
        // expand_data group.
        db.execSQL("Create TABLE IF NOT EXISTS transmysales (" +
                "_id INTEGER PRIMARY KEY, " +
                "key TEXT, " +
                "resource_id TEXT, " +
                "title TEXT, " +
                "type INTEGER, " +
                "content_text TEXT, " +
                "content_resource_url TEXT, " +
                "content_thumbnail_url TEXT, " +
                "resource_post_time LONG, " +        
                "resource_update_time LONG, "+
                "parameter TEXT, " +             
                "price FLOAT, " +
                "store_count INTEGER, " +
                "sale_state INTEGER, " +
                
                "purchase_name1 TEXT, "+
                "purchase_phone1 TEXT, "+
                "pay_time1 LONG, " +               
                "purchase_name2 TEXT, " +
                "purchase_phone2 TEXT, "+
                "pay_time2 LONG, "+
                "purchase_name3 TEXT, "+
                
                "purchase_phone3 TEXT, "+
                "pay_time3 LONG, " +               
                "purchase_name4 TEXT, " +
                "purchase_phone4 TEXT, "+
                "pay_time4 LONG, "+
                "purchase_name5 TEXT, "+
                
                "purchase_phone5 TEXT, "+
                "pay_time5 LONG, " +
                
                "expand_data1 TEXT, "+
                "expand_data2 TEXT, "+
                "expand_data3 TEXT, "+
                "expand_data4 TEXT, "+
                "expand_data5 TEXT, "+
                "need_show_more INTEGER"+
                ");");
        
        // publish_times starts at 0 for each new row. The version-29 step drops the older
        // wine_publish_pending table without copying its rows, then creates this one.
        db.execSQL("CREATE TABLE IF NOT EXISTS wine_publish_pending2 ("
                + "_id INTEGER PRIMARY KEY, "
                + "type INTEGER, "
                + "media_content TEXT,"
                + "content TEXT,"
                + "price TEXT,"
                + "store_count INTEGER,"
                + "forward_reward TEXT,"
                + "forward_limited INTEGER,"
                + "publish_timestamp INTEGER,"
                + "publish_times INTEGER DEFAULT 0,"
                + "z_file_md5 TEXT,"
                + "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT,"
                + "expand_data4 TEXT,"
                + "expand_data5 TEXT"
                + ");");
        // Created identically by the version-24 step. No column is unique, so more than one row
        // may name the same file_path or md5.
        db.execSQL("Create TABLE IF NOT EXISTS wine_upload_from_break (" +
        		"_id INTEGER PRIMARY KEY, " +
        		"file_path TEXT, " +
        		"wine_resource_normal_id INTEGER," +
        		"wine_resource_trade_id INTEGER," +
        		"wine_pending_id INTEGER," +
        		"uploaded_PKG_COUNT INTEGER," +
        		"md5 TEXT," +
                "expand_data1 TEXT,"
                + "expand_data2 TEXT,"
                + "expand_data3 TEXT"
                + ");");
        // gift_enabled defaults to 1 and send_times to 0. gift_thumb_file is already here and in
        // the version-30 CREATE, so the version-32 ALTER succeeds only on money_gift tables that
        // lack it.
        db.execSQL("CREATE TABLE IF NOT EXISTS money_gift ("
                + "_id INTEGER PRIMARY KEY, "
                + "gift_id INTEGER, "
                + "gift_price TEXT, "
                + "gift_icon_file TEXT, "
                + "gift_name TEXT, "
                + "send_times INTEGER default 0, "
                + "last_send_time INTEGER, "
                + "update_time INTEGER, "
                + "gift_ordering INTEGER, "
                + "gift_enabled INTEGER default 1,"
                + "gift_prefix TEXT,"
                + "gift_suffix TEXT,"
                + "expand_data1 INTEGER, "
                + "gift_thumb_file TEXT"
                + ");");
        // Every wineusers column apart from _id is TEXT, the counts included, so a numeric
        // ordering on fans_count or like_count compares strings. For example, "10" sorts before
        // "9". The version-36 step creates the same table.
        db.execSQL("Create TABLE IF NOT EXISTS wineusers (" +
                "_id INTEGER PRIMARY KEY, " +
                "sdid TEXT, " +
                "photeurl TEXT, " +
                "is_contact TEXT, " +
                "postnumber TEXT, " +
                "nick TEXT, " +
                "fans_count TEXT, " +
                "like_count TEXT, " +
                "follow_count TEXT, " +
                "flags TEXT, " +
                "speaker_count TEXT, " +
                "rank TEXT, " +
                "phone TEXT, " +
                "recommend_name TEXT, " +
                "recommend_sdid TEXT, " +
                "rewards_price TEXT, " +
                "is_black TEXT, "+
                "pinyin TEXT,"+
                "contact_id TEXT"+
                ");");
        // The version-38 step creates ymsid with the same definition and inserts the same pair of
        // rows. Case 1 of onUpgrade drops ymsid before calling this method, so a version-1 file
        // ends up with exactly these two rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS ymsid ( " +
                "_id INTEGER KEY, " +
                "idtype INTEGER" +
                ");");
        // One row per idtype, 0 and 1, both starting at _id 200. _id is not a primary key, so the
        // duplicate value is allowed.
        db.execSQL("INSERT INTO ymsid values (200,0)");
        // Both seed inserts run inside the transaction that the superclass opens for onCreate. If
        // any statement in this method throws, none of the schema or seed rows is kept.
        db.execSQL("INSERT INTO ymsid values (200,1)");
        // Unlike yms and ymsid, yms_thread has a real INTEGER PRIMARY KEY, so its _id aliases the
        // rowid, and SQLite assigns one when an insert omits it.
        db.execSQL("CREATE TABLE IF NOT EXISTS yms_thread (" +
                "_id INTEGER PRIMARY KEY, " +
                "recipient_ids TEXT, " +
                "snippet TEXT, " +
                "snippet_cs INTEGER, " +
                "read INTEGER, "+
                "type INTEGER, "+
                "date INTEGER, "+
                "error INTEGER, "+
                "message_count INTEGER, "+
                "has_attachment INTEGER, "+
                "e_d1 TEXT, "+
                "e_d2 TEXT, "+
                "e_d3 TEXT, "+
                "e_d4 TEXT, "+
                "e_d5 TEXT"+
                " );");
        
        // pay_time and read default to 0. host_phone is already in this CREATE and in the
        // version-39 one, and the version-40 ALTER is what adds it to an older pay_r.
        db.execSQL("CREATE TABLE IF NOT EXISTS pay_r (" +
                "_id INTEGER PRIMARY KEY, " +
                "phone TEXT, " +
                "host_phone TEXT, " +
                "money TEXT, " +
                "pay_time INTEGER default 0, " +
                "nick TEXT, " +
                "head_url TEXT, "+
                "read INTEGER default 0, "+
                "expand_data1 TEXT, "+
                "expand_data2 INTEGER, "+
                "expand_data3 INTEGER "+
                ");");;
    }
    /**
     * The superclass calls this inside one transaction with newVersion always 40, and it stores 40
     * only if this method returns without throwing. An exception that escapes rolls back every
     * step. For example, oldVersion 36 runs only the attachment ALTER, the yms rebuild, the three
     * room ALTERs, the pay_r CREATE, the caught pay_r ALTER and the switch's default branch.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The blocks are cumulative. A database at version N runs every block whose condition
        // holds for N, in file order, so later blocks may depend on tables created by earlier
        // ones.
        if (oldVersion <= 5) {
            // set a fixed pinyin name on the contact with contact_id -1
            ContentValues contentValues = new ContentValues();
            // Only rows with contact_id -1 are touched. If there are none, the update changes
            // nothing.
            contentValues.put("pinyin_name", "krobot_001");
            // The where clause is a literal string, so no selection arguments are passed. The
            // returned row count is ignored, and case 2 later works on the same contact_id -1
            // rows.
            db.update("contacts", contentValues, "contact_id=-1", null);
            
            // migrate old preferences data
            db.execSQL("CREATE TABLE IF NOT EXISTS preferences ("
                    + "name TEXT PRIMARY KEY,"
                    + "value TEXT,"
                    + "expand_data1 TEXT,"
                    + "expand_data2 TEXT,"
                    + "expand_data3 TEXT "
        	        + ");");
            // Values are read from the default shared preferences and written into the preferences
            // table. The shared preference keys are not removed here.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
            // Receives both the open db and the default preferences, and what it copies is decided
            // inside AccountUtils. The per-key copies below run after it returns and write through
            // YouniContracts.PreferencesTable.setPreference.
            AccountUtils.migratePrefsToDb(db, preferences);
            // An absent or empty stored string is not copied.
            final String KEY_UNREAD_MESSAGES_INFO = "unread_messages_info";
            String value = preferences.getString(KEY_UNREAD_MESSAGES_INFO, "");
            if (!TextUtils.isEmpty(value)) {
            	YouniContracts.PreferencesTable.setPreference(db, KEY_UNREAD_MESSAGES_INFO, value);
            }
            
            
            final String KEY_CONTACTS_SYNCED = "contacts_synced";
            // The row is written as "true" only when the old flag was true. A false or missing
            // flag writes nothing.
            if (preferences.getBoolean(KEY_CONTACTS_SYNCED, false))
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_SYNCED, "true");
            
            final String KEY_FIRST_OPEN = "first_open";
            // First-open is always written, defaulting to true when the key is missing.
            YouniContracts.PreferencesTable.setPreference(db, KEY_FIRST_OPEN, String.valueOf(preferences.getBoolean(KEY_FIRST_OPEN, true)));
            
            final String KEY_SOUND_YOUNI_NAME = "sound_youni_name";
            // -1 is the "not set" marker. A stored value of -1 is treated as absent and not
            // migrated.
            int old_youni_sound = preferences.getInt(KEY_SOUND_YOUNI_NAME, -1);
            if (old_youni_sound != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_SOUND_YOUNI_NAME, String.valueOf(old_youni_sound));
            // Uses the same -1 absent marker, but the copied value does not last: the version-15
            // step sets auto_tosms_name to "2" for every file below 15. For example, a stored 1 is
            // written as "1" here and is then replaced by "2".
            final String KEY_AUTO_TOSMS_NAME = "auto_tosms_name";
            int old_sms_type = preferences.getInt(KEY_AUTO_TOSMS_NAME, -1);
            if (old_sms_type != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_AUTO_TOSMS_NAME, String.valueOf(old_sms_type));
            
            final String KEY_SOUND_TYPE_NAME = "sound_type_name";
            int old_sound_type = preferences.getInt(KEY_SOUND_TYPE_NAME, -1);
            if (old_sound_type != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_SOUND_TYPE_NAME, String.valueOf(old_sound_type));
            // Strings use null as the absent marker, so a stored empty string is still copied.
            // unread_messages_info above works differently and skips empty values.
            final String KEY_SOUND_URI_NAME = "sound_uri_name";
            String old_sound_uri = preferences.getString(KEY_SOUND_URI_NAME, null);
            if (old_sound_uri != null)
                YouniContracts.PreferencesTable.setPreference(db, KEY_SOUND_URI_NAME, old_sound_uri);
            final String KEY_YOUNI_SPECIAL_NUMBER = "youni_special_number";
            String old_special_number = preferences.getString(KEY_YOUNI_SPECIAL_NUMBER, null);
            if (old_special_number != null)
                YouniContracts.PreferencesTable.setPreference(db, KEY_YOUNI_SPECIAL_NUMBER, old_special_number);
            
            // getLong, like the other typed getters, throws ClassCastException when the key holds
            // a value of another type. Nothing in this block catches it, so such a value would end
            // onUpgrade and roll the upgrade back.
            final String KEY_SEND_STAT_LAST_ID = "send_stat_last_id";
            long old_send_stat_last_id = preferences.getLong(KEY_SEND_STAT_LAST_ID, -1);
            if (old_send_stat_last_id != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_SEND_STAT_LAST_ID, String.valueOf(old_send_stat_last_id));
            final String KEY_CONTACTS_AUTO_SYNC = "contacts_auto_sync";
            int old_contacts_auto_sync = preferences.getInt(KEY_CONTACTS_AUTO_SYNC, -1);
            if (old_contacts_auto_sync != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_AUTO_SYNC, String.valueOf(old_contacts_auto_sync));
            final String KEY_CONTACTS_AUTO_SYNC_NET_TYPE = "contacts_auto_sync_net_type";
            int old_contacts_auto_sync_net_type = preferences.getInt(KEY_CONTACTS_AUTO_SYNC_NET_TYPE, -1);
            if (old_contacts_auto_sync_net_type != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_AUTO_SYNC_NET_TYPE, String.valueOf(old_contacts_auto_sync_net_type));
            final String KEY_SM_STATE = "sm_state";
            int old_sm_state = preferences.getInt(KEY_SM_STATE, -1);
            if (old_sm_state != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_SM_STATE, String.valueOf(old_sm_state));
            
            final String KEY_CONTACTS_LAST_BACKUP_INFO_INITIALIZED = "contacts_last_backup_info_initialized";
            // These boolean flags are always written, using false when the key is missing.
            YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_LAST_BACKUP_INFO_INITIALIZED, String.valueOf(preferences.getBoolean(KEY_CONTACTS_LAST_BACKUP_INFO_INITIALIZED, false)));
            final String KEY_CONTACTS_NEED_PROMPT_RESTORE = "contacts_need_prompt_restore";
            YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_NEED_PROMPT_RESTORE, String.valueOf(preferences.getBoolean(KEY_CONTACTS_NEED_PROMPT_RESTORE, false)));
            final String KEY_CONTACTS_BACKUP_NUM = "contacts_backup_num";
            int old_contacts_backup_num = preferences.getInt(KEY_CONTACTS_BACKUP_NUM, -1);
            if (old_contacts_backup_num != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_BACKUP_NUM, String.valueOf(old_contacts_backup_num));
            final String KEY_CONTACTS_BACKUP_TIMESTAMP = "contacts_backup_timestamp";
            long old_contacts_backup_timestamp = preferences.getLong(KEY_CONTACTS_BACKUP_TIMESTAMP, -1);
            if (old_contacts_backup_timestamp != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_BACKUP_TIMESTAMP, String.valueOf(old_contacts_backup_timestamp));
            final String KEY_CONTACTS_NEED_AUTH = "contacts_need_auth";
            // The sentinel here is -1314, not -1, so a stored value of -1 for this key still gets
            // migrated.
            int old_contacts_need_auth = preferences.getInt(KEY_CONTACTS_NEED_AUTH, -1314);
            if (old_contacts_need_auth != -1314)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_NEED_AUTH, String.valueOf(old_contacts_need_auth));
            final String KEY_CONTACTS_RESTORE_TIMESTAMP = "contacts_restore_timestamp";
            long old_contacts_restore_timestamp = preferences.getLong(KEY_CONTACTS_RESTORE_TIMESTAMP, -1);
            if (old_contacts_restore_timestamp != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_RESTORE_TIMESTAMP, String.valueOf(old_contacts_restore_timestamp));
            final String KEY_CONTACTS_LAST_RESTORE_LOCAL_CONTACTS_MD5 = "contacts_last_restore_local_contacts_md5";
            String old_contacts_last_restore_local_contacts_md5 = preferences.getString(KEY_CONTACTS_LAST_RESTORE_LOCAL_CONTACTS_MD5, null);
            if (old_contacts_last_restore_local_contacts_md5 != null)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_LAST_RESTORE_LOCAL_CONTACTS_MD5, old_contacts_last_restore_local_contacts_md5);
            final String KEY_NEED_RENEW = "need_renew";
            // Always written, defaulting to true when missing.
            YouniContracts.PreferencesTable.setPreference(db, KEY_NEED_RENEW, String.valueOf(preferences.getBoolean(KEY_NEED_RENEW, true)));
            // The JSON is copied as an opaque string, and nothing here parses or checks it.
            final String KEY_CONTACTS_LAST_BACKUP_INFO_JSON = "contacts_last_backup_info_json";
            String old_contacts_last_backup_info_json = preferences.getString(KEY_CONTACTS_LAST_BACKUP_INFO_JSON, null);
            if (old_contacts_last_backup_info_json != null)
                YouniContracts.PreferencesTable.setPreference(db, KEY_CONTACTS_LAST_BACKUP_INFO_JSON, old_contacts_last_backup_info_json);
        }
        // Creates a_p and a_p_v with their full current columns. For example, oldVersion 3 gets
        // every a_p column here, and the three later a_p ALTER blocks are skipped because they
        // require oldVersion above 6.
        if (oldVersion <= 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS a_p ("
            		+ "_id INTEGER PRIMARY KEY, "
            		+ "a_p_id INTEGER, "
            		+ "p_n TEXT, "
            		+ "v_c INTEGER, "
            		+ "i_u TEXT, "
            		+ "d_u TEXT, "
            		+ "s INTEGER, "
            		+ "order_num INTEGER, "
            		+ "d_s INTEGER, "
            		+ "i_d BLOB, "
            		+ "g_i_d BLOB, "
            		+ "s_i_u TEXT, "
            		+ "s_i_d BLOB, "
            		+ "e_d1 INTEGER, "
            		+ "e_d2 INTEGER, "
            		+ "e_d3 TEXT, "
            		+ "e_d4 TEXT, "
            		+ "e_d5 TEXT, "
            		+ "e_d6 TEXT, "
            		+ "e_d7 BLOB, "
            		+ "e_d8 INTEGER, "
            		+ "d_times INTEGER default 0, "
            		+ "hot INTEGER default 0, "
            		+ "new INTEGER default 0, "
            		+ "recommend INTEGER default 0, "
            		+ "min_y_v INTEGER, "
            		+ "max_y_v INTEGER, "
            		+ "category INTEGER default 0, "
            		+ "view_position INTEGER default 1, "
            		+ "is_Install_Visible INTEGER default 1 "
            		+ ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS a_p_v ("
        			+ "_id INTEGER PRIMARY KEY, "
        			+ "a_p_id INTEGER, "
        			+ "l TEXT, "
        			+ "n TEXT, "
        			+ "d TEXT, "
        			+ "u_d TEXT, "
        			+ "i_i_us TEXT, "
        			+ "t INTEGER, "
        			+ "e_d1 TEXT, "
        			+ "e_d2 TEXT, "
        			+ "e_d3 INTEGER"
        			+ ");");
        }
        if (oldVersion <= 7) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS m_s ("
            		+ "_id INTEGER PRIMARY KEY, "
            		+ "y_m TEXT, "
            		+ "type INTEGER, "
            		+ "a_m_c INTEGER, "
            		+ "y_m_c INTEGER, "
            		+ "y_i_m_c INTEGER, "
            		+ "y_a_m_c INTEGER, "
            		+ "y_f_m_c INTEGER, "
            		+ "e_d1 INTEGER, "
            		+ "e_d2 INTEGER, "
            		+ "e_d3 INTEGER, "
            		+ "e_d4 TEXT, "
            		+ "e_d5 TEXT"
            		+ ");");
            
            // Each settings block fetches the default preferences again. The platform caches one
            // instance per preferences file, so every block reads the same in-memory values.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
            // Only a non-empty list version is copied. Version 21 later removes this same key from
            // the table again.
            String value = preferences.getString("friends_list_version", null);
        	if (!TextUtils.isEmpty(value)) {
            	YouniContracts.PreferencesTable.setPreference(db, "friends_list_version", value);
        	}
        }
        // Copies six int settings with the -1 absent rule, then rewrites the contact search
        // columns. The contacts pass runs for files at version 8 or below, before the version-15
        // step adds header_letter, so it never touches that column.
        if (oldVersion <= 8) {
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
            final String KEY_VIBRATE_NAME = "vibrate_name";
            int old_vibrate_name = preferences.getInt(KEY_VIBRATE_NAME, -1);
            if (old_vibrate_name != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_VIBRATE_NAME, String.valueOf(old_vibrate_name));
            final String KEY_VIBRATOR_NUM = "vibrator_num";
            int old_vibrator_num = preferences.getInt(KEY_VIBRATOR_NUM, -1);
            if (old_vibrator_num != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_VIBRATOR_NUM, String.valueOf(old_vibrator_num));
            
        	final String KEY_POPUP_NAME = "popup_name";
            int old_popup_name = preferences.getInt(KEY_POPUP_NAME, -1);
            if (old_popup_name != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_POPUP_NAME, String.valueOf(old_popup_name));
            final String KEY_NOTIFY_NAME = "notify_name";
            int old_notify_name = preferences.getInt(KEY_NOTIFY_NAME, -1);
            if (old_notify_name != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_NOTIFY_NAME, String.valueOf(old_notify_name));
            final String KEY_MUTABLE_NAME = "mutable_name";
            int old_mutable_name = preferences.getInt(KEY_MUTABLE_NAME, -1);
            if (old_mutable_name != -1)
                YouniContracts.PreferencesTable.setPreference(db, KEY_MUTABLE_NAME, String.valueOf(old_mutable_name));
            // All six copies follow one pattern: read with -1 as the default, and write the
            // decimal string only when the value is something else. For example, a stored 0
            // becomes "0", while a stored -1 writes nothing.
            final String KEY_NOTIFY_PREVIEW = "notify_preview";
            int old_notify_preview = preferences.getInt(KEY_NOTIFY_PREVIEW, -1);
            if (old_notify_preview != -1)
            	YouniContracts.PreferencesTable.setPreference(db, KEY_NOTIFY_PREVIEW, String.valueOf(old_notify_preview));
            
            // 重新保存联系人姓名与拼音
            updateContactPinyinNames(db);
        }
        // The ALTERs on a_p apply only when a_p already existed before this upgrade. For
        // oldVersion <= 6, the block at 760 has just created a_p with every column, and adding
        // those columns again would fail.
        if (oldVersion > 6) {
        	if (oldVersion < 9) {
	        	// In SQLite, ADD COLUMN throws if the column is already present. The catch keeps
	        	// the rest of the upgrade going. It also means the first failing statement skips
	        	// every ALTER after it in this block.
	        	try {
	                db.execSQL("alter table a_p add column s_i_u TEXT; ");
	                db.execSQL("alter table a_p add column s_i_d BLOB; ");
	                db.execSQL("alter table a_p add column e_d5 TEXT; ");
	                db.execSQL("alter table a_p add column e_d6 TEXT; ");
	                db.execSQL("alter table a_p add column e_d7 BLOB; ");
	                db.execSQL("alter table a_p add column e_d8 INTEGER; ");
	            } catch (Exception e) {
	            	// The exception is only printed. onUpgrade carries on, and a_p keeps whichever
	            	// of these columns were added before the failure.
	            	e.printStackTrace();
	            }
        	}
        }
        
        
        // Any file below 10 gets room here with all of its current columns. Files at 10 to 37
        // already had room, so they receive public_room, owner_check and room_des from the
        // uncaught ALTERs in the version-38 range instead.
        if (oldVersion < 10) {
            db.execSQL("CREATE TABLE IF NOT EXISTS room ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "room_jid TEXT, "
                    + "subject TEXT, "
                    + "create_time INTEGER, "
                    + "occupants TEXT, "
                    + "owner TEXT, "
                    + "max_users INTEGER, "
                    + "photo TEXT, "
                    + "photo_sign TEXT, "
                    + "msg_remind INTEGER, "
                    + "status INTEGER, "
                    + "ui_update_time INTEGER, "
                    + "public_room INTEGER, "
                    + "owner_check INTEGER, "
                    + "room_des TEXT, "
                    + "e_d1 TEXT, "
                    + "e_d2 TEXT, "
                    + "e_d3 TEXT, "
                    + "e_d4 INTEGER, "
                    + "e_d5 INTEGER "
                    + ");");
        }
        // Same rule as the earlier a_p block: only a pre-existing a_p table needs these columns.
        // These are added without the defaults that the CREATE statement gives them.
        if (oldVersion > 6) {
        	if (oldVersion < 11) {
	        	try {
	                db.execSQL("alter table a_p add column d_times INTEGER; ");
	                db.execSQL("alter table a_p add column hot INTEGER; ");
	                db.execSQL("alter table a_p add column new INTEGER; ");
	                db.execSQL("alter table a_p add column recommend INTEGER; ");
	                db.execSQL("alter table a_p add column min_y_v INTEGER; ");
	                db.execSQL("alter table a_p add column max_y_v INTEGER; ");
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
        	}
        }
        
        // Any file below 11 gets p_banner here with the full column set. The version-14 ALTERs
        // then skip these files, because they require oldVersion above 10.
        if (oldVersion < 11) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS p_banner ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "bid INTEGER, "
                    + "ad_url TEXT, "
                    + "url_type INTEGER, "
                    + "url TEXT, "
                    + "start_date INTEGER, "
                    + "valid_date INTEGER, "
                    + "order_n INTEGER, "
                    + "content TEXT, "
                    + "position INTEGER, "
                    + "display_mode TEXT, "
                    + "show_counts INTEGER, "
                    + "show_duration INTEGER, "
                    + "action_params TEXT, "
                    + "user_close INTEGER, "
                    + "still_display INTEGER, "
                    + "image TEXT, "
                    + "ad_data BLOB, "
                    + "e_d1 INTEGER, "
                    + "e_d2 TEXT, "
                    + "e_d3 TEXT "
                    + ");");
        }
        
        // bg_usage is created for files below 12 with the same columns as onCreate, and it gets no
        // later ALTER.
        if (oldVersion < 12) {
            db.execSQL("CREATE TABLE IF NOT EXISTS bg_usage ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user TEXT, "
                    + "bg_img_url TEXT, "
                    + "bg_local_path TEXT, "
                    + "type INTEGER, "
                    + "remind INTEGER, "
                    + "e_d1 TEXT, "
                    + "e_d2 TEXT "
                    + ");");
        }
        
        // Runs only when coming from below version 13. By then the room table exists, because the
        // version-10 block runs before this one.
        if (oldVersion < 13) {
        	// Passes the helper's stored context together with the db that is still mid-upgrade.
        	// What it reads or writes is decided inside RoomProvider. An exception thrown from it
        	// is not caught here, so it rolls back the whole upgrade.
        	RoomProvider.RoomTable.refreshRoomContacts(context, db);
        }
        
        // For example, oldVersion 12 creates avatar, adds the nine p_banner columns and clears
        // every contact photo. oldVersion 9 does the same except the ALTERs, because its p_banner
        // was created whole by the version-11 step.
        if (oldVersion < 14) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS avatar ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "aid INTEGER, "
                    + "type INTEGER, "
                    + "b_img_url TEXT, "
                    + "s_img_url TEXT, "
                    + "order_num INTEGER "
                    + ");");
        	// p_banner already existed only if the database was at version 11 or later. Below
        	// that, the block at 916 created it with all these columns.
        	if (oldVersion > 10) {
	        	// For a file at 12, the first ALTER adds content and the rest follow in order. If
	        	// content were already present, position through image would not be attempted.
	        	try {
	                db.execSQL("alter table p_banner add column content TEXT; ");
	                db.execSQL("alter table p_banner add column position INTEGER; ");
	                db.execSQL("alter table p_banner add column display_mode TEXT; ");
	                db.execSQL("alter table p_banner add column show_counts INTEGER; ");
	                db.execSQL("alter table p_banner add column show_duration INTEGER; ");
	                db.execSQL("alter table p_banner add column action_params TEXT; ");
	                db.execSQL("alter table p_banner add column user_close INTEGER; ");
	                db.execSQL("alter table p_banner add column still_display INTEGER; ");
	                db.execSQL("alter table p_banner add column image TEXT; ");
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
        	}
        	// Clears photo on every contacts row, with no WHERE clause.
        	ContentValues contentValues = new ContentValues();
            // putNull records an explicit SQL NULL, so the update sets photo to NULL rather than
            // leaving the column out of the SET list.
            contentValues.putNull("photo");
            // The returned row count is ignored. On an empty contacts table the update changes
            // nothing.
            db.update("contacts", contentValues, null, null);
        }
        
        // The version-15 step has three parts, in this order. It adds and fills header_letter,
        // moves six int settings and two other keys to the ui preferences file, and then forces
        // auto_tosms_name to "2".
        if (oldVersion < 15) {
        	// add the header_letter column and fill it in on a background thread
        	try {
        		// If header_letter already exists, the ALTER throws, the catch skips the thread,
        		// and no backfill runs.
        		db.execSQL("ALTER TABLE contacts ADD COLUMN header_letter TEXT; ");
        		// The fill runs on a separate thread after the column is added, so onUpgrade can
        		// return before header_letter is populated.
        		new Thread() {

        			@Override
        			public final void run() {
        				String[] columns = new String[] { "_id", 
        						"display_name", 
        						"pinyin_name" };
        				// db is the onUpgrade parameter, captured by the anonymous thread. The
        				// query reads all contacts rows with no selection and no ordering.
        				Cursor c = db.query("contacts", columns, null, null, null, null, null);
        				// A null cursor skips the fill without opening a transaction, and
        				// header_letter stays null on every row.
        				if (c != null) {
        					db.beginTransaction();
        					// One ContentValues is reused and cleared for each row, so every
        					// update sets only header_letter.
        					ContentValues cv = new ContentValues();
        					while (c.moveToNext()) {
        						cv.clear();
        						long id = c.getLong(0);
        						// header_letter is computed from display_name (column 1).
        						// pinyin_name is fetched but not read.
        						cv.put("header_letter", PinyinConverter.convertToPinyin(c.getString(1)));
        						// The id is bound as text. Because _id has INTEGER affinity,
        						// SQLite converts a bound "42" to 42 before comparing, so row 42
        						// is matched.
        						String where = BaseColumns._ID + "=?";
        						String[] selectionArgs = new String[] { Long.toString(id) };
        						db.update("contacts", cv, where, selectionArgs);
        					}
        					// The transaction is committed once after all rows, so each per-row
        					// update is not committed separately.
        					db.setTransactionSuccessful();
        					c.close();
        					// endTransaction commits here because setTransactionSuccessful ran
        					// just before it, and the cursor has already been closed.
        					db.endTransaction();
        				}
        			}}.start();
        	} catch (Exception e) {
        		// Reached only if the ALTER, or starting the thread, throws. Errors raised inside
        		// run happen on the other thread and never reach this catch.
        		e.printStackTrace();
        	}
        	
        	// move ui relative settings from shared preferences to ui specific file
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
        	// One editor on the default file collects the removals, and one on the ui file
        	// collects the copies. Nothing reaches disk until the two commits below.
        	SharedPreferences.Editor editor = sp.edit();
        	SharedPreferences uiShared = PreferencesHelper.getUiPreferences(AppContext.getInstance());
        	SharedPreferences.Editor uiEditor =uiShared.edit();
        	// Each call moves one int key, and only when that key is present. For example, a
        	// stored color_name of 3 becomes color_name 3 in the ui file and is removed from the
        	// default file. An absent key leaves both files as they were.
        	migratePreferenceInt(sp, editor, uiEditor, "color_name");
        	migratePreferenceInt(sp, editor, uiEditor, "shape_name");
        	migratePreferenceInt(sp, editor, uiEditor, "image_size_name");
        	migratePreferenceInt(sp, editor, uiEditor, "chat_size_name");
        	migratePreferenceInt(sp, editor, uiEditor, "popup_preview");
        	migratePreferenceInt(sp, editor, uiEditor, "short_link");
        	// choose_short_url holds a boolean, so it cannot go through migratePreferenceInt,
        	// whose getInt would throw ClassCastException on it. It is copied and removed by hand
        	// instead.
        	if (sp.contains("choose_short_url")) {
        		uiEditor.putBoolean("choose_short_url", sp.getBoolean("choose_short_url", false));
        		editor.remove("choose_short_url");
        	}
        	// sound_title_name is a string and is moved the same way: copied into uiEditor, then
        	// removed through editor.
        	if (sp.contains("sound_title_name")) {
        		uiEditor.putString("sound_title_name", sp.getString("sound_title_name", null));
        		editor.remove("sound_title_name");
        	}
        	// The removals are committed before the ui copies. If the process dies between the two
        	// commits, the moved values are lost from both files.
        	editor.commit();
        	// commit writes synchronously and returns whether it succeeded. Both results are
        	// ignored here.
        	uiEditor.commit();
        	// set auto_tosms_name to 2, inserting the row if it is missing
        	ContentValues cv = new ContentValues();
        	// The number is stored as the string "2", which matches the TEXT value column and the
        	// way the other settings are saved.
        	cv.put("value", String.valueOf(2));
        	// The update runs first, so an existing row, such as one the version-5 step copied,
        	// keeps its name and only gets the value "2". The returned count tells whether any row
        	// matched the bound name.
        	int updated = db.update("preferences", cv, "name" + "=?", new String[] { "auto_tosms_name" });
        	// A count of 0 means no auto_tosms_name row exists. The same ContentValues, which now
        	// also holds name, is then inserted.
        	if (updated <= 0) {
        		cv.put("name", "auto_tosms_name");
        		// "name" is passed as the null-column hack. cv already holds name and value at
        		// this point, so the hack is not needed for this insert.
        		db.insert("preferences", "name", cv);
        	}
        }
        
        // message_ex is created for files below 16. Its definition matches onCreate, and it gets
        // no later ALTER.
        if (oldVersion < 16) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS message_ex ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "mid INTEGER, "
                    + "thread_id INTEGER, "
                    + "type INTEGER, "
                    + "data1 INTEGER default 0, "
                    + "data2 TEXT, "
                    + "data3 TEXT, "
                    + "data4 TEXT, "
                    + "data5 TEXT, "
                    + "data6 INTEGER, "
                    + "data7 INTEGER, "
                    + "data8 INTEGER "
                    + ");");
        }
        
        // specialcontacts is created for files below 17 with the same columns as onCreate.
        if (oldVersion < 17) {
        	db.execSQL("Create TABLE IF NOT EXISTS specialcontacts ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "scontact_name TEXT, "
                    + "scontact_phone TEXT, "
                    + "scontact_type INTEGER,"
                    + "scontact_extra1 LONG,"
                    + "scontact_extra2 LONG,"
                    + "scontact_extra3 INTEGER,"
                    + "scontact_extra4 INTEGER,"
                    + "scontact_extra5 INTEGER,"
                    + "scontact_extra6 TEXT,"
                    + "scontact_extra7 TEXT,"
                    + "scontact_extra8 TEXT,"
                    + "scontact_extra9 TEXT,"
                    + "scontact_extra10 TEXT"
                    + ");");
        }
        
        // Guarded for the same reason as the other a_p ALTER blocks. Rows added before this step
        // get the column defaults 0, 1 and 1.
        if (oldVersion > 6) {
        	if (oldVersion < 18) {
	        	try {
	                db.execSQL("alter table a_p add column category INTEGER default 0; ");
	                db.execSQL("alter table a_p add column view_position INTEGER default 1; ");
	                db.execSQL("alter table a_p add column is_Install_Visible INTEGER default 1; ");
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
        	}
        }
        
        // All four CREATEs use IF NOT EXISTS, so a file that already has ziyanziyu or comments
        // keeps its existing definition, whether or not that definition carries the
        // UNIQUE(server_id) constraint.
        if (oldVersion < 19) {
        	db.execSQL("CREATE TABLE IF NOT EXISTS ziyanziyu ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "server_id TEXT,"
                    + "body TEXT,"
                    + "phone_number TEXT,"
                    + "reply_count INTEGER DEFAULT 0,"
                    + "praise_count INTEGER DEFAULT 0,"
                    + "unread_count INTEGER DEFAULT 0,"
                    + "date INTEGER,"
                    + "type INTEGER DEFAULT 0,"
                    + "path TEXT,"
                    + "expand_data1 TEXT,"
                    + "expand_data2 TEXT,"
                    + "expand_data3 TEXT,"
                    + "expand_data4 TEXT,"
                    + "expand_data5 TEXT, "
                    + "UNIQUE(server_id) "
        	        + ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS comments ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "server_id TEXT,"
                    + "ziyanziyu_server_id TEXT,"
                    + "type INTEGER DEFAULT 0,"
                    + "body TEXT,"
                    + "phone_number TEXT,"
                    + "reply_to TEXT,"
                    + "date INTEGER,"
                    + "expand_data1 TEXT,"
                    + "expand_data2 TEXT,"
                    + "expand_data3 TEXT,"
                    + "expand_data4 TEXT,"
                    + "expand_data5 TEXT, "
                    + "UNIQUE(server_id) "
        	        + ");");
            db.execSQL("Create TABLE IF NOT EXISTS contactgroup ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "group_name TEXT, "
                    + "group_info TEXT, "
                    + "group_key TEXT, "
                    + "group_status INTEGER"
                    + ");");
            db.execSQL("Create TABLE IF NOT EXISTS contactrelationshipgroup ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "contact_phone TEXT, "
                    + "relationship_group_name TEXT, "
                    + "relationship_group_info TEXT, "
                    + "relationship_group_key TEXT, "
                    + "relationship_group_status INTEGER"
                    + ");");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
            final String KEY_NICK_NAME = "nick_name";
            // nick_name and signature use null as the absent marker, so an empty stored string is
            // still copied as an empty value.
            String old_nick_name = preferences.getString(KEY_NICK_NAME, null);
            if (old_nick_name != null)
            	YouniContracts.PreferencesTable.setPreference(db, KEY_NICK_NAME, old_nick_name);
        	final String KEY_SIGNATURE = "signature";
            String old_signature = preferences.getString(KEY_SIGNATURE, null);
            if (old_signature != null)
            	YouniContracts.PreferencesTable.setPreference(db, KEY_SIGNATURE, old_signature);
        }
        
        // The version-21 step creates the wine, money, mypurchase and transmysales tables and adds
        // sdid and four more columns to contacts. It also removes the friends_list_version row
        // that the version-7 step may have written.
        if (oldVersion < 21) {
        	// This CREATE, the one in onCreate and the two wineresourcenew CREATEs list the same
        	// columns in the same order, so a table made here already has the layout that the
        	// rebuilds produce.
        	db.execSQL("Create TABLE IF NOT EXISTS wineresource (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "key TEXT, " +
                    "resource_id TEXT, " +
                    "title TEXT, " +
                    "type INTEGER, " +
                    "resource_sdid TEXT, " +
                    "content_text TEXT, " +
                    "content_resource_url TEXT, " +
                    "content_thumbnail_url TEXT, " +
                    "resource_tags TEXT, " +
                    "resource_post_time LONG, " +
                    
                    "resource_update_time LONG, "+
                    "recent_comment_time LONG, " +
                    
                    "like_count INTEGER, " +
                    "comment_count INTEGER, " +
                    "forward_count INTEGER, " +
                    "resource_user_name TEXT, " +
                    "resource_user_photo_url TEXT, " +
                    "parameter TEXT, " +
                    "position TEXT, " +
                    "post_sdid TEXT, " +
                    "post_user_name TEXT, " +
                    "post_user_photo_url TEXT, " +
                    "liked INTEGER, " +
                    "liker_data_string TEXT, " +
                    "forwarded INTEGER, " +
                    "price FLOAT, " +
                    "store_count INTEGER, " +
                    "pay_time LONG, " +
                    "rewards_total FLOAT, " +
                    
                    "forward_reward_total FLOAT, " + 
                    "forward_reward_rest FLOAT, " +
                    "forward_reward_per FLOAT, " +
                    "forward_reward_paied FLOAT, " +
                    "comment1_id TEXT, "+
                    "comment1_sdid TEXT, "+
                    "comment1_content TEXT, " +
                    "comment1_date LONG, " +
                    "comment1_user_name TEXT, " +
                    "comment1_user_photo_url TEXT, " +
                    "comment1_to_sdid TEXT, " +
                    
                    "comment1_to_user_name TEXT, "+
                    "comment2_id TEXT, "+
                    "comment2_sdid TEXT, "+
                    "comment2_content TEXT, " +
                    "comment2_date LONG, " +
                    "comment2_user_name TEXT, " +
                    "comment2_user_photo_url TEXT, " +
                    "comment2_to_sdid TEXT, " +
                    "comment2_to_user_name TEXT, " +
                    "comment3_id TEXT, "+
                    
                    "comment3_sdid TEXT, "+
                    "comment3_content TEXT, " +
                    "comment3_date LONG, " +
                    "comment3_user_name TEXT, " +
                    "comment3_user_photo_url TEXT, " +
                    "comment3_to_sdid TEXT, " +
                    "comment3_to_user_name TEXT, " +
                    "comment1_type INTEGER, " +
                    "comment2_type INTEGER, "+
                    
                    "comment3_type INTEGER, "+
                    "rewards_count INTEGER, "+
                    "expand_data1 TEXT, "+
                    "expand_data2 TEXT, "+
                    "expand_data3 TEXT, "+
                    "expand_data4 TEXT, "+
                    "expand_data5 TEXT);");
        	
        	 db.execSQL("Create TABLE IF NOT EXISTS winetag ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "tag TEXT, "
                     + "type TEXT, "
                     + "timestamp LONG, "
                     + "expand_data1 TEXT, "
                     + "expand_data2 TEXT, "
                     + "expand_data3 TEXT, "
                     + "expand_data4 TEXT, "
                     + "expand_data5 TEXT"
                     + ");");
        	 db.execSQL("Create TABLE IF NOT EXISTS winenotification ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "send_time LONG, "
                     + "event_target TEXT, "
                     + "event_action TEXT, "
                     + "event_resource_type TEXT, "
                     + "event_resource_id TEXT, "
                     + "event_source_id TEXT, "
                     + "event_source_name TEXT, "
                     + "event_source_pic TEXT, "
                     + "read INTEGER default 0,"
                     + "event_text TEXT, "
                     + "event_text_en TEXT,"
                     + "server_noti_ids TEXT" //需要在数据库更新中加入
                     + ");");
        	 // sdid is added and the stored friends_list_version is dropped in the same try. If
        	 // the ALTER throws because sdid exists, the preference is not removed.
        	 try {
                 // ADD COLUMN without a default leaves sdid null on every existing contacts row.
                 db.execSQL("ALTER TABLE contacts ADD COLUMN sdid TEXT; ");
                 YouniContracts.PreferencesTable.removePreference(db, "friends_list_version");
             } catch (Exception e) {
             	e.printStackTrace();
             }
        	
        	 // money_msg_record, money_cash, mypurchase and transmysales are created here for
        	 // files below 21. They have the same columns as in onCreate and get no later ALTER.
        	 db.execSQL("CREATE TABLE IF NOT EXISTS money_msg_record ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "sender TEXT, "
                     + "receiver TEXT, "
                     + "amount TEXT, "
                     + "trade_serial TEXT, "
                     + "cash_id INTEGER, "
                     + "code TEXT, "
                     + "cash_type INTEGER DEFAULT 0, "
                     + "words TEXT, "
                     + "status INTEGER, "
                     + "expand_data1 TEXT, "
                     + "expand_data2 INTEGER, "
                     + "expand_data3 INTEGER, "
                     + "expand_data4 TEXT "
                     + ");");
        	 db.execSQL("CREATE TABLE IF NOT EXISTS money_cash ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "cash_id INTEGER, "
                     + "status INTEGER, "
                     + "image_url TEXT, "
                     + "money_x INTEGER, "
                     + "money_y INTEGER, "
                     + "money_gravity INTEGER, "
                     + "money_textsize INTEGER, "
                     + "money_textcolor INTEGER, "
                     + "avatar_x INTEGER, "
                     + "avatar_y INTEGER, "
                     + "avatar_width INTEGER, "
                     + "avatar_height INTEGER, "
                     + "expand_data1 INTEGER, "
                     + "expand_data2 INTEGER, "
                     + "expand_data3 INTEGER, "
                     + "expand_data4 TEXT "
                     + ");");
        	 db.execSQL("Create TABLE IF NOT EXISTS mypurchase ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "id TEXT, "
                     + "resid TEXT, "
                     + "name TEXT, "
                     + "phone TEXT, "
                     + "content TEXT, "
                     + "url TEXT, "
                     + "res_url TEXT, "
                     + "thumb_rul TEXT, "
                     + "value TEXT, "
                     + "state TEXT, "
                     + "pay_time TEXT, "
                     + "tag TEXT, "
                     + "create_time TEXT, "
                     + "update_time TEXT"
                     + ");");
             
             db.execSQL("Create TABLE IF NOT EXISTS transmysales (" +
                     "_id INTEGER PRIMARY KEY, " +
                     "key TEXT, " +
                     "resource_id TEXT, " +
                     "title TEXT, " +
                     "type INTEGER, " +
                     "content_text TEXT, " +
                     "content_resource_url TEXT, " +
                     "content_thumbnail_url TEXT, " +
                     "resource_post_time LONG, " +        
                     "resource_update_time LONG, "+
                     "parameter TEXT, " +             
                     "price FLOAT, " +
                     "store_count INTEGER, " +
                     "sale_state INTEGER, " +
                     
                     "purchase_name1 TEXT, "+
                     "purchase_phone1 TEXT, "+
                     "pay_time1 LONG, " +               
                     "purchase_name2 TEXT, " +
                     "purchase_phone2 TEXT, "+
                     "pay_time2 LONG, "+
                     "purchase_name3 TEXT, "+
                     
                     "purchase_phone3 TEXT, "+
                     "pay_time3 LONG, " +               
                     "purchase_name4 TEXT, " +
                     "purchase_phone4 TEXT, "+
                     "pay_time4 LONG, "+
                     "purchase_name5 TEXT, "+
                     
                     "purchase_phone5 TEXT, "+
                     "pay_time5 LONG, " +
                     
                     "expand_data1 TEXT, "+
                     "expand_data2 TEXT, "+
                     "expand_data3 TEXT, "+
                     "expand_data4 TEXT, "+
                     "expand_data5 TEXT, "+
                     "need_show_more INTEGER"+
                     ");");
             // Existing contacts rows get rank, expand_data6 and expand_data7 set to 0.
             // expand_data8 is left null.
             try {
                 // These ALTERs sit in their own try, separate from the sdid one above, so a
                 // duplicate sdid does not stop rank and the expand columns from being added.
                 db.execSQL("alter table contacts add column rank INTEGER default 0; ");
                 db.execSQL("alter table contacts add column expand_data6 INTEGER default 0; ");
                 db.execSQL("alter table contacts add column expand_data7 INTEGER default 0; ");
                 db.execSQL("alter table contacts add column expand_data8 TEXT; ");
             } catch (Exception e) {
             	e.printStackTrace();
             }
        }
        
        // wineresource already has these columns if it was created by the version-21 block. The
        // catch absorbs the duplicate-column error.
        if (oldVersion < 23) {
        	try {
                db.execSQL("alter table wineresource add column rewards_count INTEGER default 0; ");
                db.execSQL("alter table wineresource add column comment1_type INTEGER default 0; ");
                db.execSQL("alter table wineresource add column comment2_type INTEGER default 0; ");
                db.execSQL("alter table wineresource add column comment3_type INTEGER default 0; ");
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        // wine_upload_from_break is created for files below 24 with the same columns as onCreate.
        if (oldVersion < 24) {
        	db.execSQL("Create TABLE IF NOT EXISTS wine_upload_from_break (" +
            		"_id INTEGER PRIMARY KEY, " +
            		"file_path TEXT, " +
            		"wine_resource_normal_id INTEGER," +
            		"wine_resource_trade_id INTEGER," +
            		"wine_pending_id INTEGER," +
            		"uploaded_PKG_COUNT INTEGER," +
            		"md5 TEXT," +
                    "expand_data1 TEXT,"
                    + "expand_data2 TEXT,"
                    + "expand_data3 TEXT"
                    + ");");
        }
        
        // Same as above. A table created at 21 already has these FLOAT columns, so the ALTER is
        // expected to fail there.
        if (oldVersion < 25) {
        	try {
        		db.execSQL("alter table wineresource add column rewards_total FLOAT default 0.0; ");
                db.execSQL("alter table wineresource add column forward_reward_total FLOAT default 0.0; ");
                db.execSQL("alter table wineresource add column forward_reward_rest FLOAT default 0.0; ");
                db.execSQL("alter table wineresource add column forward_reward_per FLOAT default 0.0; ");
                db.execSQL("alter table wineresource add column forward_reward_paied FLOAT default 0.0; ");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // read is part of the CREATE for winenotification at 21, so this only succeeds on tables
        // that lack it.
        if (oldVersion < 26) {
        	try {
            	 db.execSQL("alter table winenotification add column read INTEGER default 0; ");
            } catch (Exception e) {
            	e.printStackTrace();
            }
        	
        }
        if (oldVersion < 28) {
        	try {
            	// Create-copy-drop-rename happens inside one transaction. If any statement throws,
            	// setTransactionSuccessful is skipped and endTransaction rolls everything back,
            	// leaving the old wineresource table in place.
            	db.beginTransaction();
            	// ALTER TABLE appends each new column after the last existing one. A wineresource
            	// that gained rewards_count or the reward FLOATs that way therefore has them after
            	// expand_data5, and this rebuild puts them back into the declared order used by a
            	// fresh install.
            	db.execSQL(" CREATE TABLE IF NOT EXISTS wineresourcenew (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "key TEXT, " +
                        "resource_id TEXT, " +
                        "title TEXT, " +
                        "type INTEGER, " +
                        "resource_sdid TEXT, " +
                        "content_text TEXT, " +
                        "content_resource_url TEXT, " +
                        "content_thumbnail_url TEXT, " +
                        "resource_tags TEXT, " +
                        "resource_post_time LONG, " +
                        
                        "resource_update_time LONG, "+
                        "recent_comment_time LONG, " +
                        "like_count INTEGER, " +
                        "comment_count INTEGER, " +
                        "forward_count INTEGER, " +
                        "resource_user_name TEXT, " +
                        "resource_user_photo_url TEXT, " +
                        "parameter TEXT, " +
                        "position TEXT, " +
                        "post_sdid TEXT, " +
                        "post_user_name TEXT, " +
                        "post_user_photo_url TEXT, " +
                        "liked INTEGER, " +
                        "liker_data_string TEXT, " +
                        "forwarded INTEGER, " +
                        "price FLOAT, " +
                        "store_count INTEGER, " +
                        "pay_time LONG, " +
                        "rewards_total FLOAT, " +
                        
                        "forward_reward_total FLOAT, " + 
                        "forward_reward_rest FLOAT, " +
                        "forward_reward_per FLOAT, " +
                        "forward_reward_paied FLOAT, " +
                        "comment1_id TEXT, "+
                        "comment1_sdid TEXT, "+
                        "comment1_content TEXT, " +
                        "comment1_date LONG, " +
                        "comment1_user_name TEXT, " +
                        "comment1_user_photo_url TEXT, " +
                        "comment1_to_sdid TEXT, " +
                        
                        "comment1_to_user_name TEXT, "+
                        "comment2_id TEXT, "+
                        "comment2_sdid TEXT, "+
                        "comment2_content TEXT, " +
                        "comment2_date LONG, " +
                        "comment2_user_name TEXT, " +
                        "comment2_user_photo_url TEXT, " +
                        "comment2_to_sdid TEXT, " +
                        "comment2_to_user_name TEXT, " +
                        "comment3_id TEXT, "+
                        
                        "comment3_sdid TEXT, "+
                        "comment3_content TEXT, " +
                        "comment3_date LONG, " +
                        "comment3_user_name TEXT, " +
                        "comment3_user_photo_url TEXT, " +
                        "comment3_to_sdid TEXT, " +
                        "comment3_to_user_name TEXT, " +
                        "comment1_type INTEGER, " +
                        "comment2_type INTEGER, "+
                        
                        "comment3_type INTEGER, "+
                        "rewards_count INTEGER, "+
                        "expand_data1 TEXT, "+
                        "expand_data2 TEXT, "+
                        "expand_data3 TEXT, "+
                        "expand_data4 TEXT, "+
                        "expand_data5 TEXT);");
            	
            	// The SELECT names each column in the same order as the new table. Any column
            	// added to the CREATE above must be added here in the same position, or values
            	// shift into the wrong columns.
            	db.execSQL("INSERT INTO wineresourcenew select  _id , key, resource_id, title, type, resource_sdid, " +
            			"content_text, content_resource_url, content_thumbnail_url, resource_tags, " +
            			"resource_post_time, resource_update_time, recent_comment_time, like_count, "+
            			"comment_count, forward_count, resource_user_name, resource_user_photo_url, " +
            			"parameter, position, post_sdid, post_user_name, post_user_photo_url, liked, "+
            			"liker_data_string, forwarded, price, store_count, pay_time, rewards_total, " +
            			"forward_reward_total, forward_reward_rest, forward_reward_per, "+
            			"forward_reward_paied, comment1_id, comment1_sdid, comment1_content, "+
            			"comment1_date, comment1_user_name, comment1_user_photo_url "+
            			", comment1_to_sdid "+
            			", comment1_to_user_name "+
            			", comment2_id "+
            			", comment2_sdid "+
            			", comment2_content "+
            			", comment2_date "+
            			", comment2_user_name "+
            			", comment2_user_photo_url "+
            			", comment2_to_sdid "+
            			", comment2_to_user_name "+
            			", comment3_id "+
            			", comment3_sdid "+
            			", comment3_content "+
            			", comment3_date "+
            			", comment3_user_name "+
            			", comment3_user_photo_url "+
            			", comment3_to_sdid "+
            			", comment3_to_user_name "+
            			", comment1_type "+
            			", comment2_type "+
            			", comment3_type "+
            			", rewards_count "+
            			", expand_data1 "+
            			", expand_data2 "+
            			", expand_data3 "+
            			", expand_data4 "+
            			", expand_data5 "+" FROM wineresource;");
            	
            	// The drop must follow the copy and come before the rename, because the rename
            	// target name has to be free.
            	db.execSQL(" DROP TABLE IF EXISTS wineresource;");
            	// RENAME TO moves wineresourcenew, rows included, to the name the drop just freed.
            	db.execSQL(" alter table wineresourcenew rename to wineresource;");
            	// Marks this nested transaction clean, but the outer upgrade transaction still
            	// decides the final commit.
            	db.setTransactionSuccessful();
        	} catch (Exception e) {
        		// A failure is only printed, and the finally block below still ends the
        		// transaction on every path.
        		e.printStackTrace();
        	} finally {
        		db.endTransaction();
        	}
        }
        if (oldVersion < 29) {
        	// The old pending table is dropped outright, so its rows are not carried into
        	// wine_publish_pending2.
        	db.execSQL("DROP TABLE IF EXISTS wine_publish_pending");
        	db.execSQL("CREATE TABLE IF NOT EXISTS wine_publish_pending2 ("
                     + "_id INTEGER PRIMARY KEY, "
                     + "type INTEGER, "
                     + "media_content TEXT,"
                     + "content TEXT,"
                     + "price TEXT,"
                     + "store_count INTEGER,"
                     + "forward_reward TEXT,"
                     + "forward_limited INTEGER,"
                     + "publish_timestamp INTEGER,"
                     + "publish_times INTEGER DEFAULT 0,"
                     + "z_file_md5 TEXT,"
                     + "expand_data1 TEXT,"
                     + "expand_data2 TEXT,"
                     + "expand_data3 TEXT,"
                     + "expand_data4 TEXT,"
                     + "expand_data5 TEXT"
                     + ");");
        }
        // money_gift is created for files below 30, with gift_thumb_file already in the CREATE.
        if (oldVersion < 30){
        	db.execSQL("CREATE TABLE IF NOT EXISTS money_gift ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "gift_id INTEGER, "
                    + "gift_price TEXT, "
                    + "gift_icon_file TEXT, "
                    + "gift_name TEXT, "
                    + "send_times INTEGER default 0, "
                    + "last_send_time INTEGER, "
                    + "update_time INTEGER, "
                    + "gift_ordering INTEGER, "
                    + "gift_enabled INTEGER default 1,"
                    + "gift_prefix TEXT,"
                    + "gift_suffix TEXT,"
                    + "expand_data1 INTEGER, "
                    + "gift_thumb_file TEXT"
                    + ");");
        	
        }
        // Both columns are in the CREATE at 21, so for those tables the first ALTER throws and the
        // second is skipped.
        if (oldVersion < 31) {
        	 try {
               	 db.execSQL("alter table winenotification add column event_text TEXT; ");
               	 db.execSQL("alter table winenotification add column event_text_en TEXT; ");
               } catch (Exception e) {
               	e.printStackTrace();
               }
        }
        // The CREATE at 30 already includes gift_thumb_file. This ALTER matters only for
        // money_gift tables that lack it.
        if (oldVersion < 32){
        	try {
        		db.execSQL("alter table money_gift add column gift_thumb_file TEXT");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        }
        // The two ranges 6–32 and 33–35 do not overlap, so stored accounts are handled by exactly
        // one of these two calls. Databases below version 6 get neither.
        if (oldVersion >= 6 && oldVersion < 33) {
        	AccountUtils.encryptStoredAccounts(db);
        }
        if (oldVersion >= 33 && oldVersion < 36) {
        	AccountUtils.reencryptStoredAccounts(db);
        }
        // The wineresource rebuild first runs for oldVersion < 28 and is run again here for 28–34.
        // No version reaches both blocks, so the rebuild happens once per upgrade.
        if (oldVersion >= 28 && oldVersion < 35) {
        	// For example, a file at 30 skips the pre-28 rebuild but runs this one, so its
        	// wineresource is copied into the same layout as onCreate.
        	try {
            	// Same transactional rebuild as the pre-28 block. The column list in the INSERT
            	// must stay in step with the CREATE statement.
            	db.beginTransaction();
            	db.execSQL(" CREATE TABLE IF NOT EXISTS wineresourcenew (" +
                        "_id INTEGER PRIMARY KEY, " +
                        "key TEXT, " +
                        "resource_id TEXT, " +
                        "title TEXT, " +
                        "type INTEGER, " +
                        "resource_sdid TEXT, " +
                        "content_text TEXT, " +
                        "content_resource_url TEXT, " +
                        "content_thumbnail_url TEXT, " +
                        "resource_tags TEXT, " +
                        "resource_post_time LONG, " +
                        
                        "resource_update_time LONG, "+
                        "recent_comment_time LONG, " +
                        "like_count INTEGER, " +
                        "comment_count INTEGER, " +
                        "forward_count INTEGER, " +
                        "resource_user_name TEXT, " +
                        "resource_user_photo_url TEXT, " +
                        "parameter TEXT, " +
                        "position TEXT, " +
                        "post_sdid TEXT, " +
                        "post_user_name TEXT, " +
                        "post_user_photo_url TEXT, " +
                        "liked INTEGER, " +
                        "liker_data_string TEXT, " +
                        "forwarded INTEGER, " +
                        "price FLOAT, " +
                        "store_count INTEGER, " +
                        "pay_time LONG, " +
                        "rewards_total FLOAT, " +
                        
                        "forward_reward_total FLOAT, " + 
                        "forward_reward_rest FLOAT, " +
                        "forward_reward_per FLOAT, " +
                        "forward_reward_paied FLOAT, " +
                        "comment1_id TEXT, "+
                        "comment1_sdid TEXT, "+
                        "comment1_content TEXT, " +
                        "comment1_date LONG, " +
                        "comment1_user_name TEXT, " +
                        "comment1_user_photo_url TEXT, " +
                        "comment1_to_sdid TEXT, " +
                        
                        "comment1_to_user_name TEXT, "+
                        "comment2_id TEXT, "+
                        "comment2_sdid TEXT, "+
                        "comment2_content TEXT, " +
                        "comment2_date LONG, " +
                        "comment2_user_name TEXT, " +
                        "comment2_user_photo_url TEXT, " +
                        "comment2_to_sdid TEXT, " +
                        "comment2_to_user_name TEXT, " +
                        "comment3_id TEXT, "+
                        
                        "comment3_sdid TEXT, "+
                        "comment3_content TEXT, " +
                        "comment3_date LONG, " +
                        "comment3_user_name TEXT, " +
                        "comment3_user_photo_url TEXT, " +
                        "comment3_to_sdid TEXT, " +
                        "comment3_to_user_name TEXT, " +
                        "comment1_type INTEGER, " +
                        "comment2_type INTEGER, "+
                        
                        "comment3_type INTEGER, "+
                        "rewards_count INTEGER, "+
                        "expand_data1 TEXT, "+
                        "expand_data2 TEXT, "+
                        "expand_data3 TEXT, "+
                        "expand_data4 TEXT, "+
                        "expand_data5 TEXT);");
            	
            	// The positional copy relies on both tables listing their columns in the same
            	// order.
            	db.execSQL("INSERT INTO wineresourcenew select  _id , key, resource_id, title, type, resource_sdid, " +
            			"content_text, content_resource_url, content_thumbnail_url, resource_tags, " +
            			"resource_post_time, resource_update_time, recent_comment_time, like_count, "+
            			"comment_count, forward_count, resource_user_name, resource_user_photo_url, " +
            			"parameter, position, post_sdid, post_user_name, post_user_photo_url, liked, "+
            			"liker_data_string, forwarded, price, store_count, pay_time, rewards_total, " +
            			"forward_reward_total, forward_reward_rest, forward_reward_per, "+
            			"forward_reward_paied, comment1_id, comment1_sdid, comment1_content, "+
            			"comment1_date, comment1_user_name, comment1_user_photo_url "+
            			", comment1_to_sdid "+
            			", comment1_to_user_name "+
            			", comment2_id "+
            			", comment2_sdid "+
            			", comment2_content "+
            			", comment2_date "+
            			", comment2_user_name "+
            			", comment2_user_photo_url "+
            			", comment2_to_sdid "+
            			", comment2_to_user_name "+
            			", comment3_id "+
            			", comment3_sdid "+
            			", comment3_content "+
            			", comment3_date "+
            			", comment3_user_name "+
            			", comment3_user_photo_url "+
            			", comment3_to_sdid "+
            			", comment3_to_user_name "+
            			", comment1_type "+
            			", comment2_type "+
            			", comment3_type "+
            			", rewards_count "+
            			", expand_data1 "+
            			", expand_data2 "+
            			", expand_data3 "+
            			", expand_data4 "+
            			", expand_data5 "+" FROM wineresource;");
            	
            	// The drop frees the name before the rename, in the same order as the pre-28
            	// rebuild.
            	db.execSQL(" DROP TABLE IF EXISTS wineresource;");
            	db.execSQL(" alter table wineresourcenew rename to wineresource;");
            	db.setTransactionSuccessful();
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
        		db.endTransaction();
        	}
        }
        // server_noti_ids is also in the CREATE at 21, so the ALTER may fail and be caught before
        // wineusers is created.
        if (oldVersion < 36) {
        	try {
                db.execSQL("alter table winenotification add column server_noti_ids TEXT");
            } catch (Exception e) {
            	e.printStackTrace();
            }
        	// wineusers is created for files below 36 even when the ALTER above fails, because the
        	// CREATE sits outside that try.
        	db.execSQL("Create TABLE IF NOT EXISTS wineusers (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "sdid TEXT, " +
                    "photeurl TEXT, " +
                    "is_contact TEXT, " +
                    "postnumber TEXT, " +
                    "nick TEXT, " +
                    "fans_count TEXT, " +
                    "like_count TEXT, " +
                    "follow_count TEXT, " +
                    "flags TEXT, " +
                    "speaker_count TEXT, " +
                    "rank TEXT, " +
                    "phone TEXT, " +
                    "recommend_name TEXT, " +
                    "recommend_sdid TEXT, " +
                    "rewards_price TEXT, " +
                    "is_black TEXT, "+
                    "pinyin TEXT,"+
                    "contact_id TEXT"+
                    ");");
        }
        // Below version 4 the switch at the end drops or creates attachment with this column.
        if (oldVersion > 3 && oldVersion < 37) {
        	// This ALTER is not wrapped in a try, so any failure here propagates out of onUpgrade.
        	db.execSQL("alter table attachment add column resource_id TEXT");
        }
        // For files below 38, yms is rebuilt empty, and then ymsid and yms_thread are created if
        // they are absent.
        if (oldVersion < 38) {
        	// The message table for yms is dropped and recreated empty. The ymsid and yms_thread
        	// tables use IF NOT EXISTS and are kept if present.
        	db.execSQL(" DROP TABLE IF EXISTS yms;");
        	db.execSQL("CREATE TABLE IF NOT EXISTS yms ( " +
            		"_id INTEGER KEY, " +
            		"address TEXT, " +
            		"sid TEXT, " +
            		"thread_id INTEGER, " +
            		"sms_id INTEGER, "+
            		"subject TEXT, " +
            		"body TEXT, " +
                    "date INTEGER, " +
                    "read INTEGER, " +
                    "type INTEGER, " +
                    "status INTEGER, " +
                    "service_center TEXT, " +
                    "protocol TEXT, " +
                    "device_id INTEGER, " +
                    "e_d1 TEXT, " +
                    "e_d2 TEXT, " +
                    "e_d3 TEXT, " +
                    "e_d4 TEXT, " +
                    "e_d5 TEXT" +
                    " );");
        	db.execSQL("CREATE TABLE IF NOT EXISTS ymsid ( " +
                    "_id INTEGER KEY, " +
                    "idtype INTEGER" +
                    ");");
            // ymsid._id is declared "INTEGER KEY". That is a type name, not a PRIMARY KEY, so both
            // rows with _id 200 coexist and are told apart by idtype. If ymsid already existed,
            // these inserts add another pair of rows.
            db.execSQL("INSERT INTO ymsid values (200,0)");
            db.execSQL("INSERT INTO ymsid values (200,1)");
            db.execSQL("CREATE TABLE IF NOT EXISTS yms_thread (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "recipient_ids TEXT, " +
                    "snippet TEXT, " +
                    "snippet_cs INTEGER, " +
                    "read INTEGER, "+
                    "type INTEGER, "+
                    "date INTEGER, "+
                    "error INTEGER, "+
                    "message_count INTEGER, "+
                    "has_attachment INTEGER, "+
                    "e_d1 TEXT, "+
                    "e_d2 TEXT, "+
                    "e_d3 TEXT, "+
                    "e_d4 TEXT, "+
                    "e_d5 TEXT"+
                    " );");
        }
        // A room table created by the version-10 block above already has these three columns, so
        // only a room table that existed before this upgrade gets them. These ALTERs are not caught.
        if (oldVersion >= 10 && oldVersion < 38) {
        	// If public_room were already present, this uncaught ALTER would throw out of
        	// onUpgrade, and the superclass would roll back every step.
        	db.execSQL("alter table room add column public_room INTEGER default 0; ");
        	// After these ALTERs, existing room rows read 0 for public_room and owner_check, and
        	// null for room_des.
        	db.execSQL("alter table room add column owner_check INTEGER default 0; ");
        	db.execSQL("alter table room add column room_des TEXT");
        }
        // pay_r created here already includes host_phone, which is why the version-40 ALTER below
        // sits in a try.
        if (oldVersion < 39) {
        	 // pay_r is created for files below 39, already including host_phone.
        	 db.execSQL("CREATE TABLE IF NOT EXISTS pay_r (" +
                     "_id INTEGER PRIMARY KEY, " +
                     "phone TEXT, " +
                     "host_phone TEXT, " +
                     "money TEXT, " +
                     "pay_time INTEGER default 0, " +
                     "nick TEXT, " +
                     "head_url TEXT, "+
                     "read INTEGER default 0, "+
                     "expand_data1 TEXT, "+
                     "expand_data2 INTEGER, "+
                     "expand_data3 INTEGER "+
                     ");");
        }
        // Only a file at exactly 39 reaches this ALTER with a pay_r table made before this
        // upgrade. For any lower version, the ALTER follows the CREATE just above.
        if (oldVersion < 40) {
        	// the column already exists when pay_r was just created above
        	try {
        		db.execSQL("alter table pay_r add column host_phone TEXT");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // This switch runs after every versioned block above has already run, so the cases for
        // versions 1 to 4 act on a database that the earlier blocks have already changed. Versions
        // 5 and up fall through to the default branch, which only logs.
        switch (oldVersion)
        {
        // Version 1 has no step-by-step path. The attachment, contacts, secretary and ymsid tables
        // are dropped, and the full current schema is rebuilt through onCreate.
        case 1:
        	// For version 1, every versioned block above has already run, so tables such as a_p,
        	// room and the wine tables exist by now and survive this branch. Only these four are
        	// dropped.
        	db.execSQL("DROP TABLE IF EXISTS attachment");
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS secretary");
            // Dropping ymsid lets onCreate create it fresh and insert its two seed rows, so the
            // pair that the version-38 step inserted is not kept alongside them.
            db.execSQL("DROP TABLE IF EXISTS ymsid");
            // onCreate uses plain CREATE TABLE for contacts, secretary, attachment, message and
            // blacklist, so those tables must not exist when it is called here. Only three of them
            // are dropped just above.
            onCreate(db);
			break;
		case 2:
	        // Declared outside the try so the finally block can close it, whichever way the try
	        // exits.
	        Cursor c = null;
	        try {
	            // Reads only _id for the rows with contact_id -1, whose pinyin_name the version-5
	            // step above has already set.
	            c = db.query(
	                "contacts",
	                new String[] { "_id" },
	                "contact_id" + "=-1",
	                null, null, null, null
	            );
	            // With a single matching row there is nothing to remove. Requiring more than one
	            // row also keeps the IN list from ever being empty.
	            if (c != null && c.getCount() > 1) {
	                StringBuilder sb = new StringBuilder();
	                sb.append(BaseColumns._ID).append(" IN (");
	                // Rewinding to -1 makes the first moveToNext land on row 0.
	                c.moveToPosition(-1);
	                boolean isFirst = true;
	                // The !c.isLast() test stops before the last row, so the IN list takes every
	                // matching _id except the final one. That final row is kept as the single
	                // surviving contact_id = -1 entry. For example, ids 3, 8 and 12 give "_id IN
	                // (3,8)".
	                while (c.moveToNext() && !c.isLast()) {
	                    if (isFirst) {
	                        sb.append(c.getInt(0));
	                        isFirst = false;
	                    } else {
	                        sb.append(',').append(c.getInt(0));
	                    }
	                }
	                sb.append(')');
	                // The query has no ORDER BY, so which contact_id -1 row the cursor returns
	                // last, and so keeps, follows SQLite's scan order. The ids are integers, so
	                // the IN list goes in the where clause with no arguments.
	                db.delete("contacts", sb.toString(), null);
	            }
	        } finally {
	            if (c != null)
	                c.close();
	        }
	        // These three CREATEs have no IF NOT EXISTS. If a version-2 file already held any of
	        // these tables, the statement would throw and the upgrade would roll back.
	        db.execSQL("Create TABLE attachment ("
	                + "_id INTEGER PRIMARY KEY, "
	                + "message_id LONG, "
	                + "mine_type TEXT, "
	                + "filename TEXT, local_path TEXT, "
	                + "server_url TEXT, "
	                + "thumbnail_local_path TEXT, "
	                + "thumbnail_short_url TEXT, "
	                + "thumbnail_server_url TEXT, "
	                + "resource_id TEXT, "
	                + "file_size INTEGER, "
	                + "status INTEGER, "
	                + "box_type INTEGER, "
	                + "transfer_channel INTEGER, "
	                + "image_width INTEGER, "
	                + "image_height INTEGER, "
	                + "play_time_duration INTEGER"
	                + ");");
	        db.execSQL("Create TABLE message ("
	                + "_id INTEGER PRIMARY KEY, "
	                + "message_id LONG, "
	                + "message_body TEXT, "
	                + "message_subject TEXT, "
	                + "message_box INTEGER, "
	                + "message_type TEXT, "
	                + "message_receiver TEXT, "
	                + "contactid INTEGER, "
	                + "message_date LONG, "
	                + "message_status TEXT, "
	                + "message_person_id TEXT, "
	                + "message_thread_id LONG, "
	                + "message_service_center TEXT, "
	                + "message_black INTEGER, "
	                + "expand_data1 LONG, "
	                + "expand_data2 INTEGER, "
	                + "expand_data3 INTEGER, "
	                + "expand_data4 TEXT, "
	                + "expand_data5 TEXT, "
	                + "expand_data6 TEXT"
	                + ");");
	        db.execSQL("Create TABLE blacklist ("
	                + "_id INTEGER PRIMARY KEY, "
	                + "blacker_rid TEXT, "
	                + "blacker_name TEXT, "
	                + "blacker_phone TEXT, "
	                + "blacker_sid TEXT"
	                + ");");
			break;
		// Attachment is dropped and rebuilt with the current column set, so any attachment rows
		// stored at version 3 are discarded.
		case 3:
            // IF EXISTS lets the drop succeed whether or not attachment is present.
            db.execSQL("DROP TABLE IF EXISTS attachment");
            db.execSQL("Create TABLE attachment ("
		            + "_id INTEGER PRIMARY KEY, "
		            + "message_id LONG, "
		            + "mine_type TEXT, "
		            + "filename TEXT, local_path TEXT, "
		            + "server_url TEXT, "
		            + "thumbnail_local_path TEXT, "
		            + "thumbnail_short_url TEXT, "
		            + "thumbnail_server_url TEXT, "
		            + "resource_id TEXT, "
		            + "file_size INTEGER, "
		            + "status INTEGER, "
		            + "box_type INTEGER, "
		            + "transfer_channel INTEGER, "
		            + "image_width INTEGER, "
		            + "image_height INTEGER, "
		            + "play_time_duration INTEGER"
		            + ");");
		    // message and blacklist are not dropped first, so, like case 2, this branch expects
		    // them to be absent.
		    db.execSQL("Create TABLE message ("
		            + "_id INTEGER PRIMARY KEY, "
		            + "message_id LONG, "
		            + "message_body TEXT, "
		            + "message_subject TEXT, "
		            + "message_box INTEGER, "
		            + "message_type TEXT, "
		            + "message_receiver TEXT, "
		            + "contactid INTEGER, "
		            + "message_date LONG, "
		            + "message_status TEXT, "
		            + "message_person_id TEXT, "
		            + "message_thread_id LONG, "
		            + "message_service_center TEXT, "
		            + "message_black INTEGER, "
		            + "expand_data1 LONG, "
		            + "expand_data2 INTEGER, "
		            + "expand_data3 INTEGER, "
		            + "expand_data4 TEXT, "
		            + "expand_data5 TEXT, "
		            + "expand_data6 TEXT"
		            + ");");    
		    db.execSQL("Create TABLE blacklist ("
		            + "_id INTEGER PRIMARY KEY, "
		            + "blacker_rid TEXT, "
		            + "blacker_name TEXT, "
		            + "blacker_phone TEXT, "
		            + "blacker_sid TEXT"
		            + ");");
            break;
		// Only a database at version 4 gets this message-table conversion, and it runs after all
		// the blocks above.
		case 4: 
			// At version 4, the attachment ALTER above has already added resource_id before this
			// call. What happens to message is decided inside MessageTableUpgrader.
			MessageTableUpgrader.upgradeMessageTable(db);
			break;

		// Versions 5 to 39 reach this branch, and it changes nothing in the database.
		default:
            String message = "unUpgrading database from version " + oldVersion + " to " + newVersion;
            DebugLog.debug();
			break;
		}
    }
    
    /**
     * Recomputes the search fields for contacts with contact_id >= -1 and a non-empty
     * display_name. Rows with an empty or null name keep their old values.
     */
    private static void updateContactPinyinNames(SQLiteDatabase db) {
    	// 重新保存联系人姓名与拼音
        String[] columns = new String[] { "_id", 
        		"display_name" };
        // The filter contact_id >= -1 includes the contact_id -1 row. Its pinyin_name column, like
        // every row's, is not rewritten here: only search_name, expand_data4 and expand_data5 are.
        Cursor c = db.query("contacts", columns, "contact_id >= -1", null, null, null, null);
        try {
	        if (c != null) {
	            // Places the cursor before row 0 so the loop visits every row. A freshly returned
	            // cursor already starts there.
	            c.moveToPosition(-1);
	            while (c.moveToNext()) {
	                long id = c.getLong(0);
	                String name = c.getString(1);
	
	                if (TextUtils.isEmpty(name))
	                    continue;
	
	                // Index 0 is used as the full pinyin and index 1 as the short form. The array
	                // must have at least two entries.
	                String[] pinyin_array = PinyinTool.getPinyinArray(name);
	                String pinyin_name=pinyin_array[0];
	                String pinyin_shortname = pinyin_array[1];
	                String keypad_pinyin_shortname = T9Utils.toKeypadDigits(pinyin_shortname);
	                String spelling_name = T9Utils.toPinyinKey(name);
	                // This is T9Utils.toKeypadDigits applied to the full pinyin at index 0, and it
	                // is the value expand_data4 receives.
	                String firstletter_pinyin_name = T9Utils.toKeypadDigits(pinyin_name);
	                // A new ContentValues for each row holds exactly three columns, so the other
	                // contacts columns keep their values.
	                ContentValues values = new ContentValues();
	                // search_name holds the short pinyin joined with its keypad-digit form, so one
	                // column matches both letter and digit input.
	                values.put("search_name", T9Utils.joinKey(pinyin_shortname, keypad_pinyin_shortname));
	                values.put("expand_data4", firstletter_pinyin_name);
	                values.put("expand_data5", spelling_name);
	                // The id comes from the cursor's long column, so it is concatenated directly
	                // instead of bound as an argument.
	                db.update("contacts", values, BaseColumns._ID + "=" + id, null);
	            }
	        }
        } finally {
        	// Closed in finally so that an exception from PinyinTool or T9Utils still releases the
        	// cursor. The isClosed check avoids closing it twice.
        	if (c != null && !c.isClosed()) {
        		c.close();
        	}
        }
    }
    
    /**
     * Moves one int preference only if the key is present, so the -1 default is never actually
     * returned. Nothing is written until the caller commits both editors.
     */
    private static void migratePreferenceInt(SharedPreferences sp, SharedPreferences.Editor spEditor, 
    		SharedPreferences.Editor uiEditor, String key) {
        // getInt throws ClassCastException when the stored value is not an int. Nothing here
        // catches it, so a key saved under another type ends onUpgrade.
        if (sp.contains(key)) {
    		uiEditor.putInt(key, sp.getInt(key, -1));
    		// Both edits stay pending in their editors until onUpgrade commits them, so reads from
    		// sp before those commits still see the old value.
    		spEditor.remove(key);
    	}	
    }
}
