/*
 * One field of an observation card, with typed value slots and optional contents, passed between
 * Android components as a Parcel. The private constructor reads values in exactly the order
 * writeToParcel writes them.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ObservationCardDetail implements Parcelable {
    public int id;
    public String name;
    public int type;

    public int required;
    /**
     * Value slots start as empty text, zeros and unchecked, so a new detail has defined values
     * before any input.
     */
    public String valueText = "";
    public int valueInt = 0;
    public double valueReal = 0;
    public long valueLong = 0;
    public boolean isChecked = false;


    public ArrayList<CardContent> contents;

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelling part
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<ObservationCardDetail> CREATOR = new Parcelable.Creator<ObservationCardDetail>() {
        public ObservationCardDetail createFromParcel(Parcel in) {
            return new ObservationCardDetail(in);
        }

        public ObservationCardDetail[] newArray(int size) {
            return new ObservationCardDetail[size];
        }
    };

    /**
     * Reads in the same order and types writeToParcel uses; reordering either side misaligns every
     * later field.
     */
    private ObservationCardDetail(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        required = in.readInt();
        valueText = in.readString();
        valueInt = in.readInt();
        valueReal = in.readDouble();
        valueLong = in.readLong();
        // The flag travels as 1/0, and any value other than 1 reads as false.
        isChecked = in.readInt() == 1;
        // The list goes through Java serialization, so every CardContent element must be
        // Serializable, and the cast back is unchecked.
        contents = (ArrayList<CardContent>) in.readSerializable();

    }

    public ObservationCardDetail() {
    }

    // Override methods
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(type);
        out.writeInt(required);
        out.writeString(valueText);
        out.writeInt(valueInt);
        out.writeDouble(valueReal);
        out.writeLong(valueLong);
        out.writeInt(isChecked ? 1 : 0);
        // Written last, matching the final read in the constructor.
        out.writeSerializable(contents);
    }

    public int describeContents() {
        return 0;
    }
}
