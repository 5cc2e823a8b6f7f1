/*
 * Holds a saved publication template as plain public fields and carries it between Android
 * components through a Parcel. writeToParcel and the private Parcel constructor are a pair that
 * must visit the same fields in the same order, and CREATOR is how the platform reaches that
 * constructor.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PublicationFavorite implements Parcelable {
    public int id, userId;
    public String name, legend;
    public int color;
    public int share;
    public String groups, hunts;
    public int category_id;
    public int card_id;
    public String category_tree;

    public int specific;
    public int animal;
    public int defaultTree;

    public String attachments;
    public ArrayList<Receiver> receivers;
    public long updateTime;
    public String shareUsers;

    /**
     * Leaves every int at zero and every reference at null, so callers fill the public fields
     * directly.
     */
    public PublicationFavorite() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.legend);
        dest.writeInt(this.color);
        dest.writeInt(this.share);
        dest.writeString(this.groups);
        dest.writeString(this.hunts);
        dest.writeInt(this.category_id);
        dest.writeInt(this.card_id);
        dest.writeString(this.category_tree);
        dest.writeInt(this.specific);
        dest.writeInt(this.animal);
        dest.writeInt(this.defaultTree);
        dest.writeString(this.attachments);
        // The receivers list goes through Java serialization rather than a typed list, which needs
        // ArrayList and Receiver to be Serializable, as both are.
        dest.writeSerializable(this.receivers);
        dest.writeLong(this.updateTime);
        dest.writeString(this.shareUsers);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; adding, removing or reordering a field on
     * only one side shifts every later value.
     */
    private PublicationFavorite(Parcel in) {
        this.id = in.readInt();
        this.userId = in.readInt();
        this.name = in.readString();
        this.legend = in.readString();
        this.color = in.readInt();
        this.share = in.readInt();
        this.groups = in.readString();
        this.hunts = in.readString();
        this.category_id = in.readInt();
        this.card_id = in.readInt();
        this.category_tree = in.readString();
        this.specific = in.readInt();
        this.animal = in.readInt();
        this.defaultTree = in.readInt();
        this.attachments = in.readString();
        // Unchecked cast, since readSerializable returns Object and the element type is not
        // verified here.
        this.receivers = (ArrayList<Receiver>) in.readSerializable();
        this.updateTime = in.readLong();
        this.shareUsers = in.readString();
    }

    public static final Parcelable.Creator<PublicationFavorite> CREATOR = new Parcelable.Creator<PublicationFavorite>() {
        @Override
        public PublicationFavorite createFromParcel(Parcel source) {
            return new PublicationFavorite(source);
        }

        @Override
        public PublicationFavorite[] newArray(int size) {
            return new PublicationFavorite[size];
        }
    };
}
