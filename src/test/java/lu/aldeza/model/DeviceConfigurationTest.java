/*
 * Tests the configuration model apart from the activity. It covers parsing the bundled asset into
 * categories, services and menu rows, and Java serialization back into the shared singleton. It
 * also covers escaping of values passed to page callbacks, and small helpers: the beacon URL
 * tables, colour conversion, and the sparse array's iteration order.
 */
package lu.aldeza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import lu.aldeza.AppTest;
import lu.aldeza.common.utils.ColorUtils;
import lu.aldeza.common.utils.IterableSparseArray;
import lu.aldeza.configuration.EnvironmentBeaconTags;
import lu.aldeza.web.HcWebView;

public class DeviceConfigurationTest extends AppTest {

    @Test
    public void bundledConfigurationParsesIntoCategoriesAndServices() throws Exception {
        DeviceConfiguration configuration = DeviceConfiguration.getSharedInstance();
        // parse fills the shared instance in place, so the getters below read what this asset set.
        configuration.parse(IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("habscht-DeviceConfiguration.json"), "UTF-8"));

        assertEquals("https://api.vendor.example/images/logo.png", configuration.getNavigationBarLogo());
        assertEquals(1, configuration.getUpdateMessageLastModificationDate());
        List<Category> categories = configuration.getCategories();
        assertEquals(2, categories.size());
        assertEquals("habscht-default", categories.get(0).getIdentifier());
        assertEquals(2, categories.get(0).getServices().size());
        Service contact = categories.get(1).getServices().get(1);
        assertEquals("contact", contact.getIdentifier());
        assertEquals("https://api.vendor.example/images/contact-header.png", contact.getHeaderTitleImage());
        // Authorized domains stay as the configuration's comma-separated string, and a service
        // without any returns null.
        assertNull(contact.getAuthorizedDomains());
        assertEquals("api.vendor.example, vendor.example", categories.get(0).getServices().get(0).getAuthorizedDomains());

        // Menu rows: configuration colours "RRGGBBAA" as Color.parseColor reads them
        MenuItem header = new MenuItem(categories.get(1), 2);
        assertTrue(header.isCategory());
        assertEquals(Color.parseColor("#00004C"), Color.parseColor(header.getBackgroundColor()));
        MenuItem row = new MenuItem(contact, 4);
        assertEquals(Color.parseColor("#C62828"), Color.parseColor(row.getBackgroundColor()));
        // An eight-digit value carries alpha last, so C6282880 means alpha 0x80 over C62828.
        // getBackgroundColor must reorder it into the #AARRGGBB form that Color.parseColor reads.
        contact.setServiceNavbarBackgroundColor("C6282880");
        assertEquals(Color.argb(0x80, 0xC6, 0x28, 0x28), Color.parseColor(row.getBackgroundColor()));
        assertEquals("https://api.vendor.example/images/contact.png", row.getIconUrl());

        // Restored in a new process, before any shared instance: it becomes the shared instance
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.ObjectOutputStream(bytes).writeObject(configuration);
        // Clearing the static sharedInstance mimics a process with nothing loaded yet. readObject
        // then resolves to the singleton, so the restored object and getSharedInstance are the
        // same object.
        ReflectionHelpers.setStaticField(DeviceConfiguration.class, "sharedInstance", null);
        Object restored = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(DeviceConfiguration.getSharedInstance(), restored);
        assertEquals(2, DeviceConfiguration.getSharedInstance().getCategories().size());
    }

    @Test
    public void pageCallParametersStayOneJavaScriptCall() {
        HcWebView page = launch().get().getCurrentWebView();
        page.setSuccessCallbackMethod("done");
        // The value must stay inside one single-quoted JavaScript string. A quote gains a
        // backslash, a backslash is doubled, and CR and LF become \r and \n.
        page.callSuccessCallbackMethod("it's C:\\temp\r\nnext");
        assertEquals("javascript:done('200','it\\'s C:\\\\temp\\r\\nnext')", lastLoaded(page));
    }

    @Test
    public void libraryCallsStandAlone() {
        String base = "https://api.vendor.example/tag/api/configurations/";
        // Release has bus URLs per town key. Debug has none for default and returns the bare base
        // for an unknown key. Preprod has a town URL for vde but not for vdl.
        assertTrue(EnvironmentBeaconTags.RELEASE.hasBusUrl("vdl"));
        assertTrue(EnvironmentBeaconTags.RELEASE.getBusUrl("vde").startsWith(base + "vde/beacons/"));
        assertFalse(EnvironmentBeaconTags.DEBUG.hasBusUrl("default"));
        assertEquals(base, EnvironmentBeaconTags.DEBUG.getBusUrl("other"));
        assertTrue(EnvironmentBeaconTags.PREPROD.hasTownUrl("vde"));
        assertFalse(EnvironmentBeaconTags.PREPROD.hasTownUrl("vdl"));

        assertEquals(Color.parseColor("#00004C"), ColorUtils.convertHexaColorToDrawableColor("00004C").getColor());
        // Keys are inserted as 30, 10, 20 but iterate as a, b, c, so iteration follows ascending
        // key rather than insertion order.
        IterableSparseArray<String> array = new IterableSparseArray<>();
        array.put(30, "c");
        array.put(10, "a");
        array.put(20, "b");
        List<String> values = new ArrayList<>();
        for (String value : array) {
            values.add(value);
        }
        assertEquals(java.util.Arrays.asList("a", "b", "c"), values);
    }
}
