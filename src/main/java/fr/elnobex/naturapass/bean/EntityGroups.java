/*
 * Parcelable group collection with id, name, media and a nested list of MesGroupItem parcelables,
 * plus plain getters and setters. Parcel order is groups, id, media, name on both the write and
 * the read side. CREATOR rebuilds instances through the private Parcel constructor.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EntityGroups implements Parcelable{
    private int id;
    private String name;
    private String media;
    private ArrayList<MesGroupItem> groups;

    public EntityGroups() {
    }

    // Parcel
    private EntityGroups(Parcel in) {
        // Must follow writeToParcel's order exactly; moving one field without the other corrupts
        // all values after it.
        groups = in.createTypedArrayList(MesGroupItem.CREATOR);
        id = in.readInt();
        media = in.readString();
        name = in.readString();
    }

    public final static Creator<EntityGroups> CREATOR = new Creator<EntityGroups>() {

        @Override
        public EntityGroups createFromParcel(Parcel in) {
            return new EntityGroups(in);
        }

        @Override
        public EntityGroups[] newArray(int size) {
            return new EntityGroups[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public ArrayList<MesGroupItem> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<MesGroupItem> groups) {
        this.groups = groups;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null groups list is written as a marker and comes back null.
        dest.writeTypedList(groups);
        dest.writeInt(id);
        dest.writeString(media);
        dest.writeString(name);

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
