/*
 * Record of a map item: post and owner ids, type, position, pictogram, legend, sharing settings,
 * owner name, text, and update and creation times. Its public fields can be set directly or all at
 * once through the full constructor.
 */
package fr.elnobex.naturapass.bean;

public class CarteLocal {
    public int ownerId;
    //Longtitude
    public double lon;
    //Latitude
    public double lat;
    public String picto;
    public String type;

    public int postId;
    public int user_id;
    public int sharing;
    public String groups;
    public String hunts;
    public String legend;
    public int isSharingFriend;
    public int isSharingMember;
    public int category_id;
    public long updateTime;
    public String sharedUsers;
    public String ownerName;
    public String text;
    public long createdTime;


    public CarteLocal() {}

    /**
     * The arguments come in a different order from the fields: lat before lon, and user_id before
     * ownerId. Both pairs share a type, so swapping them compiles silently and misplaces the item.
     */
    public CarteLocal(int postId, int user_id, int ownerId, String type, double lat, double lon,
                        String legend, String picto, int sharing, String groups, String hunts,
                        int isSharingFriend, int isSharingMember, int category_id, long updateTime,
                        String ownerName, String text, String sharedUsers, long createdTime) {

        this.postId = postId;

        this.ownerId = ownerId;

        this.type = type;

        // Latitude
        this.lat = lat;

        // Longtitude
        this.lon = lon;

        this.legend = legend;

        this.picto = picto;

        this.sharing = sharing;

        this.groups = groups;

        this.hunts = hunts;

        this.isSharingFriend = isSharingFriend;

        this.isSharingMember = isSharingMember;

        this.user_id = user_id;

        this.category_id = category_id;

        this.updateTime = updateTime;

        this.sharedUsers = sharedUsers;

        this.ownerName = ownerName;

        this.text = text;

        this.createdTime = createdTime;
    }
}
