/*
 * Carries one image or folder entry between the selection grids and their adapters, and can cross
 * activity or process boundaries as a Parcelable. Only title, path, folderPath, index and width
 * are parceled, and they are written and read in the same order. Every other field comes back with
 * the values the creator's constructor gives it. getFolderPath and getUri work out their values
 * again on every call instead of returning stored state.
 */
package com.quararex.youni.modules.multiimage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageInfo implements Parcelable {
	private Uri uri;
    private String title;
    private String path;     
    private Bitmap thumbnail;
    private String folderPath;
    private String displayName; 
    
    private int width;  
    private int height;
    private int dateTaken;
    
    private int index;
    
    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel source) {
         	
        	// Placeholder constructor values; the reads below overwrite title and path, while
        	// displayName stays empty.
        	ImageInfo imageinfo = new ImageInfo("", "", "", 0, 0, null, 0);
        	imageinfo.title = source.readString();
        	imageinfo.path = source.readString();
        	imageinfo.folderPath = source.readString();
        	
        	// Reads must keep writeToParcel's order exactly: three strings, then index, then
        	// width.
        	imageinfo.index = source.readInt();
        	imageinfo.width= source.readInt();
        	
            return imageinfo;
        }
        
        public Object[] newArray(int size) {
            return new ImageInfo[size];
        }
	};
	
	public ImageInfo(String title, String path, String displayName, int width, int height, Bitmap thumbnail, int dateTaken) {
		this.title = title;
		this.path = path;
		this.displayName = displayName;
		this.width = width;
		this.height = height;
		this.thumbnail = null;
		this.dateTaken = dateTaken;
	}
    
	public final String getPath() {	
		return path;
	}
	
	public final String getFolderPath() {
		if (path != null) {
			folderPath = MediaImageHelper.getParentPath(path);
		} else {
			return null;
		}
		return folderPath;
	}
	
	public final String getDisplayName() {
		return displayName;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final Uri getUri() {
		// The width field is what is handed to MediaImageHelper.getImageUri, so the URI depends on
		// whatever integer the creator stored as width.
		uri = MediaImageHelper.getImageUri(width);
		return uri;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getDateTaken() {
		return dateTaken;
	}
	
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);       	        
        dest.writeString(path);       	
        dest.writeString(folderPath);       	
        dest.writeInt(index);
        dest.writeInt(width);
	}   
}
