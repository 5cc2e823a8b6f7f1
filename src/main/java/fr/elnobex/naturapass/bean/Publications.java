/*
 * Models one feed publication (post text, location, media, owner, share targets, observations and
 * comments) and moves it between Android components as a Parcel. Getters and setters expose the
 * fields, and a set of helpers turns the attached groups, hunts and users into id arrays or
 * comma-joined strings, with or without square brackets around each id. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order, and CREATOR
 * invokes that constructor. Instances sort by numeric post id through compareTo.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class Publications implements Parcelable, Comparable<Publications> {


    public static final Parcelable.Creator<Publications> CREATOR = new Parcelable.Creator<Publications>() {
        public Publications createFromParcel(Parcel in) {
            return new Publications(in);
        }

        public Publications[] newArray(int size) {
            return new Publications[size];
        }
    };
    /**
     * MediaType starts as an empty string rather than null, so on a fresh object it can be
     * compared with these codes without a null check.
     */
    public final static String PHOTO_TYPE = "100";
    public final static String VIDEO_TYPE = "101";
    public final static String GROUP_TYPE = "AGENDA_TYPE";
    public final static String AGENDA_TYPE = "AGENDA_TYPE";
    //region feed
    boolean isUserLike, isUserUnlike;
    private String postId, content, created;
    private int likesCount, unLikesCount;

    /**
     * The geolocation flag is kept as text and starts as "false".
     */
    private String geolocation = "false";
    private String lati, longi, altitude, address;
    /**
     * MediaCreated2 is the field behind getMediaCreated and setMediaCreated.
     */
    private String MediaId, MediaName, MediaType = "", MediaState, MediaPath, MediaCreated2, MediaUpdated;
    private String ShareName, OwnerId, OwnerFirstName, OwnerLastName, OwnerProfilePicture, OwnerUserTag;
    private String tag, markerPicto, markerPhoto, legend;
    /**
     * Starts as an empty string, not null.
     */
    private String likedUsers = "";
    private int totalComments;
    private long updatedTime;
    private float zoomlevel;
    private String noInternetObservation;

    /**
     * Lists are created eagerly, so the getters return a non-null list on a fresh object and the
     * Parcel constructor has lists for readTypedList to fill.
     */
    private ArrayList<MesGroupItem> groupes = new ArrayList<>();
    private ArrayList<MesLounges> hunts = new ArrayList<>();
    private ArrayList<ShareUser> users = new ArrayList<>();

    private ArrayList<Observation> observation = new ArrayList<>();
    private ArrayList<Comments> commentList = new ArrayList<>();
    //endregion
    //region interaction
    private boolean reported;
    private ColorItem color;
    private Boolean sentToServer = false;
    //endregion

    public Publications() {
    }

    public String getNoInternetObservation() {
        return noInternetObservation;
    }

    public void setNoInternetObservation(String noInternetObservation) {
        this.noInternetObservation = noInternetObservation;
    }

    public String getLati() {
        return lati;
    }

    public void setLati(String lati) {
        this.lati = lati;
    }

    public String getLongi() {
        return longi;
    }

    public void setLongi(String longi) {
        this.longi = longi;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isUserLike() {
        return isUserLike;
    }

    public void setIsUserlike(boolean isUserLike) {
        this.isUserLike = isUserLike;
    }

    public boolean isUserUnlike() {
        return isUserUnlike;
    }

    public void setIsUserUnlike(boolean isUserUnlike) {
        this.isUserUnlike = isUserUnlike;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getUnLikesCount() {
        return unLikesCount;
    }

    public void setUnLikesCount(int unLikesCount) {
        this.unLikesCount = unLikesCount;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getGeoLoc() {
        return geolocation;
    }

    public void setGeoLoc(String geolocation) {
        this.geolocation = geolocation;
    }

    public int getTotalcomments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public String getMediaId() {
        return MediaId;
    }

    public void setMediaId(String mediaId) {
        MediaId = mediaId;
    }

    public String getMediaName() {
        return MediaName;
    }

    public void setMediaName(String mediaName) {
        MediaName = mediaName;
    }

    public String getMediaType() {
        return MediaType;
    }

    public void setMediaType(String mediaType) {
        MediaType = mediaType;
    }

    public String getMediaState() {
        return MediaState;
    }

    public void setMediaState(String mediaState) {
        MediaState = mediaState;
    }

    public String getMediaPath() {
        return MediaPath;
    }

    public void setMediaPath(String mediaPath) {
        MediaPath = mediaPath;
    }

    public String getMediaCreated() {
        return MediaCreated2;
    }

    public void setMediaCreated(String mediaCreated) {
        MediaCreated2 = mediaCreated;
    }

    public String getMediaUpdated() {
        return MediaUpdated;
    }

    public void setMediaUpdated(String mediaUpdated) {
        MediaUpdated = mediaUpdated;
    }

    public String getShare() {
        return ShareName;
    }

    public void setShare(String share) {
        ShareName = share;
    }

    public String getOwnerId() {
        return OwnerId;
    }

    public void setOwnerId(String ownerId) {
        OwnerId = ownerId;
    }

    public String getOwnerFirstName() {
        return OwnerFirstName;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        OwnerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return OwnerLastName;
    }

    public void setOwnerLastName(String ownerLastName) {
        OwnerLastName = ownerLastName;
    }

    public String getOwnerProfilePicture() {
        return OwnerProfilePicture;
    }

    public void setOwnerProfilePicture(String ownerProfilePicture) {
        OwnerProfilePicture = ownerProfilePicture;
    }

    public String getOwnerUserTag() {
        return OwnerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        OwnerUserTag = ownerUserTag;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMarkerPicto() {
        return markerPicto;
    }

    public void setMarkerPicto(String markerPicto) {
        this.markerPicto = markerPicto;
    }

    public String getMarkerPhoto() {
        return markerPhoto;
    }

    public void setMarkerPhoto(String markerPhoto) {
        this.markerPhoto = markerPhoto;
    }

    /**
     * Builds an array as long as hunts, each entry the lounge id as text; hunts with ids 4 and 9
     * give {"4", "9"}, and an empty list gives an empty array.
     */
    public String[] getHuntIDs() {
        String[] huntsIds = new String[hunts.size()];
        for (int i = 0; i < huntsIds.length; i++)
            huntsIds[i] = String.valueOf(hunts.get(i).getLoungeId());
        return huntsIds;
    }

    /**
     * Joins each user's id and name with an underscore, so id "12" and name "guest" give
     * "12_guest".
     */
    public ArrayList<String> getUserIDs() {
        ArrayList<String> userIds = new ArrayList<>();
        for (int i = 0; i < users.size(); i++)
            userIds.add(users.get(i).id + "_" + users.get(i).name);
        return userIds;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this publication.
     */
    public ArrayList<MesLounges> getHunts() {
        return hunts;
    }

    public ArrayList<MesGroupItem> getGroupes() {
        return groupes;
    }

    /**
     * Stores the caller's list by reference.
     */
    public void setGroupes(ArrayList<MesGroupItem> groups) {
        this.groupes = groups;
    }

    public void setHunts(ArrayList<MesLounges> hunt) {
        this.hunts = hunt;
    }

    public ArrayList<ShareUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<ShareUser> users) {
        this.users = users;
    }

    /**
     * Same as getHuntIDs but over groupes, using each group id.
     */
    public String[] getGroupIDs() {
        String[] groupIds = new String[groupes.size()];
        for (int i = 0; i < groupIds.length; i++)
            groupIds[i] = String.valueOf(groupes.get(i).getGroupID());
        return groupIds;
    }

    /**
     * Comma-joins group ids with no spaces, so ids 3 and 7 give "3,7"; a null or empty list gives
     * "". The first element is recognised by the accumulated string still being empty.
     */
    public String getStringGroupIDs() {
        String GroupIds = "";
        if (null != groupes && groupes.size() > 0) {
            for (MesGroupItem group : groupes) {
                if (TextUtils.isEmpty(GroupIds))
                    GroupIds = "" + group.getGroupID();
                else
                    GroupIds = GroupIds + "," + group.getGroupID();
            }
        }
        return GroupIds;
    }

    /**
     * Wraps each group id in square brackets and adds a comma after every element but the last, so
     * ids 3 and 7 give "[3],[7]" and an empty list gives "".
     */
    public String getStringGroupIDsWithQuote() {
        String groupIds = "";
        for (int i = 0; i < groupes.size(); i++) {
            if (i == groupes.size() - 1) {
                groupIds = groupIds + "[" + groupes.get(i).getGroupID() + "]";
            } else {
                groupIds = groupIds + "[" + groupes.get(i).getGroupID() + "],";
            }
        }
        return groupIds;
    }

    /**
     * Comma-joins lounge ids the same way as getStringGroupIDs, so ids 4 and 9 give "4,9" and a
     * null or empty hunts list gives "".
     */
    public String getStringHuntIDs() {
        String huntIds = "";
        if (null != hunts && hunts.size() > 0) {
            for (MesLounges group : hunts) {
                if (TextUtils.isEmpty(huntIds))
                    huntIds = "" + group.getLoungeId();
                else
                    huntIds = huntIds + "," + group.getLoungeId();
            }
        }
        return huntIds;
    }

    /**
     * Bracketed form of the lounge ids, so 4 and 9 give "[4],[9]".
     */
    public String getStringHuntIDsWithQuote() {
        String huntIds = "";
        for (int i = 0; i < hunts.size(); i++) {

            if (i == hunts.size() - 1) {
                huntIds = huntIds + "[" + hunts.get(i).getLoungeId() + "]";
            } else {
                huntIds = huntIds + "[" + hunts.get(i).getLoungeId() + "],";
            }
        }
        return huntIds;
    }

    /**
     * Bracketed form of the share user ids, so ids "12" and "15" give "[12],[15]"; users must not
     * be null.
     */
    public String getStringUserIDsWithQuote() {
        String userIds = "";
        for (int i = 0; i < users.size(); i++) {

            if (i == users.size() - 1) {
                userIds = userIds + "[" + users.get(i).id + "]";
            } else {
                userIds = userIds + "[" + users.get(i).id + "],";
            }
        }
        return userIds;
    }

    /**
     * Comma-joins share user ids; users must be non-null here, since this loop has no null check.
     */
    public String getStringUserIDs() {
        String userIds = "";
        for (ShareUser user : users) {
            if (TextUtils.isEmpty(userIds))
                userIds = user.id;
            else
                userIds = userIds + "," + user.id;
        }
        return userIds;
    }

    /**
     * Returns the live comment list, not a copy.
     */
    public ArrayList<Comments> getComments() {
        return commentList;
    }

    public ArrayList<Observation> getObservation() {
        return observation;
    }

    public void setObservation(ArrayList<Observation> observation) {
        this.observation = observation;
    }

    /**
     * If the current list is empty, copies the given comments into it and keeps the same list
     * object; otherwise the field is replaced by the caller's list, and later changes to that list
     * show through here. comments must not be null when the current list is empty, because addAll
     * would throw.
     */
    public void setComments(ArrayList<Comments> comments) {
        if (commentList.size() == 0) {
            commentList.addAll(comments);
        } else {
            commentList = comments;
        }
    }

    public ColorItem getColor() {
        return color;
    }

    public void setColor(ColorItem color) {
        this.color = color;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public float getZoomlevel() {
        return zoomlevel;
    }

    public void setZoomlevel(float zoomlevel) {
        this.zoomlevel = zoomlevel;
    }

    public String getLikedUsers() {
        return likedUsers;
    }

    public void setLikedUsers(String likedUsers) {
        this.likedUsers = likedUsers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields not written here, such as isUserLike, tag, legend, noInternetObservation and
     * sentToServer, come back at their initial values after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Key
        dest.writeString(postId);
        // The order from here down is mirrored by the Parcel constructor, so any change must be
        // made on both sides.
        dest.writeString(content);
        dest.writeInt(likesCount);
        dest.writeInt(unLikesCount);
        dest.writeString(created);
        dest.writeString(geolocation);

        dest.writeString(lati);
        dest.writeString(longi);
        dest.writeString(altitude);
        dest.writeString(address);

        dest.writeString(MediaId);
        dest.writeString(MediaName);
        dest.writeString(MediaType);
        dest.writeString(MediaState);
        dest.writeString(MediaPath);
        dest.writeString(MediaCreated2);
        dest.writeString(MediaUpdated);
        dest.writeString(ShareName);
        dest.writeString(OwnerId);
        dest.writeString(OwnerFirstName);
        dest.writeString(OwnerLastName);
        dest.writeString(OwnerProfilePicture);
        dest.writeString(OwnerUserTag);

        dest.writeString(markerPicto);
        dest.writeString(markerPhoto);

        dest.writeInt(totalComments);
        // Typed lists need each element class to provide a CREATOR, which the constructor passes
        // to readTypedList.
        dest.writeTypedList(groupes);
        dest.writeTypedList(hunts);
        dest.writeTypedList(commentList);

        // The boolean travels as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(reported ? 1 : 0);

        // observation, color and users go through Java serialization, so their classes must be
        // Serializable.
        dest.writeSerializable(observation);
        dest.writeSerializable(color);
        dest.writeLong(updatedTime);
        dest.writeFloat(zoomlevel);
        dest.writeSerializable(users);

        dest.writeString(likedUsers);
    }

    /**
     * Orders by post id parsed as an int. Both post ids must be decimal integer strings, or
     * Integer.parseInt throws NumberFormatException; "12" against "30" gives -18, so 12 sorts
     * first.
     */
    @Override
    public int compareTo(Publications obj) {
        return Integer.parseInt(getPostId()) - Integer.parseInt(obj.getPostId());
    }

    /**
     * Reads back in the same order writeToParcel used.
     */
    private Publications(Parcel in) {

        // Key
        postId = in.readString();
        content = in.readString();
        likesCount = in.readInt();
        unLikesCount = in.readInt();
        created = in.readString();

        geolocation = in.readString();

        lati = in.readString();
        longi = in.readString();
        altitude = in.readString();
        address = in.readString();

        MediaId = in.readString();
        MediaName = in.readString();
        MediaType = in.readString();
        MediaState = in.readString();
        MediaPath = in.readString();
        MediaCreated2 = in.readString();
        MediaUpdated = in.readString();
        ShareName = in.readString();
        OwnerId = in.readString();
        OwnerFirstName = in.readString();
        OwnerLastName = in.readString();
        OwnerProfilePicture = in.readString();
        OwnerUserTag = in.readString();

        markerPicto = in.readString();
        markerPhoto = in.readString();

        totalComments = in.readInt();

        // readTypedList fills the lists already built by the field initialisers, which run before
        // this constructor body; without them these calls would have no list to fill.
        in.readTypedList(groupes, MesGroupItem.CREATOR);
        in.readTypedList(hunts, MesLounges.CREATOR);
        in.readTypedList(commentList, Comments.CREATOR);

        reported = in.readInt() == 1;

        // Unchecked casts, since readSerializable returns Object and element types are not
        // checked.
        observation = (ArrayList<Observation>) in.readSerializable();
        color = (ColorItem) in.readSerializable();
        updatedTime = in.readLong();
        zoomlevel = in.readFloat();
        users = (ArrayList<ShareUser>) in.readSerializable();

        likedUsers = in.readString();
    }

}
