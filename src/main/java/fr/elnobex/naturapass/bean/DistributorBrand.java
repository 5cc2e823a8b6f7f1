/*
 * Plain holder for a brand name, its partner flag and its logo, filled through setters and read
 * through getters.
 */
package fr.elnobex.naturapass.bean;

/**
 * A brand a distributor sells; partner is 1 for partner brands, whose logos the map shows.
 */
public class DistributorBrand {

    private String brandName;
    private int partner;
    /**
     * The logo is stored exactly as given.
     */
    private String logo;

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public int getPartner() {
        return partner;
    }

    public void setPartner(int partner) {
        this.partner = partner;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
