/*
 * Holds one plugin row, filled by readFromCursor from a cursor queried with PROJECTION, and
 * derives status checks such as installable, local and updatable from installSource, downloadState
 * and its flags. compareTo orders plugins by sortKey, then orderNum. performAction brings the
 * download state in line with the file on disk and the download progress, through PluginUtils and
 * PluginDownloadManager.
 */
package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;

public final class PluginInfo extends PluginBase implements Serializable, Comparable {
    private static final long serialVersionUID = 5865991982135698655L;
    /**
     * readFromCursor reads by index, so the column at each position here must stay the one it
     * assigns at that index.
     */
    public static final String[] PROJECTION = {"_id", "a_p_id", "p_n", "v_c", "i_u", "d_u", "s", "order_num", "d_s", "d_times",
            "hot", "new", "recommend", "e_d1", "e_d2", "n", "d", "i_i_us", "u_d", "summary", "category",
            "is_Install_Visible", "e_d4", "e_d5"};
    public static final String[] SUMMARY_PROJECTION = {"p_n", "v_c", "i_u", "order_num", "n", "summary", "d_s", "a_p_id"};
    public int installSource;
    public int id;
    public int appId;
    public String packageName;
    public int versionCode;
    public String iconUrl;
    public String downloadUrl;
    public int fileSize;
    public int orderNum;
    public int downloadState;
    public String extraInfo;
    public int downloadCount;
    public boolean isHot;
    public boolean isNew;
    public boolean isRecommended;
    public int extraData1;
    public long sortKey;
    public String extraData4;
    public int category;
    public boolean isInstallVisible;
    public String title;
    public String description;
    public String imageUrls;
    public String updateDescription;
    public String summary;
    public int category2;

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        PluginInfo pluginInfo = (PluginInfo) obj;
        if (this.sortKey > pluginInfo.sortKey) {
            return 1;
        }
        if (this.sortKey < pluginInfo.sortKey) {
            return -1;
        }
        return this.orderNum - pluginInfo.orderNum;
    }

    public final boolean isInstallable() {
        // All four must hold: recommended, extraData1 exactly 1, installSource 0 and downloadState
        // 0.
        return this.isRecommended && this.extraData1 == 1 && this.installSource == 0 && this.downloadState == 0;
    }

    // Columns are read in the order of PROJECTION
    public final void readFromCursor(Cursor cursor) {
        // Flag columns are true only when exactly 1; any other value, including 2, reads as false.
        this.id = cursor.getInt(0);
        this.appId = cursor.getInt(1);
        this.packageName = cursor.getString(2);
        this.versionCode = cursor.getInt(3);
        this.iconUrl = cursor.getString(4);
        this.downloadUrl = cursor.getString(5);
        this.fileSize = cursor.getInt(6);
        this.orderNum = cursor.getInt(7);
        this.downloadState = cursor.getInt(8);
        this.downloadCount = cursor.getInt(9);
        this.isHot = cursor.getInt(10) == 1;
        this.isNew = cursor.getInt(11) == 1;
        this.isRecommended = cursor.getInt(12) == 1;
        this.extraData1 = cursor.getInt(13);
        this.sortKey = cursor.getLong(14);
        this.title = cursor.getString(15);
        this.description = cursor.getString(16);
        this.imageUrls = cursor.getString(17);
        this.updateDescription = cursor.getString(18);
        this.summary = cursor.getString(19);
        this.category = cursor.getInt(20);
        this.isInstallVisible = cursor.getInt(21) == 1;
        this.extraData4 = cursor.getString(22);
        this.category2 = cursor.getInt(23);
    }

    public final boolean isLocal() {
        // True when any one holds: a non-zero installSource, the recommended flag, or any
        // downloadState other than 0.
        return this.installSource != 0 || this.isRecommended || this.downloadState != 0;
    }

    /**
     * Called when the plugin joins the expanded list of the plugin screen; the list keeps the
     * plugin itself, so nothing more is prepared.
     */
    public final void prepareExpand() {
    }

    public final boolean canUpdate() {
        return this.installSource == 2 && this.downloadState == 0;
    }

    public final void performAction(Context context) {
        String fileName = PluginDownloadManager.getFileName(this.downloadUrl);
        // For downloadState 2 the state is reset only if the file is missing while external
        // storage is mounted; with storage unmounted it is kept.
        if (this.downloadState == 2) {
            if (!new File(PluginDownloadManager.pluginDir, fileName).exists() && "mounted".equals(Environment.getExternalStorageState())) {
                PluginUtils.resetPluginState(context, this);
            }
        } else if (this.downloadState == 1) {
            int status = PluginDownloadManager.getProgress(context, this.downloadUrl, this.fileSize);
            // A positive progress whose file request can no longer be ensured counts as -1, and
            // any negative result deletes the failed download: 40 with ensureFileRequested false
            // gives -1 and a delete, while 0 leaves it alone.
            if ((status > 0 && !PluginDownloadManager.ensureFileRequested(context, fileName, this.downloadUrl) ? -1 : status) < 0) {
                PluginDownloadManager.deleteFailedPlugin(context, this);
            }
        }
    }

    // Falls back to the first 20 characters of the description
    public final String getShortSummary() {
        String result;
        // An empty summary counts as missing; description "abc" gives "abc", longer ones are cut
        // at 20 characters, and both null gives "".
        if (this.summary != null && this.summary.length() != 0) {
            result = this.summary;
        } else if (this.description != null) {
            int length = this.description.length();
            int end = length >= 20 ? 20 : length;
            result = this.description.substring(0, end);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * ORs position with 1 and with 2: position 4 gives "view_position in (5,6)", 0 gives (1,2),
     * and 3 gives (3,3) since both bits are already set.
     */
    public static String buildPositionSelection(int position) {
        boolean started = false;
        int[] values = {position | 1, position | 2};
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            if (started) {
                builder.append(',');
            } else {
                started = true;
            }
            builder.append(value);
        }
        return "view_position in (" + builder.toString() + ")";
    }
}
