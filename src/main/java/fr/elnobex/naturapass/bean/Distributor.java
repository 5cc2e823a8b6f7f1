/*
 * Holds one distributor for the map. Its brands start empty and are added to the list that
 * getBrands returns. Latitude and longitude stay as text here and are never parsed in this class.
 * All other fields are plain values set and read through accessors.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * A distributor shown on the map. Latitude and longitude are kept as text, as the cache stores
 * them; bandJson is the cached JSON array of its brands, which the map parses into brands.
 */
public class Distributor {

    /**
     * Zoom level of the map when the distributor's marker was last built.
     */
    public float zoomLevel;

    /**
     * A numeric id with no other rule here; it is 0 until setId is called.
     */
    private int id;
    private String name;
    private String address;
    private String cp;
    private String city;
    private String email;
    private String telephone;
    /**
     * The field keeps the name thubmnail, and its getter and setter use the same spelling.
     */
    private String thubmnail;
    /**
     * Latitude stays text here; a reader that needs a number must parse it and handle a null or
     * malformed value.
     */
    private String latitude;
    private String longitude;
    /**
     * Null until setBandJson is called. Nothing in this class keeps it in step with brands.
     */
    private String bandJson;
    /**
     * Starts empty so brands can be added without a null check.
     */
    private ArrayList<DistributorBrand> brands = new ArrayList<DistributorBrand>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getThubmnail() {
        return thubmnail;
    }

    public void setThubmnail(String thubmnail) {
        this.thubmnail = thubmnail;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getBandJson() {
        return bandJson;
    }

    public void setBandJson(String bandJson) {
        this.bandJson = bandJson;
    }

    /**
     * Returns the list itself rather than a copy, so callers add brands to it directly; there is
     * no setter to replace it.
     */
    public ArrayList<DistributorBrand> getBrands() {
        return brands;
    }
}
