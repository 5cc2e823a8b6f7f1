/*
 * Holds one news item of the slider, as a plain mutable holder with a getter and setter for each
 * field.
 */
package fr.elnobex.naturapass.bean;

/**
 * A news item of the dashboard slider. photo is the picture's path under the image server, time
 * the date as the server gives it.
 */
public class NewsData {

    private String title;
    private String content;
    /**
     * The time stays text and is not parsed here.
     */
    private String time;
    private String photo;
    /**
     * The link is stored exactly as given.
     */
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
