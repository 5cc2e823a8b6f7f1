/*
 * Parcelable record of one document or media item, which Weapon writes as a typed list.
 * writeToParcel and the private Parcel constructor handle the eight fields in one shared order.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WeaponAlbum implements Parcelable {
	public String id;
	public String id_server;
	public String data;
	public String dateAdd;
	public String mediaType;
	public String mineType;
	public String title;
	public boolean selected;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(id_server);
		dest.writeString(data);
		dest.writeString(dateAdd);
		
		dest.writeString(mediaType);
		dest.writeString(mineType);
		dest.writeString(title);
		// The flag is sent as the int 1 or 0; the constructor treats only 1 as true, so any other
		// value reads as false.
		dest.writeInt(selected ? 1 : 0);
		
	}
	
	public WeaponAlbum() {
	
	}

	private WeaponAlbum(Parcel in) {
		id = in.readString();
		id_server = in.readString();
		data = in.readString();
		dateAdd = in.readString();
		
		mediaType = in.readString();
		mineType = in.readString();
		title = in.readString();
		selected = in.readInt() == 1 ? true : false;
	}
	public static final Parcelable.Creator<WeaponAlbum> CREATOR = new Parcelable.Creator<WeaponAlbum>() {
		public WeaponAlbum createFromParcel(Parcel in) {
			return new WeaponAlbum(in);
		}
		public WeaponAlbum[] newArray(int size) {
			return new WeaponAlbum[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
}
