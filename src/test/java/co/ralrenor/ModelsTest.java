/*
 * Robolectric tests of the beacon models parsed by Gson. They cover picking the proximity
 * attachment for the device language, with a fallback to the active physical web link. They also
 * cover launchUrl's need for an activity context and a URL, and how beacons and businesses compare
 * in sets and lists. The rest checks the business colour fallback and that a NearBeacon survives a
 * round trip through an Intent extra.
 */
package co.ralrenor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Parcel;

import co.ralrenor.models.BeaconAttachment;
import co.ralrenor.models.Business;
import co.ralrenor.models.NearBeacon;
import co.ralrenor.models.PhysicalWeb;
import co.ralrenor.models.ProximityAttachment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static co.ralrenor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * The fixture has three proximity attachments (de, es, en). Only the English one has a
     * description and bannerType 2. The physical web link appears twice: under attachments with
     * the key "url" and at the top level with the key "eddystoneURL". Both point to the same cafe
     * link, so each model finds it.
     */
    private static final String CAFE = "{'eddystoneUID':'" + TestSupport.CAFE + "','eddystoneInstance':'0000000000a1',"
            + "'business':{'name':'Corner Cafe','googlePlaceID':'place-cafe','color':'6D4C41'},"
            + "'attachments':{'proximityAPI':["
            + "{'language':'de','title':'Eckcafé','url':'https://example.com/cafe/karte'},"
            + "{'language':'es','title':'Café de la esquina','url':'https://example.com/cafe/carta'},"
            + "{'language':'en','title':'Corner Cafe','description':'Menu','url':'https://example.com/cafe/menu','bannerType':2}],"
            + "'physicalWeb':{'url':'https://example.com/cafe','title':'Cafe','active':true}},"
            + "'physicalWeb':{'eddystoneURL':'https://example.com/cafe','title':'Cafe','active':true}}";
    private final Gson gson = new Gson();

    @Test
    public void theAttachmentForTheDeviceLanguageOrTheActivePhysicalWeb() {
        NearBeacon cafe = gson.fromJson(CAFE, NearBeacon.class);
        // Robolectric's default locale is English, so the "en" attachment wins.
        assertEquals("Corner Cafe", cafe.getBestAvailableAttachment(app()).getTitle());

        // Removing the English title leaves that attachment untitled. getBestAvailableAttachment
        // then passes over it and returns the active PhysicalWeb with the cafe link instead.
        NearBeacon untitled = gson.fromJson(CAFE.replace("'title':'Corner Cafe',", ""), NearBeacon.class);
        BeaconAttachment best = untitled.getBestAvailableAttachment(app());
        assertTrue(best instanceof PhysicalWeb);
        assertEquals("https://example.com/cafe", best.getUrl());

        Configuration spanish = new Configuration(app().getResources().getConfiguration());
        spanish.setLocale(new Locale("es", "ES"));
        // A context whose configuration uses es-ES picks the Spanish attachment, even from the
        // same parsed beacon.
        assertEquals("Café de la esquina", cafe.getBestAvailableAttachment(app().createConfigurationContext(spanish)).getTitle());
    }

    @Test
    public void launchUrlOpensTheAttachmentFromAnActivityOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NearBeacon cafe = gson.fromJson(CAFE, NearBeacon.class);
        HashMap<String, String> params = new HashMap<>();
        params.put("table", "7");
        cafe.launchUrl(activity, cafe.getAttachmentForCurrentLanguage(app()), params);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The extra params are appended before the app parameter. That gives "?table=7&app=…", the
        // order Util.startChromeTabs produces: the caller's parameters first, then the one
        // getChromeTabIntent adds.
        assertEquals("https://example.com/cafe/menu?table=7&app=com.mobstac.nearby", started.getDataString());

        try {
            // The application context is refused with a RalreNorException, and no activity is
            // started.
            cafe.launchUrl(app(), cafe.getAttachmentForCurrentLanguage(app()));
            fail("launched from the application context");
        } catch (RalreNorException expected) {
            assertEquals("Must use activity context to start browser", expected.getMessage());
        }
        try {
            // An attachment without a URL is refused before anything is launched.
            cafe.launchUrl(activity, gson.fromJson("{'title':'No link'}", PhysicalWeb.class));
            fail("launched an attachment without URL");
        } catch (RalreNorException expected) {
            assertEquals("No URL associated with the provided attachment", expected.getMessage());
        }

        RalreNorBeacon legacy = gson.fromJson(CAFE, RalreNorBeacon.class);
        legacy.launchUrl(activity);
        // The legacy beacon opens its physical web link, with only the app parameter added.
        assertEquals("https://example.com/cafe?app=com.mobstac.nearby", shadowOf(activity).getNextStartedActivity().getDataString());
        try {
            legacy.launchUrl(app());
            fail("launched from the application context");
        } catch (RalreNorException expected) {
            assertEquals("Must use activity context to start browser", expected.getMessage());
        }
        // A beacon as the scanner saw it, before the backend answered
        gson.fromJson("{'eddystoneURL':'https://example.com/books'}", RalreNorBeacon.class).launchUrl(activity);
        // A beacon that only has eddystoneURL can still be launched.
        assertEquals("https://example.com/books?app=com.mobstac.nearby", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void beaconsAndBusinessesFindThemselvesInCollections() {
        HashSet<Business> businesses = new HashSet<>();
        businesses.add(gson.fromJson(CAFE, NearBeacon.class).getBusiness());
        // A Business built from just the place ID is found in the set, so equality and hashing go
        // by googlePlaceID.
        assertTrue("matched by place ID", businesses.contains(new Business("place-cafe")));

        NearBeacon unnamed = gson.fromJson("{'eddystoneURL':'https://example.com/cafe'}", NearBeacon.class);
        HashSet<NearBeacon> found = new HashSet<>();
        found.add(unnamed);
        assertTrue(found.contains(unnamed));
        // add returns true, so a second beacon parsed from the same JSON counts as a separate
        // element. The same object is still found again.
        assertTrue(found.add(gson.fromJson("{'eddystoneURL':'https://example.com/cafe'}", NearBeacon.class)));

        RalreNorBeacon legacy = gson.fromJson("{'eddystoneURL':'https://example.com/cafe'}", RalreNorBeacon.class);
        List<RalreNorBeacon> inRange = new ArrayList<>();
        inRange.add(legacy);
        // remove matches through equals, so a legacy beacon must equal itself even when it only
        // has a URL.
        assertTrue(inRange.remove(legacy));
    }

    @Test
    public void businessColourFallsBackToWhite() {
        // The colour is hex without a '#', here 6D4C41 for red 0x6D, green 0x4C and blue 0x41.
        // Text that is not hex, or a missing colour, gives white.
        assertEquals(Color.rgb(0x6D, 0x4C, 0x41), gson.fromJson(CAFE, NearBeacon.class).getBusiness().getColor());
        assertEquals(Color.WHITE, gson.fromJson("{'color':'not a colour'}", Business.class).getColor());
        assertEquals(Color.WHITE, gson.fromJson("{}", Business.class).getColor());
    }

    @Test
    public void aNearBeaconSentThroughAnIntentComesBackWhole() {
        NearBeacon cafe = gson.fromJson(CAFE, NearBeacon.class);
        Parcel parcel = Parcel.obtain();
        // The beacon goes through a whole Intent so that the extra is parcelled the way it is
        // between components.
        new Intent().putExtra("beacon", cafe).writeToParcel(parcel, 0);
        // The position must be reset to 0 before reading, or the read would start after the
        // written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need NearBeacon's class loader to unparcel the beacon.
        received.setExtrasClassLoader(NearBeacon.class.getClassLoader());
        NearBeacon back = received.getParcelableExtra("beacon");

        // A separate object that still equals the original.
        assertTrue(back != cafe);
        assertEquals(cafe, back);
        assertEquals("Corner Cafe", back.getBusiness().getName());
        ProximityAttachment english = back.getAttachmentForCurrentLanguage(app());
        assertEquals("Corner Cafe", english.getTitle());
        assertEquals("Menu", english.getDescription());
        assertEquals("https://example.com/cafe/menu", english.getUrl());
        // bannerType 2 comes back as BANNER_TYPE_LANDSCAPE.
        assertEquals(ProximityAttachment.BannerType.BANNER_TYPE_LANDSCAPE, english.getBannerType());
        PhysicalWeb physicalWeb = back.getAttachments().getPhysicalWebAttachment();
        assertEquals("https://example.com/cafe", physicalWeb.getUrl());
        assertTrue(physicalWeb.isActive());
        // No attachment exists for "fr", so the lookup returns null.
        assertSame(null, back.getAttachments().getProximityApiAttachment("fr"));
        // recycle returns the Parcel to the pool; it must not be used after this.
        parcel.recycle();
    }
}
