/*
 * Edits the phone numbers of one contact in the Android contacts provider and shows them as rows
 * in a container view. loadGroups finds the raw contact whose number matches a username and reads
 * its phone data rows into a list, and refreshGroupViews turns that list, plus any extra numbers
 * passed in, into row views. The type picker and the number editor are separate activities whose
 * results return through onActivityResult under request codes requestBase*100+1 and
 * requestBase*100+2. saveRelationships compares the rows on screen with the loaded records to
 * insert, delete and update data rows, while createRawContact writes a new raw contact when none
 * was found.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps two views of the same data: the records loaded from the provider and the row views in the
 * container, each row carrying its PhoneItemHolder as its view tag. The rows are what gets saved,
 * so every row added to the container must have its tag set first, or the casts in
 * saveRelationships and createRawContact fail.
 */
public final class PhoneNumberEditor implements OnClickListener, RelationshipSettingsView {

    /**
     * Multiplied by 100 to form request codes; with the value 3 set in the constructor, the picker
     * uses 301 and the number editor uses 302.
     */
    private int                      requestBase;
    private LayoutInflater           inflater;

    /**
     * Phone data rows as read by loadGroups. saveRelationships removes from this list every record
     * still on screen, so afterwards it holds only the rows to delete.
     */
    private ArrayList<ProfileRecord> items        = new ArrayList<ProfileRecord>();
    /**
     * Records whose number was changed in the editor; each is added once and later written back by
     * _ID.
     */
    private ArrayList<ProfileRecord> updatedItems = new ArrayList<ProfileRecord>();
    /**
     * Numbers shown as extra mobile rows after the loaded ones; the constructor replaces this
     * empty list only when a non-null list is passed.
     */
    private ArrayList<String>        newNumbers   = new ArrayList<String>();
    private Activity                 activity;
    private ViewGroup                container;
    private TextView                 addMoreView;
    private TextView                 emptyView;
    /**
     * Raw contact found by the last loadGroups call; 0 means no match, and saveRelationships then
     * writes nothing.
     */
    private long                     rawContactId;
    /**
     * System phone types offered first in the add-more picker, in this order: mobile, work, home.
     */
    private static final int         typeOrder[]  = new int[] { Phone.TYPE_MOBILE, Phone.TYPE_WORK,
            Phone.TYPE_HOME                      };
    /**
     * Set by setChanged on any edit, added row or auto-added record; nothing in this class resets
     * it.
     */
    private boolean                  changed;
    /**
     * Row whose number is being edited; the result of request code 2 is applied to this row's
     * record.
     */
    private View                     selectedItemView;

    public PhoneNumberEditor(Activity activity, View container, int requestBase,
            ArrayList<String> newNumbers) {
        this.activity = activity;
        this.container = (ViewGroup) container.findViewById(R.id.phone_container);
        // The field is fixed at 3 here, which is what onActivityResult subtracts (times 100) to
        // recover the case number.
        this.requestBase = 3;
        inflater = LayoutInflater.from(activity);
        addMoreView = (TextView) container.findViewById(R.id.phone_add_more);
        addMoreView.setOnClickListener(this);
        emptyView = (TextView) container.findViewById(R.id.phone_empty);
        // A null argument keeps the empty list created at the field declaration, so later loops
        // never see null.
        if (null != newNumbers)
            this.newNumbers = newNumbers;
    }

