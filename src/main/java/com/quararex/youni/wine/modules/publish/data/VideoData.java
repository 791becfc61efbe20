/*
 * Represents one video attachment through four strings held by MediaData: filePath is the local
 * video, thumbPath the local thumbnail, and fileUrl and thumbUrl the server addresses set by
 * setUploadPaths. Before upload, fillUploadItem passes the local paths; once fileUrl is set, it
 * passes the server URLs. moveToCache copies both local files into cache locations derived from
 * the server URLs, so it needs setUploadPaths first.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.imageloader.ImageLoader;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.modules.publish.ImageCompressor;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;

import org.json.JSONObject;

public class VideoData extends MediaData {
	public static final Parcelable.Creator<VideoData> CREATOR
	= new Parcelable.Creator<VideoData>() {
		@Override
		public VideoData createFromParcel(Parcel in) {
			return new VideoData(in);
		}

		@Override
		public VideoData[] newArray(int size) {
			return new VideoData[size];
		}
	};

	public VideoData() {}
	
	@Override
	final void writeExtraJson(JSONObject jsonItem) {
		
	}

	@Override
	final void readExtraJson(JSONObject jsonItem) {
		
	}
	
	/**
	 * Must run before moveToCache and before toJson, which read these two values.
	 */
	public void setUploadPaths(String serverUrl, String serverThumbUrl){
		fileUrl = serverUrl;
		thumbUrl = serverThumbUrl;
	}
	
	public String getRemoteUrl(){
		return fileUrl;
	}
	
	/**
	 * Returns thumbUrl, the server thumbnail address, not a local path.
	 */
	public String getLocalPath(){
		return thumbUrl;
	}
	
	/**
	 * Returns filePath, the local video path.
	 */
	public String getThumbnailPath() {
		return filePath;
	}
	
	/** 原来的缩略图 */
	public String getSourceUrl() {
		return thumbPath;
	}
	
	/**
	 * Copies the thumbnail to the URL cache file and registers a redirect from the local thumbnail
	 * path to thumbUrl with ImageLoader, then copies the video to the cache file derived from
	 * fileUrl.
	 */
	public void moveToCache(Context context) {
		// 拷贝缩略图
		String url = thumbUrl;
		String srcThumbPath = thumbPath;
		String srcVideoPath = filePath;

		File urlFile = MediaFileUtils.getUrlCacheFile(url);
		ImageCompressor.copyFile(new File(srcThumbPath), urlFile);
		ImageLoader.redirect(srcThumbPath, url);
		
		File urlFile2 = MediaFileUtils.getVideoCacheFile(context, fileUrl);
		// The parent directory is created first so the copy has somewhere to write.
		urlFile2.getParentFile().mkdirs();
		FileUtils2.copyFile(srcVideoPath, urlFile2.getName(), urlFile2.getParent());

	}
	
	@Override
	final int getMediaType() {
		return 1;
	}
	
	@Override
	public boolean hasFileUrl() {
		return !TextUtils.isEmpty(fileUrl);
	}
	
	/**
	 * Used by PublishData.setVideo; both server URLs start as null.
	 */
	VideoData(String videoPath, String thumbPath) {
		this.filePath = videoPath;
		this.thumbPath = thumbPath;
	}
	
	public void fillUploadItem(WineMedia item) {
	    // For example, before upload the item gets filePath and thumbPath, and after
	    // setUploadPaths("http…/v.mp4", "http…/t.jpg") it gets those two URLs instead.
	    if (hasFileUrl()) {
	        item.contentResourceUrl = fileUrl;
	        item.contentThumbnailUrl = thumbUrl;
	    }
	    else {
	        item.contentResourceUrl = filePath;
	        item.contentThumbnailUrl = thumbPath;
	    }
	}

	@Override
	public int describeContents() {
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(filePath);
	    dest.writeString(thumbPath);
	    dest.writeString(fileUrl);
	    dest.writeString(thumbUrl);
	}
	
	private VideoData(Parcel in) {
	    filePath = in.readString();
	    thumbPath = in.readString();
	    fileUrl = in.readString();
	    thumbUrl = in.readString();
	}
}
