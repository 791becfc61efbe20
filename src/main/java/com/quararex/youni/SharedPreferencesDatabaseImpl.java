package com.quararex.youni;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.quararex.youni.providers.YouniContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preferences kept in the preferences table (name, value) of the YouniStructs provider, so that
 * they go with the app's database. Values are stored as text.
 */
public final class SharedPreferencesDatabaseImpl implements SharedPreferences {
	private static SharedPreferencesDatabaseImpl instance;
	private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<OnSharedPreferenceChangeListener>();

	private SharedPreferencesDatabaseImpl() {
	}

	public static synchronized SharedPreferencesDatabaseImpl getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesDatabaseImpl();
		}
		return instance;
	}

	private static ContentResolver resolver() {
		return AppContext.getInstance().getContentResolver();
	}

	private static String read(String key) {
		Cursor cursor = resolver().query(YouniContracts.PreferencesTable.uri,
				new String[] { "value" }, "name = ?", new String[] { key }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public Map<String, ?> getAll() {
		Map<String, String> all = new HashMap<String, String>();
		Cursor cursor = resolver().query(YouniContracts.PreferencesTable.uri,
				new String[] { "name", "value" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					all.put(cursor.getString(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return all;
	}

	public String getString(String key, String defValue) {
		String value = read(key);
		return value == null ? defValue : value;
	}

	public Set<String> getStringSet(String key, Set<String> defValues) {
		throw new UnsupportedOperationException("string sets are not kept in the database");
	}

	public int getInt(String key, int defValue) {
		String value = read(key);
		try {
			return value == null ? defValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public long getLong(String key, long defValue) {
		String value = read(key);
		try {
			return value == null ? defValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public float getFloat(String key, float defValue) {
		String value = read(key);
		try {
			return value == null ? defValue : Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = read(key);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	public boolean contains(String key) {
		return read(key) != null;
	}

	public Editor edit() {
		return new DatabaseEditor();
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private final class DatabaseEditor implements Editor {
		/** New values by key; null removes the key. */
		private final Map<String, String> changes = new HashMap<String, String>();
		private boolean clear;

		public Editor putString(String key, String value) {
			changes.put(key, value);
			return this;
		}

		public Editor putStringSet(String key, Set<String> values) {
			throw new UnsupportedOperationException("string sets are not kept in the database");
		}

		public Editor putInt(String key, int value) {
			return putString(key, String.valueOf(value));
		}

		public Editor putLong(String key, long value) {
			return putString(key, String.valueOf(value));
		}

		public Editor putFloat(String key, float value) {
			return putString(key, String.valueOf(value));
		}

		public Editor putBoolean(String key, boolean value) {
			return putString(key, String.valueOf(value));
		}

		public Editor remove(String key) {
			return putString(key, null);
		}

		public Editor clear() {
			clear = true;
			return this;
		}

		public boolean commit() {
			ContentResolver resolver = resolver();
			if (clear) {
				resolver.delete(YouniContracts.PreferencesTable.uri, null, null);
			}
			for (Map.Entry<String, String> change : changes.entrySet()) {
				String[] name = new String[] { change.getKey() };
				if (change.getValue() == null) {
					resolver.delete(YouniContracts.PreferencesTable.uri, "name = ?", name);
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("value", change.getValue());
				if (resolver.update(YouniContracts.PreferencesTable.uri, values, "name = ?", name) <= 0) {
					values.put("name", change.getKey());
					resolver.insert(YouniContracts.PreferencesTable.uri, values);
				}
			}
			List<OnSharedPreferenceChangeListener> notify;
			synchronized (listeners) {
				notify = new ArrayList<OnSharedPreferenceChangeListener>(listeners);
			}
			for (String key : changes.keySet()) {
				for (OnSharedPreferenceChangeListener listener : notify) {
					listener.onSharedPreferenceChanged(SharedPreferencesDatabaseImpl.this, key);
				}
			}
			return true;
		}

		public void apply() {
			commit();
		}
	}
}
