/*
 * Parcelable dog record. Type and breed travel as Serializable objects, and the documents as a
 * typed list of WeaponAlbum parcelables. The private Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR ties the two together when Android rebuilds a
 * Dog.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Dog implements Parcelable {

    public int id;

    public String name;

    public int sex;

    public TypeDog type;

    public BreedDog breedDog;

    public String birthday;

    public String created;

    public String updated;

    public String photo;

    public ArrayList<WeaponAlbum> documents;

    public Dog() {}

    // Parcel
    private Dog(Parcel in) {

        // The read order must mirror writeToParcel field for field. Reordering one side alone
        // shifts every later value.
        id = in.readInt();

        name = in.readString();

        sex = in.readInt();

        type = (TypeDog) in.readSerializable();

        breedDog = (BreedDog) in.readSerializable();

        birthday = in.readString();

        created = in.readString();

        updated = in.readString();

        photo = in.readString();

        // A null documents list is written as a marker and read back as null, not an empty list.
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);

        dest.writeString(name);

        dest.writeInt(sex);

        dest.writeSerializable(type);

        dest.writeSerializable(breedDog);

        dest.writeString(birthday);

        dest.writeString(created);

        dest.writeString(updated);

        dest.writeString(photo);

        dest.writeTypedList(documents);

    }

    public final static Creator<Dog> CREATOR = new Creator<Dog>() {

        @Override
        public Dog createFromParcel(Parcel in) {
            return new Dog(in);
        }

        @Override
        public Dog[] newArray(int size) {
            return new Dog[size];
        }
    };
}
