/*
 * Shows a contact's profile fields as editable rows and lets the user fill, clear, add or delete
 * fields through helper activities. loadGroups builds the full field list from stored records
 * merged with default fields, and rebuildViews picks the featured subset and draws one ProfileItem
 * per featured entry. Taps on rows or on the add-more view start activities with request code
 * requestCodeBase * 100 + n. onActivityResult removes that offset and uses currentItem, set before
 * the launch, to know which entry to update. saveRelationships writes the result back to the host
 * activity and to storage, including entries deleted through add-more.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.findfriend.ProfileItem;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class MinipageProfileViewContainer implements View.OnClickListener, RelationshipSettingsView {
    private static final String TAG = MyProfileActivity.class.getSimpleName();
	/**
	 * Every field entry: fields that have been loaded, added or kept. Replaced by a new array
	 * whenever entries are added or removed.
	 */
	private MiniPageManager.ProfileEntry[] items;
	/**
	 * Entries currently drawn as rows. Recomputed by rebuildViews and used by the add-more click
	 * to leave out fields already shown.
	 */
	private MiniPageManager.ProfileEntry[] featuredItems;
    /**
     * Entry being edited while a helper activity is open. It is set before each launch and read
     * when the result comes back.
     */
    private MiniPageManager.ProfileEntry currentItem;
    /**
     * Entries deleted through the add-more screen. saveRelationships marks them deleted in
     * storage.
     */
    private ArrayList<MiniPageManager.ProfileEntry> removedItems = new ArrayList<MiniPageManager.ProfileEntry>();
    private Activity activity;
    private ViewGroup itemContainer;
    private TextView addMoreView;
    /**
     * Row view for each featured entry, keyed by entry key. It is cleared and refilled on every
     * rebuild, so it only holds entries that are on screen.
     */
    private HashMap<String, ProfileItem> itemViews = new HashMap<String, ProfileItem>();
    /**
     * Set by any edit, add or delete and reported by isDataChanged.
     */
    private boolean dirty = false;
    private String nickname;
    private View rootView;
    private int requestCodeBase;

    /**
     * rootView must contain profile_add_more and profile_container. The rebuild also looks up
     * profile_empty in it.
     */
    public MinipageProfileViewContainer(Activity activity, ViewGroup rootView, int requestCodeBase) {
        this.activity = activity;
        this.rootView = rootView;
        this.requestCodeBase = requestCodeBase;
        inflater = LayoutInflater.from(activity);

        addMoreView = (TextView) rootView.findViewById(R.id.profile_add_more);
        addMoreView.setOnClickListener(this);
        itemContainer = (ViewGroup) rootView.findViewById(R.id.profile_container);
    }
    
    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_add_more:
                ArrayList<String> strings = new ArrayList<String>();
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<Object> entries = new ArrayList<Object>();
                ArrayList<String> featuredKeys = new ArrayList<String>();
                // Keys of the rows on screen are collected first, so the add-more list offers only
                // fields not already shown.
                for (int i = 0; featuredItems != null && i < featuredItems.length; i++) {
                    featuredKeys.add(featuredItems[i].key);
                }
                for (int i = 0; items != null && i < items.length; i++) {
                    if (!featuredKeys.contains(items[i].key)) {
                        strings.add(items[i].value1);
                        keys.add(items[i].key);
                        entries.add(items[i]);
                    }
                }

                Intent intent = new Intent(activity, MinipageAddMoreActivity.class);
                intent.putExtra("title", activity.getString(R.string.minipage_add_profile));
                intent.putExtra("add_more_text", activity.getString(R.string.minipage_add_more_text));
                // "list" (labels) and "key_list" (keys) are parallel lists with the same index for
                // the same entry. With base 3 the request code is 309.
                intent.putExtra("list", strings);
                intent.putExtra("key_list", keys);
                activity.startActivityForResult(intent, requestCodeBase * 100 + 9);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search by key. Returns the first entry with an equal key, or null when none matches.
     * key must not be null.
     */
    private MiniPageManager.ProfileEntry findItem(String key) {
        for (MiniPageManager.ProfileEntry entry : items) {
            if (key.equals(entry.key)) {
                return entry;
            }
        }
        return null;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Strips the offset added at launch. For example, with base 3 a result for 307 becomes 7.
        // Results must therefore arrive with the code exactly as it was started.
        requestCode -= requestCodeBase * 100;
        String tag = TAG;
        String message = "requestCode:" + requestCode + ",resultCode:" + resultCode + "," + data;
        DebugLog.d();
        // A cancelled helper activity leaves every field and the dirty flag as they were.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // Result of the date picker opened from an existing row. The formatted date goes into
        // value3 and the visible row is updated in place, without a rebuild.
        if (requestCode == 7) {
            if (data == null) {
                return;
            }
            long millis = data.getLongExtra("set_at_time_data", 0);
            String str = MiniPageManager.formatDate(millis);
            // value3 gets "" when formatting yields null, while the row is given the raw result.
            if (currentItem != null) {
                currentItem.value3 = str != null ? str : "";
            }
            itemViews.get("sys_p_001").setInfo(str);
        } else if (requestCode == 8) {
            if (data == null) {
                return;
            }
            String str = data.getStringExtra("text");
            currentItem.value3 = str != null ? str : "";
            itemViews.get("sys_p_002").setInfo(str);
        } else if (requestCode == 6) {
            if (data == null) {
                return;
            }
            String newGroupName = data.getStringExtra("new_group_name");
            currentItem.value3 = newGroupName != null ? newGroupName : "";
            itemViews.get(currentItem.key).setInfo(newGroupName);
        } else if (requestCode == 9) {
            if (data == null) {
                return;
            }
            String choice = data.getStringExtra("result_text");
            String key = data.getStringExtra("result_key");
            String[] newItems = data.getStringArrayExtra("result_new_item");
            String[] deletedKeys = data.getStringArrayExtra("result_deleted_key");
            if (newItems != null && newItems.length > 0) {
                // Each new label gets a fresh key from buildCacheKey(1). If a new label equals the
                // chosen text, key is redirected to it, so the follow-up editor targets the new
                // entry.
                MiniPageManager.ProfileEntry[] temp = Arrays.copyOf(items, items.length + newItems.length);
                for (int i = 0; i < newItems.length; i++) {
                    MiniPageManager.ProfileEntry entry = new MiniPageManager.ProfileEntry();
                    entry.key = MiniPageManager.buildCacheKey(1);
                    entry.value1 = newItems[i];
                    temp[items.length + i] = entry;
                    if (entry.value1.equals(choice)) {
                        key = entry.key;
                    }
                }
                items = temp;
                dirty = true;
            }
            if (deletedKeys != null && deletedKeys.length > 0) {
                // temp is the same array as items here, so nulling a slot also marks it in items
                // for the compaction below.
                MiniPageManager.ProfileEntry[] temp = items;
                int count = 0;
                for (int i = 0; i < deletedKeys.length; i++) {
                    String dk = deletedKeys[i];
                    for (int j = 0; j < temp.length; j++) {
                        if (temp[j] != null && dk.equals(temp[j].key)) {
                            removedItems.add(temp[j]);
                            temp[j] = null;
                            itemViews.remove(dk);
                            count++;
                        }
                    }
                }
                // Compacts the surviving entries in order. For example, 5 entries with 2 deleted
                // leave a new array of 3.
                temp = new MiniPageManager.ProfileEntry[temp.length - count];
                for (int i = 0, index = 0; i < items.length && index < temp.length; i++) {
                    if (items[i] != null) {
                        temp[index++] = items[i];
                    }
                }
                items = temp;
                dirty = true;
            }

            if (TextUtils.isEmpty(choice)) {
                return;
            }
            // The follow-up codes 12, 13 and 14 differ from the row-edit codes 7, 8 and 2. Their
            // results rebuild the views, because the chosen field may not be on screen yet.
            if ("sys_p_001".equals(key)) { // 生日
                currentItem = findItem("sys_p_001");
                Intent intent = new Intent(activity, PickDateAndTimeActivity.class);
                // -1 is passed as the starting date, the same value the row editor uses when no
                // date can be parsed.
                intent.putExtra("set_at_time_data", -1L);
                intent.putExtra("pick_date_only", true);
                intent.putExtra("pick_no_limit", true);
                intent.putExtra("set_at_time_title", activity.getString(R.string.minipage_choose_date));
                activity.startActivityForResult(intent, requestCodeBase * 100 + 12);
            } else if ("sys_p_002".equals(key)) { // 地区
                currentItem = findItem("sys_p_002");
                Intent intent = new Intent(activity, LocationActivity.class);
                activity.startActivityForResult(intent, requestCodeBase * 100 + 13);
            } else if ("sys_p_000".equals(key)) { // 性别
                currentItem = findItem("sys_p_000");
                Intent intent = new Intent(activity, MenuActivity.class);
                String[] menuItems = new String[] {
                        activity.getString(R.string.minipage_sex_male),
                        activity.getString(R.string.minipage_sex_female),
                        activity.getString(R.string.minipage_sex_keep_secret),
                };
                intent.putExtra("menu_items", menuItems);
                activity.startActivityForResult(intent, requestCodeBase * 100 + 14);
            } else if (TextUtils.isEmpty(key)) {
                MiniPageManager.ProfileEntry entry = new MiniPageManager.ProfileEntry();
                entry.key = null;
                entry.value1 = choice;
                currentItem = entry;

                Intent intent = new Intent(activity, MinipageCustomStringActivity.class);
                intent.putExtra("activity_title", currentItem.value1);
                intent.putExtra("activity_content", currentItem.value3);
                if ("sys_p_006".equals(currentItem.key)) {
                    intent.putExtra("word_limit", 30);
                    intent.putExtra("is_email", true);
                } else if ("sys_p_007".equals(currentItem.key)) {
                    intent.putExtra("input_type", android.text.InputType.TYPE_CLASS_NUMBER);
                } else {
                    intent.putExtra("word_limit", 20);
                }
                activity.startActivityForResult(intent, requestCodeBase * 100 + 10);
            } else {
                // Existing entry chosen by key. The editor limits follow the same key rules as the
                // row editor.
                currentItem = findItem(key);
                
                Intent intent = new Intent(activity, MinipageCustomStringActivity.class);
                intent.putExtra("activity_title", currentItem.value1);
                intent.putExtra("activity_content", currentItem.value3);
                if ("sys_p_006".equals(currentItem.key)) {
                    intent.putExtra("word_limit", 30);
                    intent.putExtra("is_email", true);
                } else if ("sys_p_007".equals(currentItem.key)) {
                    intent.putExtra("input_type", android.text.InputType.TYPE_CLASS_NUMBER);
                } else {
                    intent.putExtra("word_limit", 20);
                }
                activity.startActivityForResult(intent, requestCodeBase * 100 + 10);
            }
        } else if (requestCode == 12) {
            if (data == null) {
                return;
            }
            long millis = data.getLongExtra("set_at_time_data", 0);
            String str = MiniPageManager.formatDate(millis);
            currentItem.value3 = str != null ? str : "";
            rebuildViews();
        } else if (requestCode == 13) {
            if (data == null) {
                return;
            }
            String str = data.getStringExtra("text");
            currentItem.value3 = str != null ? str : "";
            rebuildViews();
        } else if (requestCode == 10) {
            if (data == null) {
                return;
            }
            String newGroupName = data.getStringExtra("new_group_name");
            if (TextUtils.isEmpty(newGroupName)) {
                return;
            } else {
                currentItem.value3 = newGroupName;
            }
            // Only a new custom entry has an empty key. It gets a generated key and is appended to
            // items at this point, so discarded custom fields never reach items.
            if (TextUtils.isEmpty(currentItem.key)) {
                currentItem.key = MiniPageManager.buildCacheKey(1);
                MiniPageManager.ProfileEntry[] temp = Arrays.copyOf(items, items.length + 1);
                temp[temp.length - 1] = currentItem;
                items = temp;
            }
            rebuildViews();
        } else if (requestCode == 2) {
            int whichChoice = data.getIntExtra("menu_id", 2);
            String[] menuItems = new String[] {
                    activity.getString(R.string.minipage_sex_male),
                    activity.getString(R.string.minipage_sex_female),
                    activity.getString(R.string.minipage_sex_keep_secret),
            };
            currentItem.value3 = menuItems[whichChoice];
            itemViews.get("sys_p_000").setInfo(menuItems[whichChoice]);
        } else if (requestCode == 14) {
            int whichChoice = data.getIntExtra("menu_id", 2);
            String[] menuItems = new String[] {
                    activity.getString(R.string.minipage_sex_male),
                    activity.getString(R.string.minipage_sex_female),
                    activity.getString(R.string.minipage_sex_keep_secret),
            };
            currentItem.value3 = menuItems[whichChoice];
            rebuildViews();
        } else {
            return;
        }
        // Reached by every handled code that did not return early.
        dirty = true;
    }

    private void rebuildViews() {
        if (items == null) {
            return;
        }

        int filledCount = 0;
        int createdCount = 0;
        for (MiniPageManager.ProfileEntry entry: items) {
            if (!TextUtils.isEmpty(entry.value3)) {
                filledCount++;
            }
            if (!TextUtils.isEmpty(entry.value2)) {
                createdCount++;
            }
        }

        // If any entry has a value or a summary, the featured rows are exactly the entries with a
        // non-empty value3. This can be empty when only summaries exist.
        if (filledCount != 0 || createdCount != 0) {
            featuredItems = new MiniPageManager.ProfileEntry[filledCount];
            int index = 0;
            for (int i = 0; i < items.length; i++) {
                MiniPageManager.ProfileEntry entry = items[i];
                if (!TextUtils.isEmpty(entry.value3)) {
                    featuredItems[index++] = entry;
                }
            }
        } else {
            // With nothing filled, up to three of the keys sys_p_001, sys_p_003 and sys_p_006 are
            // featured in item order. For example, if only 001 and 006 exist, index ends at 2 and
            // the array is trimmed from 3 to 2.
            int featuredCount = Math.min(3, items.length);
            featuredItems = new MiniPageManager.ProfileEntry[featuredCount];
            int index = 0;
            for (int i = 0; i < items.length && index < featuredItems.length; i++) {
                MiniPageManager.ProfileEntry entry = items[i];
                if ("sys_p_001".equals(entry.key) || "sys_p_003".equals(entry.key) || "sys_p_006".equals(entry.key)) {
                    featuredItems[index++] = entry;
                }
            }
            if (index < featuredItems.length) {
                MiniPageManager.ProfileEntry[] temp2 = new MiniPageManager.ProfileEntry[index];
                for (int i = 0; i < index; i++) {
                    temp2[i] = featuredItems[i];
                }
                featuredItems = temp2;
            }
        }

        // Views and the key map are rebuilt from scratch. The empty placeholder is shown until at
        // least one row is added below.
        itemViews.clear();
        itemContainer.removeAllViews();
        rootView.findViewById(R.id.profile_empty).setVisibility(View.VISIBLE);

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                MiniPageManager.ProfileEntry entry = (MiniPageManager.ProfileEntry) v.getTag();
                dirty = true;
                currentItem = entry;
                // The date field opens the picker at the stored date. The request code is 7.
                if ("sys_p_001".equals(entry.key)) {
                    intent = new Intent(activity, PickDateAndTimeActivity.class);
                    long dateMillis = -1;
                    ProfileItem item = itemViews.get("sys_p_001");
                    if (item != null) {
                        MiniPageManager.ProfileEntry e = (MiniPageManager.ProfileEntry) item.getTag();
                        if (e != null && !TextUtils.isEmpty(e.value3)) {
                            // Parses value3 as year-month-day. Calendar months are zero-based, so
                            // "1990-05-17" gives set(1990, 4, 17). The time of day stays that of
                            // the current moment. Anything not split into three parts leaves -1.
                            String[] array = e.value3.split("-");
                            if (array.length == 3) {
                                int year = Integer.parseInt(array[0]);
                                int month = Integer.parseInt(array[1]) - 1;
                                int day = Integer.parseInt(array[2]);
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);
                                dateMillis = calendar.getTimeInMillis();
                            }
                        }
                    }
                    intent.putExtra("set_at_time_data", dateMillis);
                    intent.putExtra("pick_date_only", true);
                    intent.putExtra("pick_no_limit", true);
                    intent.putExtra("set_at_time_title", activity.getString(R.string.minipage_choose_date));
                    activity.startActivityForResult(intent, requestCodeBase * 100 + 7);
                } else if ("sys_p_002".equals(entry.key)) {
                    intent = new Intent(activity, LocationActivity.class);
                    activity.startActivityForResult(intent, requestCodeBase * 100 + 8);
                } else if ("sys_p_000".equals(entry.key)) { //性别
                    intent = new Intent(activity, MenuActivity.class);
                    String[] menuItems = new String[] {
                            activity.getString(R.string.minipage_sex_male),
                            activity.getString(R.string.minipage_sex_female),
                            activity.getString(R.string.minipage_sex_keep_secret),
                    };
                    intent.putExtra("menu_items", menuItems);
                    activity.startActivityForResult(intent, requestCodeBase * 100 + 2);
                } else {
                    intent = new Intent(activity, MinipageCustomStringActivity.class);
                    intent.putExtra("activity_title", entry.value1);
                    intent.putExtra("activity_content", entry.value3);
                    if ("sys_p_006".equals(entry.key)) {
                        intent.putExtra("word_limit", 30);
                        intent.putExtra("is_email", true);
                    } else if ("sys_p_007".equals(entry.key)) {
                        intent.putExtra("input_type", android.text.InputType.TYPE_CLASS_NUMBER);
                    } else {
                        intent.putExtra("word_limit", 20);
                    }
                    activity.startActivityForResult(intent, requestCodeBase * 100 + 6);
                }
            }
        };

        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiniPageManager.ProfileEntry entry = (MiniPageManager.ProfileEntry) v.getTag();
                dirty = true;

                String key = entry.key;
                ArrayList<MiniPageManager.ProfileEntry> temp = new ArrayList<MiniPageManager.ProfileEntry>();
                // The entry's value3 is cleared when its key is in items. The array is then
                // rebuilt with the same entries in the same order, so the entry stays in items but
                // empty values can drop it from the featured rows on rebuild.
                for (int i = 0; i < items.length; i++) {
                    if (key.equals(items[i].key)) {
                        entry.value3 = "";
                    }
                    temp.add(items[i]);
                }
                items = new MiniPageManager.ProfileEntry[temp.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = temp.get(i);
                }

                rebuildViews();
            }
        };

        // profileItem ends as the last row added, which gets the background without a divider.
        ProfileItem profileItem = null;
        for (int i = 0; i < featuredItems.length; i++) {
            MiniPageManager.ProfileEntry entry = featuredItems[i];
            profileItem = new ProfileItem(activity);
            profileItem.setType(entry.value1);
            profileItem.setInfo(entry.value3);
            profileItem.getWidget().setImageResource(R.drawable.selector_btn_minipage_delete);
            profileItem.getWidget().setVisibility(View.VISIBLE);
            profileItem.getWidget().setOnClickListener(deleteListener);
            // Every featured row gets the same delete widget, edit listener and background,
            // whatever its key.
            if ("sys_p_001".equals(entry.key) || "sys_p_000".equals(entry.key)) {
            } else if ("sys_p_002".equals(entry.key)) {
            }
            profileItem.setOnClickListener(editListener);
            profileItem.setBackgroundResource(R.drawable.bg_profile_item_center_trans);
            profileItem.setTag(entry);
            profileItem.getWidget().setTag(entry);
            itemViews.put(entry.key, profileItem);
            itemContainer.addView(profileItem);
            
            rootView.findViewById(R.id.profile_empty).setVisibility(View.GONE);
        }
        if (profileItem != null) {
            profileItem.setBackgroundResource(R.drawable.bg_profile_item_center_trans_nodivider);
        }
    }

	@Override
	public final void loadGroups(String account) {
        // Reads stored records for the account and keeps only names starting with sys_p_. A null
        // result is treated as no records.
        ArrayList<ProfileRecord> cursor = MiniPageContactHelper.getContactExtras(new TagEntry(account, null));
        if (cursor == null) {
            cursor = new ArrayList<ProfileRecord>();
        }
        ArrayList<ProfileRecord> list = new ArrayList<ProfileRecord>();
        for (int i = 0; i < cursor.size(); i++) {
            ProfileRecord fieldRow = cursor.get(i);
            if (fieldRow.name.startsWith("sys_p_")) {
                list.add(fieldRow);
            }
        }
        MiniPageManager.ProfileEntry[] groupEntries = new MiniPageManager.ProfileEntry[list.size()];
        for (int i = 0; i < list.size(); i++) {
            MiniPageManager.ProfileEntry entry = new MiniPageManager.ProfileEntry();
            ProfileRecord fieldRow = list.get(i);
            // Record fields map to entries as name to key, title to value1, summary to value2 and
            // icon to value3. saveRelationships writes them back the same way.
            entry.key = fieldRow.name;
            entry.value1 = fieldRow.title;
            entry.value2 = fieldRow.summary;
            entry.value3 = fieldRow.icon;
            groupEntries[i] = entry;
        }
        // Sorted by the entries' natural ordering before each default group is merged in with
        // mergeSortedFields.
        Arrays.sort(groupEntries);
        
	    ArrayList<MiniPageManager.ProfileEntry[]> defaultList = MiniPageManager.getDefaultProfileFields(activity);
	    for (int i = 0; i < defaultList.size(); i++) {
	        MiniPageManager.ProfileEntry[] defaultGroupEntries = defaultList.get(i);
            groupEntries = MiniPageManager.mergeSortedFields(defaultGroupEntries, groupEntries);
	    }
	    this.items = groupEntries;
	    
	    // A non-empty nickname overrides the stored value of sys_p_003. setNickname must therefore
	    // be called before loadGroups. Views are not drawn here, so refreshGroupViews must follow.
	    if (!TextUtils.isEmpty(nickname) && items != null) {
            for (int i = 0; i < items.length; i++) {
                MiniPageManager.ProfileEntry entry = items[i];
                if ("sys_p_003".equals(entry.key)) {
                    entry.value3 = nickname;
                }
            }
	    }
	}
	
	@Override
	public final void refreshGroupViews() {
		rebuildViews();
	}
	
	LayoutInflater inflater;

    @Override
    public final boolean isDataChanged() {
        return dirty;
    }
	
	@Override
	public final void saveRelationships(String account, String label) {
	    Intent data = new Intent();
        // The host activity's result carries every entry as JSON wrapped in square brackets.
        data.putExtra("data", "[" + MiniPageManager.profileFieldsToJson(items) + "]");
        activity.setResult(Activity.RESULT_OK, data);
        
	    TagEntry tagEntry = new TagEntry(account, label);
	    ArrayList<ProfileRecord> values = new ArrayList<ProfileRecord>();
	    // Every entry in items is saved under the account and label, including entries whose value
	    // is empty.
	    for (int i = 0; i < items.length; i++) {
            MiniPageManager.ProfileEntry entry = items[i];
            ProfileRecord record = new ProfileRecord();
            record.name = entry.key;
            record.title = entry.value1;
            record.icon = entry.value3;
            record.summary = entry.value2;
            values.add(record);
        }
	    MiniPageContactHelper.saveContactExtras(tagEntry, values);
	    
        // Records for entries deleted through add-more carry only the name and are marked deleted
        // under the same account and label.
        for (int i = 0; i < removedItems.size(); i++) {
            MiniPageManager.ProfileEntry entry = removedItems.get(i);
            ProfileRecord record = new ProfileRecord();
            record.name = entry.key;
	        MiniPageContactHelper.markContactExtraDeleted(tagEntry, record);
        }
	}
}
