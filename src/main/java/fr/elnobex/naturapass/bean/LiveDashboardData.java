package fr.elnobex.naturapass.bean;

/**
 * A live hunt as the dashboard lists it: id, name, position, start and end dates.
 */
public class LiveDashboardData {

    private int id;
    private String name;
    private double lat;
    private double lng;
    private String dateStart;
    private String dateEnd;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }
}
