/*
 * Holds one comment with its owner. It moves inside a Parcel as part of its publication, and
 * compareTo orders comments by their numeric id. Only some fields have getters.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment of a publication. Parcelable because Publications writes its comment list with
 * writeTypedList; sorted by numeric comment id, so older comments come first.
 */
public class Comments implements Parcelable, Comparable<Comments> {

    /**
     * Parcelable needs this static CREATOR to rebuild a comment from a parcel, and newArray to
     * size arrays for typed lists.
     */
    public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {
        public Comments createFromParcel(Parcel in) {
            return new Comments(in);
        }

        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };

    /**
     * The comment id is kept as text, but compareTo parses it, so it must be set to a numeric
     * string before the list is sorted.
     */
    private String commentId, postId, content, created;
    private int likesCount;
    private boolean isUserLike;
    private String ownerId, ownerFirstName, ownerLastName, ownerProfilePicture, ownerUserTag;

    public Comments() {
    }

    public String getContent() {
        return content;
    }

    public String getCreated() {
        return created;
    }

    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    public String getOwnerLastName() {
        return ownerLastName;
    }

    public String getOwnerProfilePicture() {
        return ownerProfilePicture;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setUserLike(boolean isUserLike) {
        this.isUserLike = isUserLike;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    public void setOwnerLastName(String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    public void setOwnerProfilePicture(String ownerProfilePicture) {
        this.ownerProfilePicture = ownerProfilePicture;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    @Override
    public int compareTo(Comments obj) {
        // For ids "12" and "7" this returns 5, so "7" sorts first. An id that is null or not
        // numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(commentId) - Integer.parseInt(obj.commentId);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor below reads the fields back in this order.
        dest.writeString(commentId);
        dest.writeString(postId);
        dest.writeString(content);
        dest.writeString(created);
        dest.writeInt(likesCount);
        // The boolean is written as an int, 1 or 0, and read back as "== 1".
        dest.writeInt(isUserLike ? 1 : 0);
        dest.writeString(ownerId);
        dest.writeString(ownerFirstName);
        dest.writeString(ownerLastName);
        dest.writeString(ownerProfilePicture);
        dest.writeString(ownerUserTag);
    }

    /**
     * This constructor is private and reached only through CREATOR. It must read exactly what
     * writeToParcel wrote, in the same order.
     */
    private Comments(Parcel in) {
        commentId = in.readString();
        postId = in.readString();
        content = in.readString();
        created = in.readString();
        likesCount = in.readInt();
        isUserLike = in.readInt() == 1;
        ownerId = in.readString();
        ownerFirstName = in.readString();
        ownerLastName = in.readString();
        ownerProfilePicture = in.readString();
        ownerUserTag = in.readString();
    }
}
