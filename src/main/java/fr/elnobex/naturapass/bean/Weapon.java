/*
 * Carries one weapon, with its calibre, brand, photo and attached documents, between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order, since the parcel holds no field names.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Weapon implements Parcelable {
	public int id;
	public String name;
	public int type;
	public Calibre calibre;
	public Brand brand;
	public String photo;
	public ArrayList<WeaponAlbum> documents;

	private Weapon(Parcel in) {
		id = in.readInt();
		name = in.readString();
		type = in.readInt();
		// Calibre and Brand go through Java serialization, so both types must be Serializable for
		// this read and the matching write to work.
		calibre = (Calibre) in.readSerializable();
		brand = (Brand) in.readSerializable();
		photo = in.readString();
		documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
	}
	public Weapon() {
	}
	public static final Parcelable.Creator<Weapon> CREATOR = new Parcelable.Creator<Weapon>() {
		public Weapon createFromParcel(Parcel in) {
			return new Weapon(in);
		}

		public Weapon[] newArray(int size) {
			return new Weapon[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(type);
		out.writeSerializable(calibre);
		out.writeSerializable(brand);
		out.writeString(photo);
		out.writeTypedList(documents);
	}
}
