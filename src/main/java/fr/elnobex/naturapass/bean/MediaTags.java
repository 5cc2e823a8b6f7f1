/*
 * Holds one media tag. It has setters only, and every field, checked included, stays as text with
 * no parsing here.
 */
package fr.elnobex.naturapass.bean;

/**
 * A tag of a publication's media, as the server gives it (all values as text).
 */
public class MediaTags {

    private String id;
    private String name;
    private String created;
    private String checked;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }
}
