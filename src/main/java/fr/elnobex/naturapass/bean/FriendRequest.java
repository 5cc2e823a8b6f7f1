/*
 * Friend request row holding the requesting user's id, names, courtesy, tag and picture, all as
 * strings, through getters and setters. A flag records whether the request has been handled as
 * added.
 */
package fr.elnobex.naturapass.bean;

public class FriendRequest {

	String userId;
	String userFullName;
	String userFirstName;
	String userLastName;
	String userCourtesy;
	String userTag;
	String userProfilePicture;
	/**
	 * Defaults to false until setAdded changes it.
	 */
	boolean isAdded;

	public boolean isAdded() {
		return isAdded;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserCourtesy() {
		return userCourtesy;
	}

	public void setUserCourtesy(String userCourtesy) {
		this.userCourtesy = userCourtesy;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public String getUserTag() {
		return userTag;
	}

	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}

	public String getUserProfilePicture() {
		return userProfilePicture;
	}

	public void setUserProfilePicture(String userProfilePicture) {
		this.userProfilePicture = userProfilePicture;
	}
}
