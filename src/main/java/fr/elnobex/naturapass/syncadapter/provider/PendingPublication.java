/*
 * Plain holder for one queued entry: every value is kept as text exactly as set, with no parsing
 * or checks, and the only number is the retry count. Getters return the stored reference and
 * setters replace it, null included.
 */
package fr.elnobex.naturapass.syncadapter.provider;

/**
 * One publication or message waiting in the queue (PublishcationEntry) until it can be sent.
 */
public class PendingPublication {

    private String id;
    /**
     * Target path or address of the request, kept as given.
     */
    private String urlString;
    private String content;
    /**
     * Entry kind as text; nothing here limits it to known types.
     */
    private String type;
    /**
     * Creation time as text, in whatever format the caller supplies.
     */
    private String createdTime;
    /**
     * Path of the media file, if any; its existence is not checked.
     */
    private String fileName;
    private String address;
    /**
     * Coordinates and altitude stay strings, so an empty or non-numeric value is accepted
     * unchanged.
     */
    private String lat;
    private String lon;
    private String altitude;
    private String legend;
    /**
     * Free text; no flag parsing happens in this class.
     */
    private String tags;
    private String color;
    /**
     * Sharing values as text, including any list-like text in withouts and shareUsers.
     */
    private String share;
    private String withouts;
    private String shareUsers;
    /**
     * Group and chasse references, kept as text.
     */
    private String publicationGroup;
    private String publicationChasse;
    /**
     * Only a getter exists, so this stays 0 on every instance.
     */
    private int retryCount;

    /**
     * Accessors return the fields directly; a null set earlier comes back as null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getWithouts() {
        return withouts;
    }

    public void setWithouts(String withouts) {
        this.withouts = withouts;
    }

    public String getShareUsers() {
        return shareUsers;
    }

    public void setShareUsers(String shareUsers) {
        this.shareUsers = shareUsers;
    }

    public String getPublicationGroup() {
        return publicationGroup;
    }

    public void setPublicationGroup(String publicationGroup) {
        this.publicationGroup = publicationGroup;
    }

    public String getPublicationChasse() {
        return publicationChasse;
    }

    public void setPublicationChasse(String publicationChasse) {
        this.publicationChasse = publicationChasse;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
