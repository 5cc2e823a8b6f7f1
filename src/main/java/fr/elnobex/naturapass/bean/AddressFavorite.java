/*
 * Saved address record with title, string coordinates, favourite flag, owner id and default image
 * path.
 */
package fr.elnobex.naturapass.bean;

public class AddressFavorite {
    
    public int id;
    
    public String title;
    
    public String address;
    
    public String imagePath = "drawable://2131231982";
    
    public boolean favorite;
    
    public String latitude;
    
    public String longitude;
    
    public int userId;
    
}
