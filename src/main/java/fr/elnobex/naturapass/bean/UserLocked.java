/*
 * Plain record of a user's id, full name, image and user tag; the four-argument constructor takes
 * usertag before image.
 */
package fr.elnobex.naturapass.bean;

public class UserLocked {
	public int id;
	public String fullname;
	public String image;
	public String usertag;
	
	public UserLocked() {
	}

	public UserLocked(int id, String fullname, String usertag, String image) {
		this.id = id;
		this.fullname = fullname;
		this.usertag = usertag;
		this.image = image;
	}
}
