/*
 * Plain holder for one map shape; every field is set and read through its own accessor, with no
 * checks or derived values. Nothing keeps the type, the geometry in boundJson and the centre or
 * corner coordinates in agreement; callers must set them together. isOwner, shareFriend,
 * shareMember, created and updated have setters only, and this class gives no way to read them
 * back. zoomLevel is a bare public field.
 */
package fr.elnobex.naturapass.bean;

/**
 * A shape drawn on the map. The subclasses carry the geometry of each type; a plain Shape is what
 * the cache gives when only the stored fields are read, with the geometry left in boundJson.
 * type holds one of the TYPE_ values, compared ignoring case.
 */
public class Shape {

    public static final String TYPE_CIRCLE = "circle";
    public static final String TYPE_POLYGON = "polygon";
    public static final String TYPE_RECTANGLE = "rectangle";
    public static final String TYPE_POLYLINE = "polyline";

    /**
     * Zoom level of the map when the shape was last drawn.
     */
    public float zoomLevel;

    private int id;
    private int ownerId;
    private boolean isOwner;
    private String type;
    private String title;
    private String description;
    /**
     * Colour as hex digits without the "#".
     */
    private String color;
    /**
     * Any int is stored as given; there is no range check.
     */
    private int sharing;
    private int shareFriend;
    private int shareMember;
    /**
     * Group and hunt ids as stored in the cache, each id in brackets, e.g. "[3],[7]".
     */
    private String groupIds;
    /**
     * Same bracketed form as groupIds, e.g. "[12]" for one hunt, so searching the text for "[1]"
     * does not match id 12.
     */
    private String huntIds;
    /**
     * created and updated are kept as unparsed text, and no getter exposes them.
     */
    private String created;
    private String updated;
    /**
     * The geometry as the JSON "data" object of the server ("paths", "center" and "radius", or
     * "bounds", plus "options").
     */
    private String boundJson;
    /**
     * Centre as plain doubles, 0 until set; nothing here derives it from boundJson.
     */
    private double latCenter;
    private double lngCenter;
    /**
     * The north-east and south-west corners are set one by one, with no check that the north-east
     * corner lies north and east of the south-west one.
     */
    private double neLat;
    private double neLng;
    private double swLat;
    private double swLng;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Write-only: no getter reads isOwner back, and getOwnerId gives the owner's id instead.
     */
    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    public void setShareFriend(int shareFriend) {
        this.shareFriend = shareFriend;
    }

    public void setShareMember(int shareMember) {
        this.shareMember = shareMember;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public String getHuntIds() {
        return huntIds;
    }

    public void setHuntIds(String huntIds) {
        this.huntIds = huntIds;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getBoundJson() {
        return boundJson;
    }

    /**
     * Stored as given without parsing, so a malformed string only fails when a reader parses it.
     */
    public void setBoundJson(String boundJson) {
        this.boundJson = boundJson;
    }

    public double getLatCenter() {
        return latCenter;
    }

    public void setLatCenter(double latCenter) {
        this.latCenter = latCenter;
    }

    public double getLngCenter() {
        return lngCenter;
    }

    public void setLngCenter(double lngCenter) {
        this.lngCenter = lngCenter;
    }

    public double getNeLat() {
        return neLat;
    }

    public void setNeLat(double neLat) {
        this.neLat = neLat;
    }

    public double getNeLng() {
        return neLng;
    }

    public void setNeLng(double neLng) {
        this.neLng = neLng;
    }

    public double getSwLat() {
        return swLat;
    }

    public void setSwLat(double swLat) {
        this.swLat = swLat;
    }

    public double getSwLng() {
        return swLng;
    }

    public void setSwLng(double swLng) {
        this.swLng = swLng;
    }
}
