/*
 * Each item wraps either a Category or a Service, and isCategory decides which one every accessor
 * reads.
 */
package lu.aldeza.model;

/**
 * A row of the navigation drawer: a category header or a service entry, at its position in the
 * menu. Colours come as Color.parseColor reads them ("#AARRGGBB"), converted from the
 * configuration's "RRGGBBAA".
 */
public class MenuItem {

    private Category category;
    private Service service;
    private int position;

    /**
     * A header row; service stays null.
     */
    public MenuItem(Category category, int position) {
        this.category = category;
        this.position = position;
    }

    /**
     * A service row; HcActivity also builds one with a null service and position -1 to mean no
     * match.
     */
    public MenuItem(Service service, int position) {
        this.service = service;
        this.position = position;
    }

    public boolean isCategory() {
        return category != null;
    }

    public String getTitle() {
        return isCategory() ? category.getName() : service.getName();
    }

    public String getIdentifier() {
        return isCategory() ? category.getIdentifier() : service.getIdentifier();
    }

    public String getIconUrl() {
        return isCategory() ? null : service.getIconUrl();
    }

    public Service getService() {
        return service;
    }

    public String getBackgroundColor() {
        return toColor(isCategory() ? category.getNavbarBackgroundColor() : service.getServiceNavbarBackgroundColor());
    }

    public String getFontColor() {
        return toColor(isCategory() ? category.getNavbarFontColor() : service.getServiceNavbarFontColor());
    }

    /**
     * Turns "RRGGBBAA" into "#AARRGGBB" by moving the last two characters first, e.g. "11223344"
     * gives "#44112233". A value that already starts with "#" is kept, and any other length just
     * gets "#", so "112233" gives "#112233".
     */
    private static String toColor(String rgba) {
        if (rgba.startsWith("#")) {
            return rgba;
        }
        return rgba.length() == 8 ? "#" + rgba.substring(6) + rgba.substring(0, 6) : "#" + rgba;
    }
}
