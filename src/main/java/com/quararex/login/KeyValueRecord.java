package com.quararex.login;

public final class KeyValueRecord {
	private String key;
	private long timestamp;
	private String value;
	private int type;

	public KeyValueRecord(String key, String value, long timestamp, int type) {
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
		this.type = type;
	}

	/**
	 * The timestamp argument is ignored: type 1 records always store 0.
	 */
	public static KeyValueRecord createType1(String key, String value,
			long timestamp) {
		return new KeyValueRecord(key, value, 0L, 1);
	}

	public static KeyValueRecord createType2(String key, String value,
			long timestamp) {
		return new KeyValueRecord(key, value, timestamp, 2);
	}

	public final String getKey() {
		return key;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String getValue() {
		return value;
	}

	public final int getType() {
		return type;
	}

	public final boolean isTypeOne() {
		return type == 1;
	}

	/**
	 * No factory here builds type 3; such records come from the constructor.
	 */
	public final boolean isTypeThree() {
		return type == 3;
	}
}
