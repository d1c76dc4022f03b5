/*
 * Holds one category of the device configuration, filled through setters. It is Serializable so it
 * can be stored or passed whole. MenuItem reads its name, identifier and navbar colours to draw
 * the header row, and services lists the entries shown under it.
 */
package lu.aldeza.model;

import java.io.Serializable;
import java.util.List;

/**
 * A menu category of the device configuration, holding its services.
 */
public class Category implements Serializable {

    /**
     * Returned by MenuItem.getIdentifier for header rows; service lookups skip header rows, so it
     * never selects a service.
     */
    private String identifier;
    /**
     * Colours as the configuration gives them, "RRGGBBAA" or already "#"-prefixed;
     * MenuItem.toColor converts them for drawing.
     */
    private String navbarBackgroundColor;
    private String navbarFontColor;
    private String name;
    /**
     * Order value from the configuration; the row's place in the drawer is held separately by
     * MenuItem.
     */
    private int position;
    private long categoryLastModificationDate;
    private boolean defaultCategory;
    /**
     * The setter keeps the given list itself, and serializing a Category needs that list and its
     * Service elements to be Serializable.
     */
    private List<Service> services;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNavbarBackgroundColor() {
        return navbarBackgroundColor;
    }

    public void setNavbarBackgroundColor(String navbarBackgroundColor) {
        this.navbarBackgroundColor = navbarBackgroundColor;
    }

    public String getNavbarFontColor() {
        return navbarFontColor;
    }

    public void setNavbarFontColor(String navbarFontColor) {
        this.navbarFontColor = navbarFontColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCategoryLastModificationDate(long categoryLastModificationDate) {
        this.categoryLastModificationDate = categoryLastModificationDate;
    }

    public void setDefaultCategory(boolean defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }
}
