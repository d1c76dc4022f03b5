/*
 * Holds the app's navigation bar settings, update message, menu colour and its categories with
 * their services as one process-wide instance, filled from a server JSON string by parse. parse
 * reads the first entry of the versions array, then parseCategories builds each Category and calls
 * parseServices for its services. Every updatedAt string is turned into epoch seconds by
 * transformDateToTimestamp. Deserialization keeps a single instance through readResolve.
 */
package lu.aldeza.model;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfiguration implements Serializable {

    private static final String TAG = "DeviceConfiguration";
    /**
     * Created lazily by getSharedInstance, and replaced by a deserialized object only while still
     * null.
     */
    private static DeviceConfiguration sharedInstance = null;

    //navigation bar
    private String navigationBarLogo;
    private String navigationBarBackgroundColor;
    private String navigationBarFontColor;
    private String updateMessage;
    /**
     * Taken as a raw number from updateMessageUpdatedAt, not converted like the updatedAt strings.
     */
    private long updateMessageLastModificationDate;
    /**
     * Optional in the JSON; when a later parse lacks the key, the value from an earlier parse is
     * kept.
     */
    private String menuBackgroundColor;
    /**
     * Epoch seconds from updatedAt, or 0 when that string cannot be parsed.
     */
    private long lastModificationDate;

    //categories
    private List<Category> categories;

    public static DeviceConfiguration getSharedInstance()
    {
        if(sharedInstance == null)
        {
            sharedInstance = new DeviceConfiguration();
        }
        return sharedInstance;
    }

    private DeviceConfiguration()
    {

    }

    /**
     * Deserialization hands back the in-memory shared instance; the field values read from the
     * stream are kept only when there is none yet, and become the shared instance.
     */
    private Object readResolve() {
        if (sharedInstance == null) {
            sharedInstance = this;
        }
        return sharedInstance; // on the fly de-serialize done here
    }

    /**
     * Fields are assigned one after another, so a JSONException part way through leaves the
     * earlier fields updated and the later ones with their old values.
     */
    public void parse(String configuration) throws JSONException {

        JSONObject jsonObject = new JSONObject(configuration);

        // When versions is missing or empty this is an empty object, and the first getString
        // throws JSONException.
        JSONObject versionObject = getVersion(jsonObject);

        this.navigationBarLogo = versionObject.getString("iconUrl");
        this.navigationBarBackgroundColor = versionObject.getString("navbarBackgroundColor");
        this.navigationBarFontColor = versionObject.getString("navbarFontColor");
        this.updateMessage = versionObject.getString("updateMessage");

        if (versionObject.has("menuBackgroundColor")) {
            this.menuBackgroundColor = versionObject.getString("menuBackgroundColor");
        }
        this.updateMessageLastModificationDate = versionObject.getLong("updateMessageUpdatedAt");
        this.lastModificationDate = transformDateToTimestamp(versionObject.getString("updatedAt"));


        this.categories = parseCategories(versionObject.getJSONArray("categories"));
    }

    /**
     * A null or empty array yields an empty list, never null; any missing required key in an entry
     * throws JSONException and discards the whole list.
     */
    public List<Category> parseCategories(JSONArray array) throws JSONException
    {
        List<Category> categories = new ArrayList<Category>();

        if(array != null && array.length() > 0) {

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                Category category = new Category();
                category.setIdentifier(object.getString("identifier"));
                category.setNavbarBackgroundColor(object.getString("navbarBackgroundColor"));
                category.setNavbarFontColor(object.getString("navbarFontColor"));
                category.setName(object.getString("name"));
                category.setPosition(object.getInt("position"));
                category.setCategoryLastModificationDate(transformDateToTimestamp(object.getString("updatedAt")));

                // A substring match: an identifier such as "city-default-1" also marks the
                // category as default.
                if(category.getIdentifier().contains("default"))
                {
                    category.setDefaultCategory(true);
                }
                else
                {
                    category.setDefaultCategory(false);
                }

                // The services key is required, since getJSONArray throws when it is absent; an
                // empty array leaves the category's services unset.
                JSONArray servicesArray = object.getJSONArray("services");

                if (servicesArray != null && servicesArray.length() > 0) {
                    category.setServices(parseServices(servicesArray));
                }

                categories.add(category);
            }
        }

        return categories;
    }

    /**
     * Helper method transforming a date string (yyyy-MM-dd'T'HH:mm:ssZ) received from the server
     * into a timestamp
     * @param modificationDateString
     * @return date as timestamp (seconds), 0 if the date cannot be parsed
     */
    private Long transformDateToTimestamp(String modificationDateString)
    {
        // The pattern is created per call, so no SimpleDateFormat instance is shared between
        // calls.
        Long timestamp = Long.valueOf(0);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {

            Date d = format.parse(modificationDateString);
            // Milliseconds are divided by 1000 and truncated toward zero: 1500 ms becomes 1 s.
            timestamp  = d.getTime() / 1000L;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error parse date", e);
        }

        return timestamp;
    }


    /**
     * Expects a non-null array; parseCategories passes it only a non-empty one.
     */
    public List<Service> parseServices(JSONArray array) throws JSONException
    {
        List<Service> services = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            JSONObject object = array.getJSONObject(i);
            Service service = new Service();

            service.setIdentifier(object.getString("identifier"));
            service.setName(object.getString("name"));
            service.setUrl(object.getString("url"));
            // The isActive key is what feeds setHasOfflineCapabilities.
            service.setHasOfflineCapabilities(object.getBoolean("isActive"));
            service.setIconUrl(object.getString("iconUrl"));
            service.setServiceNavbarBackgroundColor(object.getString("navbarBackgroundColor"));
            service.setServiceNavbarFontColor(object.getString("navbarFontColor"));

            // isNull is also true for an absent key, so a missing or JSON-null value leaves the
            // header image unset.
            if(!object.isNull("pictureHeaderUrl")) {
                service.setHeaderTitleImage(object.getString("pictureHeaderUrl"));
            }

            // When headerBackgroundColor is absent, the service's navbar background colour is used
            // instead.
            if(object.has("headerBackgroundColor")) {
                service.setHeaderBackgroundColor(object.getString("headerBackgroundColor"));
            }
            else
            {
                service.setHeaderBackgroundColor(object.getString("navbarBackgroundColor"));
            }

            if (!object.isNull("authorizedDomains")) {
                service.setAuthorizedDomains(object.getString("authorizedDomains"));
            }

            // Dates that cannot be parsed are stored as 0 rather than failing the parse.
            service.setServiceLastModificationDate(transformDateToTimestamp(object.getString("updatedAt")));
            services.add(service);
        }

        return services;
    }

    /**
     * Returns the first entry of the "versions" array, or an empty object if there is none
     * @param jsonObject
     * @return JSONObject
     */

    private JSONObject getVersion(JSONObject jsonObject) throws JSONException
    {
        // create json object
        JSONObject versionObject = new JSONObject();

        // The first element is cast to JSONObject and throws ClassCastException when it is not an
        // object; later versions are ignored.
        if (jsonObject.has("versions")) {

            JSONArray arrayVersionsDeviceContext = jsonObject.getJSONArray("versions");

            if (arrayVersionsDeviceContext.length() > 0) {
                versionObject = (JSONObject) arrayVersionsDeviceContext.get(0);
            }
        }

        return versionObject;
    }

    public String getNavigationBarLogo() {
        return navigationBarLogo;
    }

    public void setNavigationBarLogo(String navigationBarLogo) {
        this.navigationBarLogo = navigationBarLogo;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public void setNavigationBarBackgroundColor(String navigationBarBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
    }

    public String getNavigationBarFontColor() {
        return navigationBarFontColor;
    }

    public void setNavigationBarFontColor(String navigationBarFontColor) {
        this.navigationBarFontColor = navigationBarFontColor;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    /**
     * Returned exactly as read from the JSON, with no unit conversion.
     */
    public long getUpdateMessageLastModificationDate() {
        return updateMessageLastModificationDate;
    }

    public void setUpdateMessageLastModificationDate(long updateMessageLastModificationDate) {
        this.updateMessageLastModificationDate = updateMessageLastModificationDate;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * There is no setter; only parse assigns this value.
     */
    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public String getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    public void setMenuBackgroundColor(String menuBackgroundColor) {
        this.menuBackgroundColor = menuBackgroundColor;
    }
}
