/*
 * One tracked point of a recording, with coordinates, altitude and time.
 */
package fr.elnobex.naturapass.bean;

public class GeoTracing {
    public int id;

    public int recordingId;

    public double longtitude;

    public double latitude;

    public double altitude;

    public long createTime;
}