    /**
     * Rebuilds all rows from items. The extra numbers are appended only when items is non-empty;
     * if it is empty the container stays cleared and the empty view keeps whatever visibility it
     * had.
     */
    @Override
    public final void refreshGroupViews() {
        // 清除控件
        container.removeAllViews();
        // 添加
        int count = items.size();
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < count; i++) {
                ProfileRecord item = items.get(i);
                PhoneItemHolder holder = new PhoneItemHolder(item);
                holder.itemView.setTag(holder);

                container.addView(holder.itemView);
            }
            // Each extra number becomes a mobile row that is not in items, so saveRelationships
            // treats it as a new row to insert; adding any marks the editor changed.
            for (int i = 0, j = newNumbers.size(); i < j; i++) {
                ProfileRecord record = new ProfileRecord();
                record.icon = newNumbers.get(i);
                record.kind = Phone.TYPE_MOBILE;
                record.title = activity.getString(R.string.phoneTypeMobile);

                PhoneItemHolder holder = new PhoneItemHolder(record);
                holder.itemView.setTag(holder);
                container.addView(holder.itemView);
                setChanged();
            }
            // 设置背景资源
            container.getChildAt(container.getChildCount() - 1).setBackgroundResource(
                    R.drawable.bg_profile_item_center_trans_nodivider);
        }
    }

    /**
     * The username is used as a phone number to find the raw contact. Both lists are cleared first
     * so a repeated load starts from scratch.
     */
    @Override
    public final void loadGroups(String username) {
        items.clear();
        updatedItems.clear();
        // 查找rawContactId
        long rawContactId = findRawContactId(username);
        this.rawContactId = rawContactId;
        // With a raw contact found, its phone rows are read; without one, a single mobile record
        // holding the username as its number is added so the user sees at least one row.
        if (rawContactId != 0) {
            String[] projection = new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL };
            // Selects only phone-type data rows of that raw contact; the id is a long, so
            // concatenating it into the SQL needs no quoting.
            String selection = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' AND "
                    + Data.RAW_CONTACT_ID + "=" + rawContactId;

            ContentResolver cr = activity.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(Data.CONTENT_URI, projection, selection, null, null);
                // Moving to before the first row lets the while loop visit every row starting from
                // the first.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    ProfileRecord item = new ProfileRecord();
                    // The data row _ID is kept so saveRelationships can delete or update exactly
                    // this row later.
                    item.id = cursor.getInt(0);
                    item.icon = cursor.getString(1);
                    item.kind = cursor.getInt(2);
                    // Known types get a localized title; any other type, including custom, falls
                    // to the default and uses the row's own label column.
                    switch (item.kind) {
                    case Phone.TYPE_HOME:
                        item.title = activity.getString(R.string.phoneTypeHome);
                        break;
                    case Phone.TYPE_MOBILE:
                        item.title = activity.getString(R.string.phoneTypeMobile);
                        break;
                    case Phone.TYPE_WORK:
                        item.title = activity.getString(R.string.phoneTypeWork);
                        break;
                    case Phone.TYPE_FAX_WORK:
                        item.title = activity.getString(R.string.phoneTypeFaxWork);
                        break;
                    case Phone.TYPE_FAX_HOME:
                        item.title = activity.getString(R.string.phoneTypeFaxHome);
                        break;
                    case Phone.TYPE_PAGER:
                        item.title = activity.getString(R.string.phoneTypePager);
                        break;
                    case Phone.TYPE_OTHER:
                        item.title = activity.getString(R.string.phoneTypeOther);
                        break;
                    case Phone.TYPE_CALLBACK:
                        item.title = activity.getString(R.string.phoneTypeCallback);
                        break;
                    case Phone.TYPE_CAR:
                        item.title = activity.getString(R.string.phoneTypeCar);
                        break;
                    case Phone.TYPE_COMPANY_MAIN:
                        item.title = activity.getString(R.string.phoneTypeCompanyMain);
                        break;
                    case Phone.TYPE_ISDN:
                        item.title = activity.getString(R.string.phoneTypeIsdn);
                        break;
                    case Phone.TYPE_MAIN:
                        item.title = activity.getString(R.string.phoneTypeMain);
                        break;
                    case Phone.TYPE_OTHER_FAX:
                        item.title = activity.getString(R.string.phoneTypeOtherFax);
                        break;
                    case Phone.TYPE_RADIO:
                        item.title = activity.getString(R.string.phoneTypeRadio);
                        break;
                    case Phone.TYPE_TELEX:
                        item.title = activity.getString(R.string.phoneTypeTelex);
                        break;
                    case Phone.TYPE_TTY_TDD:
                        item.title = activity.getString(R.string.phoneTypeTtyTdd);
                        break;
                    case Phone.TYPE_WORK_MOBILE:
                        item.title = activity.getString(R.string.phoneTypeWorkMobile);
                        break;
                    case Phone.TYPE_WORK_PAGER:
                        item.title = activity.getString(R.string.phoneTypeWorkPager);
                        break;
                    case Phone.TYPE_ASSISTANT:
                        item.title = activity.getString(R.string.phoneTypeAssistant);
                        break;
                    case Phone.TYPE_MMS:
                        item.title = activity.getString(R.string.phoneTypeMms);
                        break;
                    default:
                        item.title = cursor.getString(3);
                        break;
                    }
                    items.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            // 直接加一条数据
            ProfileRecord record = new ProfileRecord();
            record.icon = username;
            record.kind = Phone.TYPE_MOBILE;
            record.title = activity.getString(R.string.phoneTypeMobile);
            items.add(record);
            setChanged();
        }
    }

    private void setChanged() {
        changed = true;
    }

    @Override
    public final boolean isDataChanged() {
        return changed;
    }

    /**
     * Reads the current rows from the container, not from items, so rows added or deleted on
     * screen are what decides the outcome. Nothing is written when no raw contact was found.
     */
    @Override
    public final void saveRelationships(String title, String content) {
        final ArrayList<ProfileRecord> targetList = new ArrayList<ProfileRecord>();
        for (int i = 0, j = container.getChildCount(); i < j; i++) {
            View itemView = container.getChildAt(i);
            PhoneItemHolder holder = (PhoneItemHolder) itemView.getTag();
            targetList.add(holder.phone);
        }
        if (rawContactId != 0) {
            // 去掉仍保留的项目
            for (int i = 0; i < items.size();) {
                ProfileRecord item = items.get(i);
                if (targetList.contains(item)) {
                    items.remove(item);
                    targetList.remove(item);
                } else
                    i++;
            }
            // 获取数据操作实例
            ContentResolver cr = activity.getContentResolver();
            // 添加新项目
            int count = targetList.size();
            for (int i = 0; i < count; i++) {
                ProfileRecord item = targetList.get(i);
                ContentValues cv = new ContentValues();
                cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                cv.put(Data.RAW_CONTACT_ID, rawContactId);
                cv.put(Phone.NUMBER, item.icon);
                // 数据类型
                cv.put(Phone.TYPE, item.kind);
                // Only a custom type stores its title as the label; standard types are shown from
                // their type code.
                if (item.kind == Phone.TYPE_CUSTOM)
                    cv.put(Phone.LABEL, item.title);

                // 号码倒序存入 data4
                cv.put(Data.DATA4, reverse(item.icon));
                cr.insert(Data.CONTENT_URI, cv);
            }
            // 删除项目
            count = items.size();
            // Records left in items were loaded but no longer appear as rows, so their data rows
            // are deleted by _ID.
            for (int i = 0; i < count; i++) {
                ProfileRecord item = items.get(i);
                String where = Data._ID + "=" + item.id;
                cr.delete(Data.CONTENT_URI, where, null);
            }
            // 更新项目
            for (int i = 0, j = updatedItems.size(); i < j; i++) {
                ProfileRecord item = updatedItems.get(i);
                String where = Data._ID + "=" + item.id;
                ContentValues cv = new ContentValues();
                cv.put(Phone.NUMBER, item.icon);
                cr.update(Data.CONTENT_URI, cv, where, null);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes the base so only the case number remains; with requestBase 3, code 301 gives
        // case 1 and 302 gives case 2.
        switch (requestCode - requestBase * 100) {
        case 1: // 自定义电话号码
            if (resultCode == Activity.RESULT_OK) {
                // Case 1 handles the picker: it first merges the custom labels the picker added or
                // deleted into the saved history, then adds a row for the chosen label.
                String[] addedKeys = data.getStringArrayExtra("result_new_item");
                String[] deletedKeys = data.getStringArrayExtra("result_deleted_item");
                SharedPreferences settings = PreferencesHelper.getUiPreferences((Context) activity);
                String historyString = settings
                        .getString("minipage_custom_phone_number", "");
                // The history is one string of labels joined by #-#. An empty history splits into
                // a single empty string, which is put in the map but skipped when the string is
                // rebuilt.
                String[] stringArr = historyString.split("#-#");
                // Only the map's keys matter; they remove duplicate labels, and the integer values
                // are never read.
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                // 赋值
                for (int i = 0; i < stringArr.length; i++) {
                    map.put(stringArr[i], i);
                }
                boolean isDataChanged = false;
                if (deletedKeys != null) {
                    for (int i = 0; i < deletedKeys.length; i++) {
                        map.remove(deletedKeys[i]);
                        isDataChanged = true;
                    }
                }
                if (addedKeys != null) {
                    for (int i = 0; i < addedKeys.length; i++) {
                        map.put(addedKeys[i], i);
                        isDataChanged = true;
                    }
                }
                // The history is rebuilt only when the picker reported additions or deletions.
                // Example: history A#-#B, deleted A, added C gives keys B and C, saved as B#-#C or
                // C#-#B because HashMap iteration order is not fixed.
                if (isDataChanged) {
                    // 拼接存储
                    String saveString = "";
                    // The flag starts true and is cleared at the first non-empty key, so the
                    // separator goes only between entries.
                    boolean notFirstTime = true;
                    for (final String item : map.keySet()) {
                        if (!TextUtils.isEmpty(item)) {
                            if (notFirstTime) {
                                saveString = item;
                                notFirstTime = false;
                            } else
                                saveString += "#-#" + item;
                        }
                    }
                    // 提交存储
                    settings.edit().putString("minipage_custom_phone_number", saveString)
                            .commit();
                }
                String text = data.getStringExtra("result_text");
                if (!TextUtils.isEmpty(text)) {
                    ProfileRecord item = new ProfileRecord();
                    item.title = text;
                    // 决定kind
                    int kind = 0;
                    if (activity.getString(phoneTypeResId(Phone.TYPE_HOME)).equals(text)) {
                        kind = Phone.TYPE_HOME;
                    } else if (activity.getString(phoneTypeResId(Phone.TYPE_MOBILE)).equals(text)) {
                        kind = Phone.TYPE_MOBILE;
                    } else if (activity.getString(phoneTypeResId(Phone.TYPE_WORK)).equals(text)) {
                        kind = Phone.TYPE_WORK;
                    }
                    item.kind = kind;

                    PhoneItemHolder holder = new PhoneItemHolder(item);
                    holder.itemView.setTag(holder);
                    // 设置背景资源
                    if (container.getChildCount() > 0)
                        container.getChildAt(container.getChildCount() - 1)
                                .setBackgroundResource(R.drawable.bg_profile_item_center_trans);
                    else
                        emptyView.setVisibility(View.GONE);
                    holder.itemView.setBackgroundResource(
                            R.drawable.bg_profile_item_center_trans_nodivider);
                    container.addView(holder.itemView);

                    setChanged();
                    // 直接编辑此条内容
                    selectedItemView = holder.itemView;
                    // The new row has no number yet, so the number editor opens at once and its
                    // result returns as case 2 for this row.
                    openCustomEditor();
                }
            }
            break;
        case 2: // 编辑项目
            if (resultCode == Activity.RESULT_OK) {
                // The edited number comes back under the new_group_name extra and replaces the
                // selected row's number.
                final String key = data.getStringExtra("new_group_name");
                if (selectedItemView != null && selectedItemView.getTag() instanceof PhoneItemHolder)
                {
                    PhoneItemHolder holder = (PhoneItemHolder) selectedItemView.getTag();
                    holder.phone.icon = key;
                    holder.bindData();

                    // The list check keeps a record from being updated twice when the same row is
                    // edited more than once.
                    if (!updatedItems.contains(holder.phone)) {
                        updatedItems.add(holder.phone);
                        setChanged();
                    }
                }
            }
            break;
        }
    }

    /**
     * Maps a phone type to its title string; TYPE_CUSTOM and any unknown type give the custom
     * title.
     */
    private static int phoneTypeResId(int phoneType) {
        int typeResId;
        switch (phoneType) {
        case Phone.TYPE_ASSISTANT:
            typeResId = R.string.phoneTypeAssistant;
            break;
        case Phone.TYPE_CALLBACK:
            typeResId = R.string.phoneTypeCallback;
            break;
        case Phone.TYPE_CAR:
            typeResId = R.string.phoneTypeCar;
            break;
        case Phone.TYPE_COMPANY_MAIN:
            typeResId = R.string.phoneTypeCompanyMain;
            break;
        case Phone.TYPE_HOME:
            typeResId = R.string.phoneTypeHome;
            break;
        case Phone.TYPE_FAX_HOME:
            typeResId = R.string.phoneTypeFaxHome;
            break;
        case Phone.TYPE_FAX_WORK:
            typeResId = R.string.phoneTypeFaxWork;
            break;
        case Phone.TYPE_ISDN:
            typeResId = R.string.phoneTypeIsdn;
            break;
        case Phone.TYPE_MAIN:
            typeResId = R.string.phoneTypeMain;
            break;
        case Phone.TYPE_MOBILE:
            typeResId = R.string.phoneTypeMobile;
            break;
        case Phone.TYPE_MMS:
            typeResId = R.string.phoneTypeMms;
            break;
        case Phone.TYPE_OTHER:
            typeResId = R.string.phoneTypeOther;
            break;
        case Phone.TYPE_OTHER_FAX:
            typeResId = R.string.phoneTypeOtherFax;
            break;
        case Phone.TYPE_PAGER:
            typeResId = R.string.phoneTypePager;
            break;
        case Phone.TYPE_RADIO:
            typeResId = R.string.phoneTypeRadio;
            break;
        case Phone.TYPE_TELEX:
            typeResId = R.string.phoneTypeTelex;
            break;
        case Phone.TYPE_TTY_TDD:
            typeResId = R.string.phoneTypeTtyTdd;
            break;
        case Phone.TYPE_WORK:
            typeResId = R.string.phoneTypeWork;
            break;
        case Phone.TYPE_WORK_MOBILE:
            typeResId = R.string.phoneTypeWorkMobile;
            break;
        case Phone.TYPE_WORK_PAGER:
            typeResId = R.string.phoneTypeWorkPager;
            break;
        case Phone.TYPE_CUSTOM:
        default:
            typeResId = R.string.phoneTypeCustom;
            break;
        }
        return typeResId;
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        switch (id) {
        // Builds the picker list: the three system types keyed sys_p_, then each saved custom
        // label keyed sys_p__, so the two lists stay the same length and line up by index.
        case R.id.phone_add_more: // 更多号码
            Intent customIntent = new Intent(activity, MinipageAddMoreActivity.class);
            customIntent.putExtra("title",
                    activity.getString(R.string.minipage_phone_settings_add_phone));
            customIntent.putExtra("add_more_text",
                    activity.getString(R.string.minipage_phone_settings_add_custom_phone));
            customIntent.putExtra("add_more_text_limit", 6);
            // 添加列表
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> keylist = new ArrayList<String>();
            // 非自定义项目
            for (int i = 0, j = typeOrder.length; i < j; i++) {
                int type = typeOrder[i];
                int titleId = phoneTypeResId(type);
                list.add(activity.getString(titleId));
                // 类型加入key
                keylist.add("sys_p_");
            }
            // 自定义
            SharedPreferences settings = PreferencesHelper.getUiPreferences((Context) activity);
            String historyString = settings
                    .getString("minipage_custom_phone_number", "");
            if (!TextUtils.isEmpty(historyString)) {
                String[] stringArr = historyString.split("#-#");
                for (int i = 0; i < stringArr.length; i++) {
                    list.add(stringArr[i]);
                    // 自定义项目
                    keylist.add("sys_p__");
                }
            }
            customIntent.putExtra("list", list);
            customIntent.putExtra("key_list", keylist);
            // The result returns to onActivityResult as case 1.
            activity.startActivityForResult(customIntent,
                    requestBase * 100 + 1);
            break;
        }
    }

    /**
     * Returns the raw contact id for a number, or 0 when no row matches or the query fails. The
     * number must be non-null because replaceAll is called before the try block.
     */
    private long findRawContactId(String phoneNumber) {
        String[] projection = new String[] { Data.RAW_CONTACT_ID, Phone.NUMBER };
        // Single quotes are doubled so the number can sit inside a SQL string literal passed to
        // PHONE_NUMBERS_EQUAL, which may match more than one differently formatted number.
        String selection = "PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",'"
                + phoneNumber.replaceAll("'", "''") + "')";
        long rawContactId = 0;
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Data.CONTENT_URI, projection, selection, null, null);
            // The first match is kept as a fallback; the loop below replaces it with the first row
            // whose separator-free number equals the separator-free input exactly.
            if (cursor.moveToFirst())
                rawContactId = cursor.getLong(0);
            phoneNumber = PhoneNumberUtils2.stripSeparators(phoneNumber);
            // Rewinding makes the loop check the first row as well, since moveToFirst already
            // moved past the starting position.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String contactPhoneNumber = PhoneNumberUtils2
                        .stripSeparators(cursor.getString(1));
                if (phoneNumber.equals(contactPhoneNumber)) { // 再次确认
                    rawContactId = cursor.getLong(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rawContactId;
    }

    /**
     * Reverses character by character; null stays null. Example: 123 gives 321.
     */
    private static String reverse(String original) {
        if (original == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = original.length() - 1; i >= 0; --i) {
            sb.append(original.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Opens the number editor for the selected row, titled with the row's label and filled with
     * its current number; the result comes back as case 2.
     */
    private void openCustomEditor() {
        if (selectedItemView != null && selectedItemView.getTag() instanceof PhoneItemHolder) {
            PhoneItemHolder holder = (PhoneItemHolder) selectedItemView.getTag();
            Intent intent = new Intent(activity, MinipageCustomStringActivity.class);
            intent.putExtra("activity_title", holder.nameView.getText());
            // 手机类型
            intent.putExtra("input_type", 3);
            intent.putExtra("activity_content", holder.phone.icon);
            activity.startActivityForResult(intent, requestBase * 100 + 2);
        }
    }

    /**
     * Holds one row's views and its record. The same listener handles a click on the row, which
     * opens the editor, and on its delete button, which removes the row.
     */
    private final class PhoneItemHolder implements OnClickListener {

        public ProfileRecord phone;
        public View          itemView;
        public ImageView     deleteButton;
        public TextView      nameView;
        public TextView      numberView;

        public PhoneItemHolder(ProfileRecord phone) {
            this.phone = phone;
            // Inflated against the container for layout parameters but not attached; each caller
            // sets the tag and adds the view itself.
            itemView = inflater.inflate(R.layout.layout_list_item_minipage_phone_settings,
                    container, false);
            nameView = (TextView) itemView.findViewById(R.id.phone_name);
            numberView = (TextView) itemView.findViewById(R.id.phone_number);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_phone);
            bindData();
            itemView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Shows the label and the number, or a placeholder text in a fixed ARGB colour when the
         * number is empty; called again after an edit to refresh the row.
         */
        private void bindData() {
            nameView.setText(phone.title);
            if (!TextUtils.isEmpty(phone.icon)) {
                numberView.setText(phone.icon);
                numberView.setTextColor(activity.getResources().getColor(R.color.profile_info_text_color));
            } else {
                numberView.setText(R.string.minipage_empty_tip2);
                numberView.setTextColor(0xFFCECECE);
            }
        }

        @Override
        public final void onClick(View view) {
            if (view.equals(itemView)) {
                selectedItemView = view;
                openCustomEditor();
            } else if (view.equals(deleteButton)) {
                // Only the view is removed; the record stays in items, so saveRelationships finds
                // it missing from the rows and deletes it.
                container.removeView(itemView);
                // After removal, the new last row regains the background without a divider, or the
                // empty view appears when no rows remain.
                if (container.getChildCount() > 0)
                    container.getChildAt(container.getChildCount() - 1)
                            .setBackgroundResource(
                                    R.drawable.bg_profile_item_center_trans_nodivider);
                else
                    emptyView.setVisibility(View.VISIBLE);
                setChanged();
            }
        }
    }

    public final long getRawContactId() {
        return rawContactId;
    }

    /**
     * Writes a new raw contact holding every row with a non-empty number and returns the first
     * such number, or null when there are none or the batch fails.
     */
    public final String createRawContact(String username) {
        final ArrayList<ProfileRecord> items = new ArrayList<ProfileRecord>();
        for (int i = 0, j = container.getChildCount(); i < j; i++) {
            View itemView = container.getChildAt(i);
            PhoneItemHolder holder = (PhoneItemHolder) itemView.getTag();
            if (!TextUtils.isEmpty(holder.phone.icon)) {
                items.add(holder.phone);
            }
        }
        if (items.size() == 0)
            return null;
        ContentResolver cr = activity.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts the raw contact with no account; every later insert takes its
        // RAW_CONTACT_ID from operation 0's result through a back reference.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null);
        operationList.add(builder.build());
        // 名字
        if (TextUtils.isEmpty(username)) {
            builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, items.get(0).icon);
            operationList.add(builder.build());
        } else {
            builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, username);
            operationList.add(builder.build());
        }
        for (int i = 0, j = items.size(); i < j; i++) {
            ProfileRecord item = items.get(i);
            String value = item.icon;
            String custom = item.title;
            int type = item.kind;
            // The label is added only for custom types, matching how saveRelationships stores
            // rows.
            if (item.kind == Phone.TYPE_CUSTOM) {
                builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, value).withValue(Phone.TYPE, type)
                        .withValue(Phone.LABEL, custom);

            } else {
                builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, value).withValue(Phone.TYPE, type);

            }
            operationList.add(builder.build());
        }
        try {
            // 应用操作
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
            return items.get(0).icon;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends a blank mobile row that is not in items, so saving treats it as new, and
     * createRawContact skips it while its number stays empty. It does not mark the editor changed.
     */
    public final void addEmptyPhoneRow() {
        ProfileRecord record = new ProfileRecord();
        record.kind = Phone.TYPE_MOBILE;
        record.title = activity.getString(R.string.phoneTypeMobile);

        PhoneItemHolder holder = new PhoneItemHolder(record);
        holder.itemView.setTag(holder);
        if (container.getChildCount() > 0)
            container.getChildAt(container.getChildCount() - 1).setBackgroundResource(
                    R.drawable.bg_profile_item_center_trans);
        else
            emptyView.setVisibility(View.GONE);
        // The new row becomes the last one, so it takes the background without a divider, while
        // the previous last row above gets the divider background.
        holder.itemView.setBackgroundResource(R.drawable.bg_profile_item_center_trans_nodivider);
        container.addView(holder.itemView);
    }
}
