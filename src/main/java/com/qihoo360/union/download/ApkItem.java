/*
 * Holds one download entry's identity, file and source fields and carries them through an Android
 * Parcel. writeToParcel and readFromParcel handle the fields in one fixed order. The Parcel
 * constructor rebuilds an item by calling readFromParcel, and CREATOR is the factory the platform
 * uses to unparcel one.
 */
package com.qihoo360.union.download;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkItem implements Parcelable{
	public int id;
	public String name;
	public String packageName;
	public String localFileName;
	public String md5;
	public String url;
	public long size;
	
	public DownloadThread downloadThread;
	
	public ApkItem(){
		super();
	}
	
    ApkItem(final Parcel in) {
        super();
        readFromParcel(in);
    }
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeToParcel(dest);
	}
	
    /**
     * Fields go out in exactly the order readFromParcel reads them back, so adding or reordering a
     * field means changing both methods together.
     */
    public void writeToParcel(final Parcel dest) {
    	dest.writeInt(id);
    	dest.writeString(name);
    	dest.writeString(packageName);
    	dest.writeString(localFileName);
    	dest.writeString(md5);
    	dest.writeString(url);
    	dest.writeLong(size);
    	
    	dest.writeValue(downloadThread);
    }
    
    public void readFromParcel(final Parcel in) {
    	id = in.readInt();
    	name = in.readString();
    	packageName = in.readString();
    	localFileName = in.readString();
    	md5 = in.readString();
    	url = in.readString();
    	size = in.readLong();
    	
    	downloadThread = (DownloadThread)in.readValue( DownloadThread.class.getClassLoader() );
    }
    
    public static final Parcelable.Creator<ApkItem> CREATOR = new ApkItemCreator();
}
