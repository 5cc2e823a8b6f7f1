/*
 * Carries one group's details (access, description, photo, name, tag, counters and permission
 * ints), its owner's data and one subscriber's data, plus selection state for lists. For Android
 * Parcel support, writeToParcel flattens the scalar fields in a fixed order, and CREATOR reads
 * them back in that same order into a fresh instance. The selection flags and the members list are
 * not written, so a copy rebuilt from a Parcel has them at their defaults. getItemType reports 1
 * for the Item interface.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MesGroupItem implements Item, Parcelable {

	/**
	 * Group-level access int, stored and parceled separately from subscriberAccess.
	 */
	private int access;
	private String desc;
	private int groupID;
	private String photo;
	private String groupName;
	private String groupTag;

	private String ownerFirstName;
	private String ownerLastName;
	private String ownerUserTag;
	private String ownerUserPhoto;
	private int ownerId;
	private int nbAdmins;
	private int nbBannir;

	private int subscriberId;
	private String subscriberFName;
	private String subscriberuserLName;
	private String subscriberuserTag;
	private int subscriberMailable;
	private String subscriberCreated;
	private String subscriberUpdated;
	private String subsLastActivity;
	/**
	 * Selection flag for list use; it is not parceled, so it is false on every instance built by
	 * createFromParcel.
	 */
	private boolean selected;
	private int nbSubscribers;
	private int nbPending;
	private int allowAdd;
	private int allowshow;
	private int allowAddChat;
	private int allowshowChat;
	/**
	 * The one long field, written with writeLong; the reading side must call readLong at the same
	 * position.
	 */
	private long updateTime;
	private int isAdmin;
	/**
	 * Not parceled; starts false and is false again on any copy read from a Parcel.
	 */
	private boolean isSelectAll = false;

	/**
	 * Starts as an empty list and is not parceled, so an unparceled copy has an empty list even if
	 * the source had members; setMembersList stores the given reference.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

	/**
	 * 0:invited to join 1:asked to join 2:normal access 3:admin access
	 */
	public static final int INVITED_TO_JOIN = 0;
	public static final int ASKED_TO_JOIN = 1;
	public static final int NORMAL_ACCESS = 2;
	public static final int ADMIN_ACCESS = 3;
	/**
	 * Starting value of subscriberAccess, below the 0 to 3 range of the other codes.
	 */
	public static final int NOT_CONNECTED = -1;

	/**
	 * A new instance starts at NOT_CONNECTED; createFromParcel overwrites it with whatever int was
	 * parceled.
	 */
	private int subscriberAccess = NOT_CONNECTED;

	/**
	 * Empty constructor used by CREATOR, which then assigns every parceled field directly.
	 */
	public MesGroupItem() {
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupname) {
		this.groupName = groupname;
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public int getNbAdmins() {
		return nbAdmins;
	}

	public void setNbAdmins(int nbAdmins) {
		this.nbAdmins = nbAdmins;
	}

	public int getNbSubscribers() {
		return nbSubscribers;
	}

	public void setNbSubscribers(int nbSubscribers) {
		this.nbSubscribers = nbSubscribers;
	}

	public int getNbPending() {
		return nbPending;
	}

	public void setNbPending(int nbPending) {
		this.nbPending = nbPending;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerFirstName() {
		return ownerFirstName;
	}

	public void setOwnerFirstName(String ownerFirstname) {
		this.ownerFirstName = ownerFirstname;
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

	public int getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(int subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getSubscriberFName() {
		return subscriberFName;
	}

	public void setSubscriberFName(String userID) {
		this.subscriberFName = userID;
	}

	public String getSubscriberuserLName() {
		return subscriberuserLName;
	}

	public void setSubscriberuserLName(String subscriberuserLName) {
		this.subscriberuserLName = subscriberuserLName;
	}

	public String getSubscriberuserTag() {
		return subscriberuserTag;
	}

	public void setSubscriberuserTag(String subscriberuserTag) {
		this.subscriberuserTag = subscriberuserTag;
	}

	public String getSubsLastActivity() {
		return subsLastActivity;
	}

	public void setSubsLastActivity(String subsLastActivity) {
		this.subsLastActivity = subsLastActivity;
	}

	public String getSubscriberCreated() {
		return subscriberCreated;
	}

	public void setSubscriberCreated(String subscriberCreated) {
		this.subscriberCreated = subscriberCreated;
	}

	public String getSubscriberUpdated() {
		return subscriberUpdated;
	}

	public void setSubscriberUpdated(String subscriberUpdated) {
		this.subscriberUpdated = subscriberUpdated;
	}

	public int getSubscriberMailable() {
		return subscriberMailable;
	}

	public void setSubscriberMailable(int subscriberMailable) {
		this.subscriberMailable = subscriberMailable;
	}

	public int getSubscriberAccess() {
		return subscriberAccess;
	}

	/**
	 * No range check, so values outside the constants above can be stored and will be parceled as
	 * they are.
	 */
	public void setSubscriberAccess(int subscriberAccess) {
		this.subscriberAccess = subscriberAccess;
	}

	public int getNbBannir() {
		return nbBannir;
	}

	public void setNbBannir(int nbBannir) {
		this.nbBannir = nbBannir;
	}
	
	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	
	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}
	

	public 	int getAllowAddChat(){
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

	public boolean isSelectAll() {
		return isSelectAll;
	}

	public void setSelectAll(boolean isSelectAll) {
		this.isSelectAll = isSelectAll;
	}

	public ArrayList<TousLesMembers> getMembersList() {
		return membersList;
	}

	public void setMembersList(ArrayList<TousLesMembers> membersList) {
		this.membersList = membersList;
	}

	/**
	 * Returns 0 because writeToParcel writes only ints, strings and a long, and no file
	 * descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 30 values in a fixed order. Each write needs a read of the same type at the same
	 * position in createFromParcel; adding, dropping or reordering a field on one side shifts
	 * every later read. For example, a new int written before desc would be read back as desc.
	 * selected, isSelectAll and membersList are left out.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.access);
		dest.writeString(this.desc);
		dest.writeInt(this.groupID);
		dest.writeString(this.groupName);
		dest.writeString(this.groupTag);
		dest.writeString(this.photo);
		dest.writeInt(this.nbAdmins);
		dest.writeInt(this.nbBannir);
		dest.writeInt(this.nbPending);
		dest.writeInt(this.nbSubscribers);
		dest.writeInt(this.ownerId);
		dest.writeString(this.ownerFirstName);
		dest.writeString(this.ownerLastName);
		dest.writeString(this.ownerUserTag);
		// Null strings survive the round trip, since Parcel's writeString and readString carry
		// null.
		dest.writeString(this.ownerUserPhoto);
		dest.writeInt(this.subscriberId);
		dest.writeString(this.subscriberFName);
		dest.writeString(this.subscriberuserLName);
		// subscriberAccess sits between the last-name and tag strings, and createFromParcel reads
		// it at that same spot.
		dest.writeInt(this.subscriberAccess);
		dest.writeString(this.subscriberuserTag);
		dest.writeInt(this.subscriberMailable);
		dest.writeString(this.subsLastActivity);
		dest.writeString(this.subscriberCreated);
		dest.writeString(this.subscriberUpdated);
		dest.writeInt(this.allowAdd);
		dest.writeInt(this.allowshow);
		dest.writeInt(this.allowAddChat);
		dest.writeInt(this.allowshowChat);
		dest.writeLong(this.updateTime);
		dest.writeInt(this.isAdmin);
	}

	/**
	 * Android's Parcelable contract requires this static field, named CREATOR, to rebuild
	 * instances from a Parcel.
	 */
	public static final Parcelable.Creator<MesGroupItem> CREATOR = new Parcelable.Creator<MesGroupItem>() {
		public MesGroupItem createFromParcel(Parcel in) {
			// Creates a default instance, then assigns the private fields in exactly the order
			// writeToParcel used. The members list therefore stays the new empty list, and both
			// selection flags stay false.
			MesGroupItem fannelItem = new MesGroupItem();
			fannelItem.access = in.readInt();
			fannelItem.desc = in.readString();
			fannelItem.groupID = in.readInt();
			fannelItem.groupName = in.readString();
			fannelItem.groupTag = in.readString();
			fannelItem.photo = in.readString();
			fannelItem.nbAdmins = in.readInt();
			fannelItem.nbBannir = in.readInt();
			fannelItem.nbPending = in.readInt();
			fannelItem.nbSubscribers = in.readInt();
			fannelItem.ownerId = in.readInt();
			fannelItem.ownerFirstName = in.readString();
			fannelItem.ownerLastName = in.readString();
			fannelItem.ownerUserTag = in.readString();
			fannelItem.ownerUserPhoto = in.readString();
			fannelItem.subscriberId = in.readInt();
			fannelItem.subscriberFName = in.readString();
			fannelItem.subscriberuserLName = in.readString();
			// This read must stay between the two string reads around it to mirror the write
			// order.
			fannelItem.subscriberAccess = in.readInt();
			fannelItem.subscriberuserTag = in.readString();
			fannelItem.subscriberMailable = in.readInt();
			fannelItem.subsLastActivity = in.readString();
			fannelItem.subscriberCreated = in.readString();
			fannelItem.subscriberUpdated = in.readString();
			fannelItem.allowAdd = in.readInt();
			fannelItem.allowshow = in.readInt();
			fannelItem.allowAddChat = in.readInt();
			fannelItem.allowshowChat = in.readInt();
			// Matches the single writeLong; reading an int here would misalign every field after
			// it.
			fannelItem.updateTime = in.readLong();
			fannelItem.isAdmin = in.readInt();
			return fannelItem;
		}

		// Returns an array of the requested size filled with nulls, as Parcelable.Creator expects.
		public MesGroupItem[] newArray(int size) {
			return new MesGroupItem[size];
		}
	};

	public String getOwnerUserPhoto() {
		return ownerUserPhoto;
	}

	public void setOwnerUserPhoto(String ownerUserPhoto) {
		this.ownerUserPhoto = ownerUserPhoto;
	}

	@Override
	public int getItemType() {
		return 1;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Changes only this in-memory flag, which is lost when the object goes through a Parcel.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getAllowAdd() {
		return allowAdd;
	}

	/**
	 * Plain int with no range check; allowAdd and allowshow are parceled, unlike the selection
	 * flags.
	 */
	public void setAllowAdd(int allowAdd) {
		this.allowAdd = allowAdd;
	}

	public int getAllowshow() {
		return allowshow;
	}

	public void setAllowshow(int allowshow) {
		this.allowshow = allowshow;
	}

}
