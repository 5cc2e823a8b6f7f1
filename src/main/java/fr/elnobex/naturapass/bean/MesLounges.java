/*
 * Holds one lounge together with the current subscriber's membership data, and carries it between
 * Android components as a Parcel. Callers fill and read it through getters and setters; the
 * meeting coordinates can be set either from text or as doubles. isLive compares the current time
 * with the parsed meeting and end dates. The private Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. copy overwrites every field from another instance,
 * so any new field has to be added to the parcel constructor, writeToParcel and copy together.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import fr.elnobex.naturapass.common.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class MesLounges implements Parcelable {

    private int loungeId;
    private String loungeName;
    private String description;
    /**
     * Both dates are kept as raw text and are parsed only inside isLive with DateUtils.sdf_input,
     * so text in any other format makes isLive return false rather than fail.
     */
    private String meetingDate;
    private String endDate;
    private String loungeTag;
    private String ownerId;
    private String ownerFirstName;
    private String ownerLastName;
    private String ownerFullName;
    private String ownerUserTag;
    private String photo;
    private String meetingAddress;
    /**
     * Coordinates are always stored as doubles whichever setter filled them; the text setters
     * store 0 when the text cannot be parsed.
     */
    private double meetingLat;
    private double meetingLon;
    private String subscriberId;
    private String subscriberFullName;
    private String subscriberuserTag;
    private String subscriberProfilePicture;
    private String subscriberPublicComment;
    private String subscriberCreated;

    /**
     * Unlike its neighbours this field has no access modifier, so classes in the same package can
     * read and write it directly; it is still parcelled and copied like the others.
     */
    int participation;

    private int subscriberparticipation;
    private int subscriberAccess;
    private int nbSubscribers;
    private int nbParticipants;
    private int nbAdmins;
    private int nbPending;
    private int access;
    private String ownerUserPhoto;


    /**
     * The boolean flags are carried through the Parcel as ints, 1 for true and 0 for false.
     */
    private boolean geoLocation;

    private boolean subscriberQuiet;
    private boolean subscriberGeoLocation;

    private boolean isConnected;
    private long updateTime;
    /**
     * These permission-like values are kept as plain ints; this class only stores, parcels and
     * copies them and never checks what a value means.
     */
    private int allowAdd;
    private int allowshow;
    private int allowAddChat;
    private int allowshowChat;
    private int isAdmin;

    public boolean getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(boolean geoLocation) {
        this.geoLocation = geoLocation;
    }

    public int getNbSubscribers() {
        return nbSubscribers;
    }

    public void setNbSubscribers(int nbSubscribers) {
        this.nbSubscribers = nbSubscribers;
    }

    public int getNbParticipants() {
        return nbParticipants;
    }

    public void setNbParticipants(int nbParticipants) {
        this.nbParticipants = nbParticipants;
    }

    public int getSubscriberAccess() {
        return subscriberAccess;
    }

    public void setSubscriberAccess(int subscriberAccess) {
        this.subscriberAccess = subscriberAccess;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public int getSubscriberparticipation() {
        return subscriberparticipation;
    }

    public void setSubscriberparticipation(int subscriberparticipation) {
        this.subscriberparticipation = subscriberparticipation;
    }

    public int getLoungeId() {
        return loungeId;
    }

    public void setLoungeId(int loungeId) {
        this.loungeId = loungeId;
    }

    public String getLoungeName() {
        return loungeName;
    }


    public void setLoungeName(String loungeName) {
        this.loungeName = loungeName;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getMeetingDate() {
        return meetingDate;
    }

    public void setMeetingDate(String meetingDate) {
        this.meetingDate = meetingDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLoungeTag() {
        return loungeTag;
    }

    public void setLoungeTag(String loungeTag) {
        this.loungeTag = loungeTag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return ownerLastName;
    }

    public void setOwnerLastName(String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }


    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public String getSubscriberFullName() {
        return subscriberFullName;
    }

    public void setSubscriberFullName(String subscriberFullName) {
        this.subscriberFullName = subscriberFullName;
    }

    public String getSubscriberProfilePicture() {
        return subscriberProfilePicture;
    }

    public void setSubscriberProfilePicture(String subscriberProfilePicture) {
        this.subscriberProfilePicture = subscriberProfilePicture;
    }

    public boolean getSubscriberGeoLocation() {
        return subscriberGeoLocation;
    }

    public void setSubscriberGeoLocation(boolean subscriberGeoLocation) {
        this.subscriberGeoLocation = subscriberGeoLocation;
    }

    public boolean getSubscriberQuiet() {
        return subscriberQuiet;
    }

    public void setSubscriberQuiet(boolean subscriberQuiet) {
        this.subscriberQuiet = subscriberQuiet;
    }

    public String getSubscriberPublicComment() {
        return subscriberPublicComment;
    }

    public void setSubscriberPublicComment(String subscriberPublicComment) {
        this.subscriberPublicComment = subscriberPublicComment;
    }

    public String getMeetingAddress() {
        return meetingAddress;
    }

    public void setMeetingAddress(String meetingAddress) {
        this.meetingAddress = meetingAddress;
    }

    /**
     * Returns the text form of the stored double, for example 48.5 gives "48.5", and a value never
     * set gives "0.0".
     */
    public String getMeetingLat() {
        return String.valueOf(meetingLat);
    }

    /**
     * Parses the text as a float and widens it to the double field; text that cannot be parsed,
     * such as "abc" or "", stores 0 instead of throwing.
     */
    public void setMeetingLat(String meetingLat) {
        try {
            this.meetingLat = Float.parseFloat(meetingLat);
        } catch (NumberFormatException ex) {
            this.meetingLat = 0f;
        }

    }

    /**
     * Returns the raw double; copy uses this getter so the value is not round-tripped through its
     * text form.
     */
    public double getMeetingLatDouble() {
        return meetingLat;
    }

    /**
     * Overload taking a number; Java picks this one or the text version from the argument's static
     * type.
     */
    public void setMeetingLat(double meetingLat) {
        this.meetingLat = meetingLat;
    }

    /**
     * Same text rendering as getMeetingLat, for the longitude.
     */
    public String getMeetingLon() {
        return String.valueOf(meetingLon);
    }

    public void setMeetingLon(double meetingLon) {
        this.meetingLon = meetingLon;
    }

    public double getMeetingLonDouble() {
        return meetingLon;
    }

    /**
     * Same parse-or-zero rule as the latitude text setter: unparseable text leaves the longitude
     * at 0.
     */
    public void setMeetingLon(String meetingLon) {
        try {
            this.meetingLon = Float.parseFloat(meetingLon);
        } catch (NumberFormatException ex) {
            this.meetingLon = 0f;
        }

    }

    public String getSubscriberCreated() {
        return subscriberCreated;
    }

    public void setSubscriberCreated(String subscriberCreated) {
        this.subscriberCreated = subscriberCreated;
    }

    public int getNbAdmins() {
        return nbAdmins;
    }

    public void setNbAdmins(int nbAdmins) {
        this.nbAdmins = nbAdmins;
    }

    public int getNbPending() {
        return nbPending;
    }

    public void setNbPending(int nbPending) {
        this.nbPending = nbPending;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getOwnerUserPhoto() {
        return ownerUserPhoto;
    }

    public void setOwnerUserPhoto(String ownerUserPhoto) {
        this.ownerUserPhoto = ownerUserPhoto;
    }

    public int getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(int allowAdd) {
        this.allowAdd = allowAdd;
    }

    public int getAllowshow() {
        return allowshow;
    }

    public void setAllowshow(int allowshow) {
        this.allowshow = allowshow;
    }

    public int getAllowAddChat() {
        return allowAddChat;
    }

    public void setAllowAddChat(int allowAddChat) {
        this.allowAddChat = allowAddChat;
    }

    public int getAllowshowChat() {
        return allowshowChat;
    }

    public void setAllowshowChat(int allowshowChat) {
        this.allowshowChat = allowshowChat;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * True only while now lies strictly between the meeting date and the end date. Example:
     * meeting at 10:00 and end at 12:00 gives true at 11:00, but false at exactly 10:00 or 12:00,
     * because after and before are both strict.
     */
    public boolean isLive() {
        // The current instant is taken once, so both comparisons below are made against the same
        // time.
        Date currentDate = Calendar.getInstance().getTime();
        try {
            // A date that is null, empty or the literal text "null" counts as missing and makes
            // the lounge not live, without attempting to parse it.
            if (meetingDate == null || meetingDate.length() == 0 || meetingDate.equals("null") || endDate == null || endDate.length() == 0 || endDate.equals("null")) {
                return false;
            }
            Date meetingDateFormat = DateUtils.sdf_input.parse(meetingDate);
            Date endDateFormat = DateUtils.sdf_input.parse(endDate);
            if (currentDate.after(meetingDateFormat) && currentDate.before(endDateFormat)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel; newArray
     * supplies correctly typed arrays for lists of lounges.
     */
    public static final Parcelable.Creator<MesLounges> CREATOR = new Parcelable.Creator<MesLounges>() {
        public MesLounges createFromParcel(Parcel in) {
            return new MesLounges(in);
        }

        public MesLounges[] newArray(int size) {
            return new MesLounges[size];
        }
    };

    // Parcelling part
    private MesLounges(Parcel in) {
        // Reads values in exactly the order and types writeToParcel writes them; adding, removing
        // or reordering one read without the matching write shifts every later value into the
        // wrong field.
        loungeId = in.readInt();
        loungeName = in.readString();
        description = in.readString();
        meetingDate = in.readString();
        endDate = in.readString();
        loungeTag = in.readString();
        ownerId = in.readString();
        ownerFirstName = in.readString();
        ownerLastName = in.readString();
        ownerFullName = in.readString();
        ownerUserTag = in.readString();
        photo = in.readString();
        meetingAddress = in.readString();
        meetingLat = in.readDouble();
        meetingLon = in.readDouble();
        subscriberId = in.readString();
        subscriberFullName = in.readString();
        subscriberuserTag = in.readString();
        subscriberProfilePicture = in.readString();
        subscriberPublicComment = in.readString();
        subscriberCreated = in.readString();

        participation = in.readInt();
        subscriberparticipation = in.readInt();
        subscriberAccess = in.readInt();
        nbSubscribers = in.readInt();
        nbParticipants = in.readInt();
        nbAdmins = in.readInt();
        nbPending = in.readInt();
        access = in.readInt();
        ownerUserPhoto = in.readString();


        // Flags are decoded from the 1/0 ints written below; any value other than 1 reads as
        // false.
        geoLocation = in.readInt() == 1;
        subscriberQuiet = in.readInt() == 1;
        subscriberGeoLocation = in.readInt() == 1;
        isConnected = in.readInt() == 1;
        // updateTime is read as a long to match writeLong; reading it as an int would misalign
        // everything after it.
        updateTime = in.readLong();
        allowAdd = in.readInt();
        allowshow = in.readInt();
        allowAddChat = in.readInt();
        allowshowChat = in.readInt();
        isAdmin = in.readInt();
    }

    /**
     * The no-argument constructor leaves all defaults: null strings, zero numbers and false flags,
     * which isLive treats as not live.
     */
    public MesLounges() {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write sequence defines the parcel layout that the private constructor reads back,
        // one value per field in the same order.
        out.writeInt(loungeId);
        out.writeString(loungeName);
        out.writeString(description);
        out.writeString(meetingDate);
        out.writeString(endDate);
        out.writeString(loungeTag);
        out.writeString(ownerId);
        out.writeString(ownerFirstName);
        out.writeString(ownerLastName);
        out.writeString(ownerFullName);
        out.writeString(ownerUserTag);
        out.writeString(photo);
        out.writeString(meetingAddress);
        out.writeDouble(meetingLat);
        out.writeDouble(meetingLon);
        out.writeString(subscriberId);
        out.writeString(subscriberFullName);
        out.writeString(subscriberuserTag);
        out.writeString(subscriberProfilePicture);
        out.writeString(subscriberPublicComment);
        out.writeString(subscriberCreated);

        out.writeInt(participation);
        out.writeInt(subscriberparticipation);
        out.writeInt(subscriberAccess);
        out.writeInt(nbSubscribers);
        out.writeInt(nbParticipants);
        out.writeInt(nbAdmins);
        out.writeInt(nbPending);
        out.writeInt(access);
        out.writeString(ownerUserPhoto);


        // Flags are written as 1 or 0 because the reader compares each int with 1.
        out.writeInt(geoLocation ? 1 : 0);
        out.writeInt(subscriberQuiet ? 1 : 0);
        out.writeInt(subscriberGeoLocation ? 1 : 0);
        out.writeInt(isConnected ? 1 : 0);
        out.writeLong(updateTime);
        out.writeInt(allowAdd);
        out.writeInt(allowshow);
        out.writeInt(allowAddChat);
        out.writeInt(allowshowChat);
        out.writeInt(isAdmin);
    }

    /**
     * Overwrites every field of this instance with the values from item, read through its getters;
     * strings are shared by reference, and a null item fails on the first getter call.
     */
    public void copy(MesLounges item) {
        loungeId = item.getLoungeId();
        loungeName = item.getLoungeName();

        description = item.getDescription();

        meetingDate = item.getMeetingDate();
        endDate = item.getEndDate();
        loungeTag = item.getLoungeTag();
        ownerId = item.getOwnerId();
        ownerFirstName = item.getOwnerFirstName();
        ownerLastName = item.getOwnerLastName();
        ownerFullName = item.getOwnerFullName();
        ownerUserTag = item.getOwnerUserTag();
        photo = item.getPhoto();
        meetingAddress = item.getMeetingAddress();
        // The double getters are used here so the coordinates keep their full value instead of
        // passing through text.
        meetingLat = item.getMeetingLatDouble();
        meetingLon = item.getMeetingLonDouble();
        subscriberId = item.getSubscriberId();
        subscriberFullName = item.getSubscriberFullName();
        subscriberuserTag = item.getSubscriberuserTag();
        subscriberProfilePicture = item.getSubscriberProfilePicture();
        subscriberPublicComment = item.getSubscriberPublicComment();
        subscriberCreated = item.getSubscriberCreated();

        participation = item.getParticipation();
        subscriberparticipation = item.getSubscriberparticipation();
        subscriberAccess = item.getSubscriberAccess();
        nbSubscribers = item.getNbSubscribers();
        nbParticipants = item.getNbParticipants();
        nbAdmins = item.getNbAdmins();
        nbPending = item.getNbPending();
        access = item.getAccess();
        ownerUserPhoto = item.getOwnerUserPhoto();


        geoLocation = item.getGeoLocation();
        subscriberQuiet = item.getSubscriberQuiet();
        subscriberGeoLocation = item.getSubscriberGeoLocation();
        isConnected = item.isConnected();
        updateTime = item.getUpdateTime();
        allowAdd = item.getAllowAdd();
        allowshow = item.getAllowshow();
        allowAddChat = item.getAllowAddChat();
        allowshowChat = item.getAllowshowChat();
        isAdmin = item.getIsAdmin();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a special object such as a file descriptor.
        return 0;
    }
}
