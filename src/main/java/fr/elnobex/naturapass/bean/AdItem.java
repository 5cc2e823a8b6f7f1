/*
 * Holds one ad. The section type is fixed when it is built and has no setter, while the id, the
 * display duration, the link url and the picture path are filled in through setters.
 */
package fr.elnobex.naturapass.bean;

/**
 * An ad of one section: type 0 is the home screen, 1 the live hunt and 2 the map. image is the
 * picture's path under the image server, duration its display time in seconds.
 */
public class AdItem {

    private int type;
    private int id;
    private int duration;
    private String url;
    private String image;

    /**
     * There is no constructor without arguments, so every ad is created with its section type.
     */
    public AdItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
