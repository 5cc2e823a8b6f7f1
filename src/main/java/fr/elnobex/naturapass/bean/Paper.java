/*
 * A titled document entry with text, a type, a deletable marker and a list of WeaponAlbum
 * documents, passed between Android components as a Parcel. Reads and writes must stay in the same
 * order.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Paper implements Parcelable {
    public int id;
    public String name;
    public String title;
    public String text;
    public int type;
    public int deletable;
    public ArrayList<WeaponAlbum> documents;

    private Paper(Parcel in) {
        id = in.readInt();
        name = in.readString();
        title = in.readString();
        text = in.readString();
        type = in.readInt();
        deletable = in.readInt();
        // Rebuilds the list with WeaponAlbum.CREATOR; a list written as null comes back null
        // rather than empty.
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);


    }

    public Paper() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeInt(deletable);
        // writeTypedList writes each element through its own writeToParcel, matching
        // createTypedArrayList in the constructor.
        dest.writeTypedList(documents);
    }

    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


}
