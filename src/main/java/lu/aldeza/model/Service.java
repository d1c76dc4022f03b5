/*
 * Holds one service of the device configuration, filled through setters. HcActivity's menu lookup
 * matches its identifier, and the identifier's hash is also the key of its web view. Its URL is
 * what each new web view loads first and the base that deep-link paths are joined to. Its name,
 * header image and navbar colours restyle the title bar whenever the service is shown.
 */
package lu.aldeza.model;

import java.io.Serializable;

/**
 * A web service of the device configuration: one menu row, shown in its own web view.
 */
public class Service implements Serializable {

    /**
     * Must be unique among services: the menu lookup returns the first row that has it, and the
     * web view key is its hashCode.
     */
    private String identifier;
    private String name;
    /**
     * A trailing slash is dropped when a deep-link path is joined to it, and a key-value pair is
     * appended with "?" or "&".
     */
    private String url;
    private boolean hasOfflineCapabilities;
    private String iconUrl;
    /**
     * Passed raw to LayoutManager.updateLayoutColors, but through MenuItem.toColor for the drawer
     * row.
     */
    private String serviceNavbarBackgroundColor;
    private String serviceNavbarFontColor;
    /**
     * Given to LayoutManager.updateTitleBar together with the name.
     */
    private String headerTitleImage;
    private String headerBackgroundColor;
    /**
     * Kept as one string, as the configuration gives it.
     */
    private String authorizedDomains;
    private long serviceLastModificationDate;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Used both as the drawer row title and as the title bar text.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHasOfflineCapabilities(boolean hasOfflineCapabilities) {
        this.hasOfflineCapabilities = hasOfflineCapabilities;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getServiceNavbarBackgroundColor() {
        return serviceNavbarBackgroundColor;
    }

    public void setServiceNavbarBackgroundColor(String serviceNavbarBackgroundColor) {
        this.serviceNavbarBackgroundColor = serviceNavbarBackgroundColor;
    }

    public String getServiceNavbarFontColor() {
        return serviceNavbarFontColor;
    }

    public void setServiceNavbarFontColor(String serviceNavbarFontColor) {
        this.serviceNavbarFontColor = serviceNavbarFontColor;
    }

    public String getHeaderTitleImage() {
        return headerTitleImage;
    }

    public void setHeaderTitleImage(String headerTitleImage) {
        this.headerTitleImage = headerTitleImage;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getAuthorizedDomains() {
        return authorizedDomains;
    }

    public void setAuthorizedDomains(String authorizedDomains) {
        this.authorizedDomains = authorizedDomains;
    }

    public void setServiceLastModificationDate(long serviceLastModificationDate) {
        this.serviceLastModificationDate = serviceLastModificationDate;
    }
}
