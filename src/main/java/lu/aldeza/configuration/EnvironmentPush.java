/*
 * Maps each build type to the push devices endpoint template; getUrl returns it with the
 * placeholder still in place.
 */
package lu.aldeza.configuration;

/**
 * Push API devices URL per build type; "{mobileApplication}" is replaced by the flavor.
 */
public enum EnvironmentPush {

    /**
     * All four constants hold the same template, so the build type does not change the endpoint.
     */
    DEBUG("https://api.vendor.example/push/api/mobile-applications/{mobileApplication}/devices"),
    DEBUGPREPROD("https://api.vendor.example/push/api/mobile-applications/{mobileApplication}/devices"),
    PREPROD("https://api.vendor.example/push/api/mobile-applications/{mobileApplication}/devices"),
    RELEASE("https://api.vendor.example/push/api/mobile-applications/{mobileApplication}/devices");

    /**
     * Assigned only by the constructor.
     */
    private String url;

    EnvironmentPush(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
