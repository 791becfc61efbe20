/*
 * Removes a post from both places it can be stored: the pending-publish table, matched on
 * publish_timestamp, and the cached resource table, matched on resource_post_time. Both deletes
 * always run, and a table with no matching row is left unchanged.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Context;

import com.quararex.youni.providers.WinePublishPendingContracts;
import com.quararex.youni.providers.WineResourceContracts;

/**
 * 自己时间线上在删除帖子时涉及在发送未遂表和接口结果缓存表两个数据源进行删除，该类提供了协助删除的函数
 */
public final class TimelineCleaner {

	/**
	 * 删除指定唯一标识(时间戳)的帖子. 在时间线删除帖子时, 含两个数据源的删除, 其一帖子来自接口拉取缓存表,
	 * 其二可能来自未提交帖子发送未遂表, 在此封装了删除对两个数据源的处理
	 */
	public static void deleteByTimestamp(Context context, long postedTimestamp) {
		context.getContentResolver().delete(WinePublishPendingContracts.WinePublishPendingTable.uri,
				"publish_timestamp=?", new String[] { String.valueOf(postedTimestamp) });
		context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri,
				"resource_post_time=?", new String[] { String.valueOf(postedTimestamp) });
	}
}
