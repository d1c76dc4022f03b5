/*
 * Maps each build environment to a base URL for beacon tag configurations and builds per-home URLs
 * from it by appending the home code, "/beacons/" and a fixed tag.
 */
package lu.aldeza.configuration;

public enum EnvironmentBeaconTags {

    DEBUG("https://api.vendor.example/tag/api/configurations/"),
    DEBUGPREPROD("https://api.vendor.example/tag/api/configurations/"),
    PREPROD("https://api.vendor.example/tag/api/configurations/"),
    RELEASE("https://api.vendor.example/tag/api/configurations/");


    private String url;


    EnvironmentBeaconTags(String url) {
        this.url = url;
    }

    /**
     * Tags appended by getBusUrl and getTownUrl, one for each home that has such a URL.
     */
    private static final String kTagVdl = "KOkWK6";

    private static final String kTagVde = "Nbrvj";

    private static final String kTagVdeTown = "fOPQxqH";


    /**
     * Only "vdl" and "vde" have a bus URL; any other value, "default" included, gives false. A
     * null home throws NullPointerException in the string switch.
     */
    public boolean hasBusUrl(String home) {
        switch (home) {
            case "vdl":
            case "vde":
                return true;
            case "default":
                return false;
            default:
                return false;
        }
    }

    /**
     * Example: home "vde" gives the base URL + "vde/beacons/" + kTagVde. Homes without a bus URL
     * get the base URL unchanged.
     */
    public String getBusUrl(String home) {
        String url = this.url;
        switch (home) {
            case "vdl":
                url += home + "/beacons/" + kTagVdl;
                break;
            case "vde":
                url += home + "/beacons/" + kTagVde;
                break;
            case "default":

                break;
        }
        return url;
    }

    /**
     * Only "vde" has a town URL.
     */
    public boolean hasTownUrl(String home) {
        switch (home) {
            case "vde":
                return true;
            case "default":
                return false;
            default:
                return false;
        }
    }

    /**
     * Appends "vde/beacons/" and kTagVdeTown for "vde"; any other home gets the base URL
     * unchanged.
     */
    public String getTownUrl(String home) {
        String url = this.url;
        switch (home) {
            case "vde":
                url += home + "/beacons/" + kTagVdeTown;
                break;
            case "default":
                break;
        }
        return url;
    }
}
