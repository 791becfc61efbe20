/*
 * Plain holder for one reward entry, filled by RecordsCallback from a rewardRecords object.
 */
package com.quararex.qp.api.reward;

public final class RewardRecord {
	public String extra;
	public String name;
	public long timestamp;
	public double price;
	public String picUrl;
	public String sdid;
	public String toName;
	public String toSdid;
	public String toPicUrl;
}
