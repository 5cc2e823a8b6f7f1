/*
 * Holds one lounge as a mutable bean: its identity and description, its owner, the meeting place
 * and dates, subscriber counts, and the connected user's own state and profile in that lounge.
 * Every field is package-private with a plain getter and setter pair, and no accessor validates,
 * converts or derives a value, so a caller reads exactly what was last set. Dates and meeting
 * coordinates are kept as text, and nothing here parses them.
 */
package fr.elnobex.naturapass.bean;

public class TousLounges {

	/**
	 * Package-private, so code in this package can read or write these fields directly and skip
	 * the accessors; every String starts as null until set.
	 */
	String loungeId, loungeName, loungeDesc, access, endDate, meetingDate,
			loungeTag, ownerId, ownerFirstName, ownerLastName, ownerFullName,
			ownerUserTag, photo, meetingLat, meetingLon, meetingAddress;
	/**
	 * Flags start false; the setters drop the is prefix, so isAdded pairs with setAdded and
	 * isAdmin with setAdmin.
	 */
	boolean isAdded, isAdmin, isConnected, geoLocation, connectedQuiet, connectedGeoLocation;
	/**
	 * Ints start at 0 and carry no range check; the class gives no meaning to their values.
	 */
	int connectedParticipation,connectedAccess;
	String connectedUserId, connectedUsetFullName, connectedUserTag, connectedProfilePicture;
	/**
	 * Counts start at 0 and are stored as given, so nothing stops a negative or inconsistent
	 * count, for example nbAdmin larger than nbSubscribers.
	 */
	int nbSubscribers, nbPending, nbAdmin;

	public boolean isGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(boolean geoLocation) {
		this.geoLocation = geoLocation;
	}

	public boolean isAdded() {
		return isAdded;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

	public String getLoungeId() {
		return loungeId;
	}

	public void setLoungeId(String loungeId) {
		this.loungeId = loungeId;
	}

	public String getLoungeName() {
		return loungeName;
	}

	public void setLoungeName(String loungeName) {
		this.loungeName = loungeName;
	}

	public String getLoungeDesc() {
		return loungeDesc;
	}

	public void setLoungeDesc(String loungeDesc) {
		this.loungeDesc = loungeDesc;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getMeetingDate() {
		return meetingDate;
	}

	public void setMeetingDate(String meetingDate) {
		this.meetingDate = meetingDate;
	}

	/**
	 * Returned exactly as set; nothing compares it with meetingDate.
	 */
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

	public String getOwnerFullName() {
		return ownerFullName;
	}

	public void setOwnerFullName(String ownerFullName) {
		this.ownerFullName = ownerFullName;
	}

	public String getOwnerUserTag() {
		return ownerUserTag;
	}

	public void setOwnerUserTag(String ownerUserTag) {
		this.ownerUserTag = ownerUserTag;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Returns the stored text unchanged; a caller needing a number must parse it and should expect
	 * null when the value was never set.
	 */
	public String getMeetingLat() {
		return meetingLat;
	}

	public void setMeetingLat(String meetingLat) {
		this.meetingLat = meetingLat;
	}

	public String getMeetingLon() {
		return meetingLon;
	}

	public void setMeetingLon(String meetingLon) {
		this.meetingLon = meetingLon;
	}

	public String getMeetingAddress() {
		return meetingAddress;
	}

	public void setMeetingAddress(String meetingAddress) {
		this.meetingAddress = meetingAddress;
	}

	public int getNbSubscribers() {
		return nbSubscribers;
	}

	public void setNbSubscribers(int nbSubscribers) {
		this.nbSubscribers = nbSubscribers;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public int getNbPending() {
		return nbPending;
	}

	public void setNbPending(int nbPending) {
		this.nbPending = nbPending;
	}

	public int getNbAdmin() {
		return nbAdmin;
	}

	public void setNbAdmin(int nbAdmin) {
		this.nbAdmin = nbAdmin;
	}

	
	public boolean isConnectedGeoLocation() {
		return connectedGeoLocation;
	}

	public void setConnectedGeoLocation(boolean connectedGeoLocation) {
		this.connectedGeoLocation = connectedGeoLocation;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Unlike the other boolean accessors this one uses the get prefix, so code looking for
	 * isConnectedQuiet will not find it.
	 */
	public boolean getConnectedQuiet() {
		return connectedQuiet;
	}

	public void setConnectedQuiet(boolean connectedQuiet) {
		this.connectedQuiet = connectedQuiet;
	}

	public int getConnectedParticipation() {
		return connectedParticipation;
	}

	public void setConnectedParticipation(int connectedParticipation) {
		this.connectedParticipation = connectedParticipation;
	}

	public int getConnectedAccess() {
		return connectedAccess;
	}

	public void setConnectedAccess(int connectedAccess) {
		this.connectedAccess = connectedAccess;
	}

	public String getConnectedUserId() {
		return connectedUserId;
	}

	public void setConnectedUserId(String connectedUserId) {
		this.connectedUserId = connectedUserId;
	}

	/**
	 * Reads connectedUsetFullName; the accessor and the field share that spelling, and the value
	 * is separate from ownerFullName.
	 */
	public String getConnectedUsetFullName() {
		return connectedUsetFullName;
	}

	public void setConnectedUsetFullName(String connectedUsetFullName) {
		this.connectedUsetFullName = connectedUsetFullName;
	}

	public String getConnectedUserTag() {
		return connectedUserTag;
	}

	public void setConnectedUserTag(String connectedUserTag) {
		this.connectedUserTag = connectedUserTag;
	}

	public String getConnectedProfilePicture() {
		return connectedProfilePicture;
	}

	public void setConnectedProfilePicture(String connectedProfilePicture) {
		this.connectedProfilePicture = connectedProfilePicture;
	}

}
