/*
 * Edits which relationship groups a contact belongs to and which people each group links to, shown
 * as rows inside a container view. loadGroups reads the stored groups and refreshGroupViews draws
 * them. The add-more button and row taps start MinipageAddMoreActivity or ContactSelectActivity,
 * whose results return through onActivityResult. Custom labels persist in UI preferences as one
 * string joined by "#-#". saveRelationships compares the rows on screen with the loaded groups and
 * writes additions, deletions and member changes through MiniPageContactHelper.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class RelationshipSettingsPanel implements OnClickListener, RelationshipSettingsView {
	/**
	 * Built-in labels are read once when the class loads, so AppContext must already exist by
	 * then.
	 */
	private static final String[] defaultRelations = { 
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_father),//父亲
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_mother),//母亲
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_lover),//恋人
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_children),//儿女
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_workmate),//同事
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_leader),//上级
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_friend),//朋友
		AppContext.getInstance().getString(R.string.minipage_relationship_settings_default_business)//商务
	};

	private Activity activity;
	private ViewGroup container;
	private TextView addMoreButton;
	private TextView emptyView;
	/**
	 * Groups as loaded. saveRelationships removes entries from this list while comparing, so it no
	 * longer matches storage afterwards.
	 */
	private ArrayList<TagGroup> relationshipGroups;
	/**
	 * Groups whose member list changed in this session, each listed at most once.
	 */
	private ArrayList<TagGroup> modifiedGroups;
	/**
	 * The row whose group receives the next contact-picker result.
	 */
	private View pendingItemView;
	private LayoutInflater inflater;
	/**
	 * Set by any add, delete or member change, and never reset in this class.
	 */
	private boolean dataChanged;
	/**
	 * Request codes are requestCodeBase*100 plus 1 for the label picker or plus 2 for the contact
	 * picker, which gives 101 and 102 with the fixed base.
	 */
	private int requestCodeBase;
	
	public RelationshipSettingsPanel(Activity activity, View container, int requestCodeBase) {
		relationshipGroups = new ArrayList<TagGroup> ();
		modifiedGroups = new ArrayList<TagGroup> ();
		this.activity = activity;
		this.container = (ViewGroup) container.findViewById(R.id.circle_container);
		// the passed base is ignored; request codes always use base 1
		this.requestCodeBase = 1;
		inflater = LayoutInflater.from(activity);
		addMoreButton = (TextView) container.findViewById(R.id.circle_add_more);
		addMoreButton.setOnClickListener(this);
		emptyView = (TextView) container.findViewById(R.id.circle_empty);
	}
	
	@Override
	public final void refreshGroupViews() { 
		container.removeAllViews();
		int count = relationshipGroups.size();
		if (count > 0) {
			emptyView.setVisibility(View.GONE);
			for (int i = 0; i < count; i ++) { 
				TagGroup group = relationshipGroups.get(i);
				RelationshipItemView itemView = new RelationshipItemView(group);
				itemView.itemView.setTag(itemView);
				container.addView(itemView.itemView);
			}
			View lastView = container.getChildAt(container.getChildCount() - 1);
			lastView.setBackgroundResource(R.drawable.bg_profile_item_center_trans_nodivider);
		}
	}

	@Override
	public final void loadGroups(String number) {
		relationshipGroups.clear();
		modifiedGroups.clear();
		TagEntry entry = new TagEntry(number, null);
		// A null result from the helper becomes an empty list, so the other methods can iterate
		// without null checks.
		relationshipGroups = MiniPageContactHelper.getRelationshipGroups(entry);
		if (null == relationshipGroups) { 
			relationshipGroups = new ArrayList<TagGroup> ();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Maps the request code back to 1 or 2 by subtracting base*100. For example, 102 - 100 =
		// 2.
		switch (requestCode - requestCodeBase * 100){ 
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String[] newItems = data.getStringArrayExtra("result_new_item");
				String[] deletedItems = data.getStringArrayExtra("result_deleted_item");
				SharedPreferences uip = PreferencesHelper.getUiPreferences((Context) activity);
				String relations = uip.getString("minipage_custom_relationship", "");
				// An empty preference splits into one empty string, which the rejoin below skips.
				// Keying the map by label drops duplicate labels.
				String[] rels = relations.split("#-#");
				HashMap<String, Integer> cache = new HashMap<String, Integer>();
				for (int i = 0; i < rels.length; i ++) { 
					cache.put(rels[i], i);
				}
				boolean modified = false;
				if (null != deletedItems) { 
					for (int i = 0; i < deletedItems.length; i ++) { 
						cache.remove(deletedItems[i]);
						modified = true;
					}
				}
				if (null != newItems) { 
					for (int i = 0; i < newItems.length; i ++) { 
						// The map's values are never read; only its keys matter.
						cache.put(newItems[i], i);
						modified = true;
					}
				}
				if (modified) { 
					boolean firstElem = true;
					String newRelations = "";
					// Labels are rejoined in HashMap iteration order, which need not match the
					// previously stored order. For example, "Coach" and "Tutor" may come out as
					// "Coach#-#Tutor" or "Tutor#-#Coach".
					for (String key : cache.keySet()) { 
						if (TextUtils.isEmpty(key)) { 
							continue;
						} else if (firstElem) { 
							newRelations += key;
							firstElem = false;
						} else{ 
							newRelations += "#-#" + key;
						}
					}
					uip.edit().putString("minipage_custom_relationship", newRelations).commit();
				}
			
				// The chosen label becomes a new, empty group row at the end of the list. The
				// previous last row switches to the divider background, the new row takes the
				// no-divider background, and the contact picker opens for it right away.
				String newRelation = data.getStringExtra("result_text");
				if (!TextUtils.isEmpty(newRelation)) { 
					TagGroup group = new TagGroup();
					group.label = newRelation;
					RelationshipItemView itemView = new RelationshipItemView(group);
					itemView.itemView.setTag(itemView);
					if (container.getChildCount() > 0) {
						container.getChildAt(container.getChildCount() - 1).setBackgroundResource(R.drawable.bg_profile_item_center_trans);
					} else { 
						emptyView.setVisibility(View.GONE);
					}
					itemView.itemView.setBackgroundResource(R.drawable.bg_profile_item_center_trans_nodivider);
					container.addView(itemView.itemView);
					dataChanged = true;
					pendingItemView = itemView.itemView;
					openContactPicker();
				}
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				String[] numbers = data.getStringArrayExtra("recipients_numbers");
				String[] names = data.getStringArrayExtra("recipients_names");
				ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
				// numbers and names are read as parallel arrays; index i of each forms one entry.
				for (int i = 0, count = numbers.length; i < count; i ++) { 
					entries.add(new TagEntry(numbers[i], names[i]));
				}
				if (null != pendingItemView && pendingItemView.getTag() instanceof RelationshipItemView) { 
					RelationshipItemView itemView = (RelationshipItemView) pendingItemView.getTag();
					// The picker result replaces the group's whole member list.
					itemView.group.entries = entries;
					itemView.updateTexts();
					if (!modifiedGroups.contains(itemView.group)) { 
						modifiedGroups.add(itemView.group);
						dataChanged = true;
					}
				}
			}
			break;
		}
	}

	@Override
	public final void onClick(View view) { 
		switch(view.getId()){ 
		// Offers the built-in labels, tagged "sys_p_", followed by the stored custom ones, tagged
		// "sys_p__". A new custom label is limited to 6 characters.
		case R.id.circle_add_more:
			Intent intent = new Intent(activity, MinipageAddMoreActivity.class);
			intent.putExtra("title", activity.getString(R.string.minipage_relationship_settings_add_group));
			intent.putExtra("add_more_text", activity.getString(R.string.minipage_relationship_settings_add_custom_group));
			intent.putExtra("add_more_text_limit", 6);
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<String> keyList = new ArrayList<String>();
			for (int i = 0, count = defaultRelations.length; i < count; i ++) { 
				list.add(defaultRelations[i]);
				keyList.add("sys_p_");
			}
			SharedPreferences uip = PreferencesHelper.getUiPreferences((Context) activity);
			String relations = uip.getString("minipage_custom_relationship", "");
			if (!TextUtils.isEmpty(relations)) { 
				String[] rels = relations.split("#-#");
				for (int i = 0; i < rels.length; i ++ ) { 
					list.add(rels[i]);
					keyList.add("sys_p__");
				}
			}
			intent.putExtra("list", list);
			intent.putExtra("key_list", keyList);
			activity.startActivityForResult(intent, requestCodeBase * 100 + 1);
			break;
		}
	}
	
	/**
	 * One row per group; the row's view keeps this object as its tag.
	 */
	private final class RelationshipItemView implements OnClickListener {
		public TagGroup group;
		public TextView nameView;
		public TextView contactView;
		public ImageView deleteButton;
		public View itemView;
		
		public RelationshipItemView(TagGroup group) { 
			this.group = group;
			itemView = inflater.inflate(R.layout.layout_list_item_minipage_relationship_settings, container, false);
			nameView = (TextView) itemView.findViewById(R.id.relationship_name);
			contactView = (TextView) itemView.findViewById(R.id.relationship_contact);
			deleteButton = (ImageView) itemView.findViewById(R.id.delete_relationship);
			updateTexts();
			itemView.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
		}
		
		/**
		 * Builds the member text by prefixing each name with two spaces and then dropping one
		 * leading space. For "Ann" and "Bo" the result is " Ann  Bo". Each name is the entry's
		 * label, else the display name resolved from its key, else the key itself.
		 */
		private void updateTexts() { 
			nameView.setText(activity.getString(R.string.minipage_relationship_settings_relationship_name, group.label));
			String contacts = "";
			for (int i = 0, count = group.entries.size(); i < count; i ++) { 
				TagEntry entry = group.entries.get(i);
				if (!TextUtils.isEmpty(entry.getLabel())) { 
					contacts += "  " + entry.getLabel();
				} else { 
					String nickName = ContactNameResolver.getInstance().getDisplayName(activity, entry.getKey());
					if(TextUtils.isEmpty(nickName))
						nickName= entry.getKey();
					contacts += "  " + nickName;
				}
			}
			if (!TextUtils.isEmpty(contacts)) { 
				contacts = contacts.substring(1);
			}
			contactView.setText(contacts);
		} 

		@Override
		public final void onClick(View v) { 
			// Tapping the row reopens the picker for this group. Tapping delete removes the row
			// and then either restyles the new last row or shows the empty view. saveRelationships
			// reads only rows still in the container, so the deleted group counts as removed.
			if (v.equals(itemView)) { 
				pendingItemView = v;
				openContactPicker();
			} else if (v.equals(deleteButton)) { 
				container.removeView(itemView);
				modifiedGroups.remove(group);
				if (container.getChildCount() > 0) { 
					container.getChildAt(container.getChildCount() - 1).setBackgroundResource(R.drawable.bg_profile_item_center_trans_nodivider);
				} else { 
					emptyView.setVisibility(View.VISIBLE);
				}
				dataChanged = true;
			}
		} 
	}
	
	/**
	 * Preselects the group's current numbers, up to 10 people. Nothing happens if pendingItemView
	 * is not a row.
	 */
	private void openContactPicker() { 
		if (null != pendingItemView && pendingItemView.getTag() instanceof RelationshipItemView) { 
			RelationshipItemView itemView = (RelationshipItemView) pendingItemView.getTag();
			Intent intent = new Intent(activity, ContactSelectActivity.class);
			intent.putExtra("title", activity.getString(R.string.minipage_circle_choose_person));
			intent.putExtra("is_fitler", false);
			intent.putExtra("has_muc", false);
			intent.putExtra("max_count", 10);
			int count = itemView.group.entries.size();
			String[] numbers = new String [count];
			for (int i = 0; i < count; i ++) { 
				numbers[i] = itemView.group.entries.get(i).getKey();
			}
			intent.putExtra("recipients_numbers", numbers);
			activity.startActivityForResult(intent, requestCodeBase * 100 + 2);
		}
	}

	@Override
	public final boolean isDataChanged() { 
		return dataChanged;
	}

	@Override
	public final void saveRelationships(String number, String name) {
		ArrayList<TagGroup> newGroups = new ArrayList<TagGroup>();
		for (int i = 0, count = container.getChildCount(); i < count; i ++) { 
			RelationshipItemView itemView = (RelationshipItemView) container.getChildAt(i).getTag();
			newGroups.add(itemView.group);
		}
		// The index advances only when nothing was removed, because remove shifts the later items
		// down.
		for (int i = 0; i < relationshipGroups.size();) { 
			TagGroup group = relationshipGroups.get(i);
			if (newGroups.contains(group)) { 
				relationshipGroups.remove(group);
				newGroups.remove(group);
			} else { 
				i ++;
			}
		}
		int count = newGroups.size();
		for (int i = 0; i < count; i ++) { 
			TagGroup group = newGroups.get(i);
			TagEntry contact = new TagEntry(number,name);
			MiniPageContactHelper.saveRelationshipGroup(contact, group, true);
		}
		count = relationshipGroups.size();
		for (int i = 0; i < count; i ++) { 
			TagGroup group = relationshipGroups.get(i);
			TagEntry contact = new TagEntry(number,name);
			MiniPageContactHelper.markRelationshipDeleted(contact, group);
		}
		count = modifiedGroups.size();
		for (int i = 0; i < count; i ++) { 
			TagGroup group = modifiedGroups.get(i);
			TagEntry contact = new TagEntry(number,name);
			MiniPageContactHelper.updateRelationshipGroup(contact, group, true);
		}
	}
}
