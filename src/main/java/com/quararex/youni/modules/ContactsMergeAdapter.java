package com.quararex.youni.modules;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several list adapters and views into one list, in the order they are added. Each added
 * adapter, header view or group of views is one section, numbered from 0 in that order, and is in
 * the list from the start. As the contacts tab calls them, enableSection and showAdapter take a
 * section out of the list, disableSection and hideAdapter put it back, and isAdapterShown tells
 * whether an adapter is out.
 */
public class ContactsMergeAdapter extends BaseAdapter {

	private static final class Section {
		final ListAdapter adapter;
		boolean shown;
		// For views: whether their rows can be clicked; adapters answer for themselves.
		final Boolean viewsEnabled;

		Section(ListAdapter adapter, boolean shown, Boolean viewsEnabled) {
			this.adapter = adapter;
			this.shown = shown;
			this.viewsEnabled = viewsEnabled;
		}
	}

	private final ArrayList<Section> sections = new ArrayList<Section>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public final void addAdapter(ListAdapter adapter) {
		sections.add(new Section(adapter, true, null));
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public final void addHeaderView(View view) {
		ArrayList<View> views = new ArrayList<View>(1);
		views.add(view);
		sections.add(new Section(new ViewListAdapter(views), true, Boolean.FALSE));
		notifyDataSetChanged();
	}

	public final void addView(View view, boolean enabled) {
		ArrayList<View> views = new ArrayList<View>(1);
		views.add(view);
		addViews(views, enabled);
	}

	/**
	 * The views form one section; enabled tells whether their rows can be clicked.
	 */
	public final void addViews(List<View> views, boolean enabled) {
		sections.add(new Section(new ViewListAdapter(views), true, Boolean.valueOf(enabled)));
		notifyDataSetChanged();
	}

	public void showAdapter(ListAdapter adapter) {
		setListed(adapter, false);
	}

	public void hideAdapter(ListAdapter adapter) {
		setListed(adapter, true);
	}

	public final boolean isAdapterShown(ListAdapter adapter) {
		int index = indexOf(adapter);
		return index >= 0 && !sections.get(index).shown;
	}

	public final void enableSection(int section) {
		setShown(section, false);
	}

	public final void disableSection(int section) {
		setShown(section, true);
	}

	/**
	 * Hides the given section.
	 */
	public final void updateState(int section) {
		setShown(section, false);
	}

	final void setListed(ListAdapter adapter, boolean listed) {
		setShown(indexOf(adapter), listed);
	}

	final boolean isListed(ListAdapter adapter) {
		int index = indexOf(adapter);
		return index >= 0 && sections.get(index).shown;
	}

	private int indexOf(ListAdapter adapter) {
		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).adapter == adapter) {
				return i;
			}
		}
		return -1;
	}

	private void setShown(int section, boolean shown) {
		if (section < 0 || section >= sections.size()) {
			return;
		}
		Section s = sections.get(section);
		if (s.shown != shown) {
			s.shown = shown;
			notifyDataSetChanged();
		}
	}

	/**
	 * The adapter of the shown section that holds the position, or null when it is past the end.
	 */
	public final ListAdapter getAdapterForPosition(int position) {
		for (Section s : sections) {
			if (!s.shown) {
				continue;
			}
			int size = s.adapter.getCount();
			if (position < size) {
				return s.adapter;
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Section s : sections) {
			if (s.shown) {
				total += s.adapter.getCount();
			}
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Section s : sections) {
			if (!s.shown) {
				continue;
			}
			int size = s.adapter.getCount();
			if (position < size) {
				return s.adapter.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Section s : sections) {
			if (!s.shown) {
				continue;
			}
			int size = s.adapter.getCount();
			if (position < size) {
				return s.adapter.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Section s : sections) {
			total += s.adapter.getViewTypeCount();
		}
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Section s : sections) {
			if (s.shown) {
				int size = s.adapter.getCount();
				if (position < size) {
					int type = s.adapter.getItemViewType(position);
					return type < 0 ? type : typeOffset + type;
				}
				position -= size;
			}
			typeOffset += s.adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Section s : sections) {
			if (!s.shown) {
				continue;
			}
			int size = s.adapter.getCount();
			if (position < size) {
				return s.viewsEnabled != null ? s.viewsEnabled.booleanValue() : s.adapter.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Section s : sections) {
			if (!s.shown) {
				continue;
			}
			int size = s.adapter.getCount();
			if (position < size) {
				return s.adapter.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
