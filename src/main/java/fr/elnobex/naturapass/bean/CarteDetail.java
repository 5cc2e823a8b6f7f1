/*
 * Author details of a map entry: user id, full name, tag, profile picture, creation date and
 * coordinates. All are held as strings and reached through getters and setters.
 */
package fr.elnobex.naturapass.bean;

public class CarteDetail {

	String createdDate;
	String fullName;
	/**
	 * The coordinates are text, so they must be parsed before any numeric use, and may be null.
	 */
	String geoLocationLat;
	String geoLocationLon;
	String id_user;
	String profilePicture;
	String userTag;



	public String getId_user() {
		return id_user;
	}

	public void setId_user(String id_user) {
		this.id_user = id_user;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserTag() {
		return userTag;
	}

	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getGeoLocationLat() {
		return geoLocationLat;
	}

	public void setGeoLocationLat(String geoLocationLat) {
		this.geoLocationLat = geoLocationLat;
	}

	public String getGeoLocationLon() {
		return geoLocationLon;
	}

	public void setGeoLocationLon(String geoLocationLon) {
		this.geoLocationLon = geoLocationLon;
	}
}
