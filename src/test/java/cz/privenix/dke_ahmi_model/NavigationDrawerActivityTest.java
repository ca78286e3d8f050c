/*
 * Drives NavigationDrawerActivity under Robolectric through AppDriver. The tests check that start
 * and drawer navigation fill both spinners from the chosen device's string arrays and join that
 * device's Wi-Fi network. They also check that spinner choices and the floating button send 4-byte
 * frames, which a ModelListener on port 5000 captures. Each test acts and then settles, so that
 * posted and AsyncTask work finishes before it asserts. The shadow WifiManager refuses to add
 * networks while Wi-Fi is off, so the first test passes only if Wi-Fi is on by the time the app
 * adds its network.
 */
package cz.privenix.dke_ahmi_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationDrawerActivityTest.WifiOffAddsNoNetwork.class)
public class NavigationDrawerActivityTest {
    /** As on Android before 8, a network can be added only while Wi-Fi is on. */
    @Implements(WifiManager.class)
    public static class WifiOffAddsNoNetwork extends ShadowWifiManager {
        @Implementation
        protected int addNetwork(WifiConfiguration config) {
            // WifiManager.addNetwork reports failure as -1, so while Wi-Fi is off the app gets a
            // refused add rather than a network id.
            return isWifiEnabled() ? super.addNetwork(config) : -1;
        }
    }

    @Test
    public void startFillsSpinnersAndJoinsDevice1WithItsWpaKeyEvenWithWifiOff() throws Exception {
        // Turning Wi-Fi off before start means the join at start meets the shadow's refusal unless
        // the app enables Wi-Fi first.
        wifi(RuntimeEnvironment.getApplication()).setWifiEnabled(false);
        NavigationDrawerActivity activity = AppDriver.start();
        assertSpinnerLists(activity, R.array.Device1_spinnerList1, R.array.Device1_spinnerList2);
        WifiConfiguration network = joined(activity, "Model1");
        // WifiConfiguration expects an ASCII passphrase wrapped in double quotes.
        assertEquals("\"model1heslo\"", network.preSharedKey);
        // The expected toast is the wifi_connect string with the SSID appended.
        assertTrue(AppDriver.toasts().contains(activity.getString(R.string.wifi_connect) + "Model1"));
    }

    @Test
    public void floatingButtonSendsC402() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        try (ModelListener model = new ModelListener()) {
            activity.findViewById(R.id.fab).performClick();
            AppDriver.settle();
            assertEquals(Collections.singletonList("127.0.0.1 03 01 C4 02"), model.frames);
        }
    }

    @Test
    public void floorSpinnerSendsEachByteOfTheFloorAndItemZeroTurnsAllOff() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        try (ModelListener model = new ModelListener()) {
            choose(activity, R.id.content_navigation_spinner1, 2);
            // Floor item 2 yields two C1 frames, one per byte of that floor, in order: 03 then 04.
            assertEquals(Arrays.asList("127.0.0.1 03 01 C1 03", "127.0.0.1 03 01 C1 04"), model.frames);
            // Toast texts are compared literally against the app's Czech wording.
            assertEquals("Patro 2 vybráno.", last(AppDriver.toasts()));
            // Clearing the list leaves only the frames from the next choice for the following
            // assertion.
            model.frames.clear();
            choose(activity, R.id.content_navigation_spinner1, 0);
            // Item 0 sends command C3 with value 00 instead of any C1 frame.
            assertEquals(Collections.singletonList("127.0.0.1 03 01 C3 00"), model.frames);
            assertEquals("Vše zhasnuto.", last(AppDriver.toasts()));
        }
    }

    @Test
    public void flatSpinnerSendsTheFlatsByte() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        try (ModelListener model = new ModelListener()) {
            choose(activity, R.id.content_navigation_spinner2, 5);
            // Flat item 5 sends a single C1 frame whose value is 05.
            assertEquals(Collections.singletonList("127.0.0.1 03 01 C1 05"), model.frames);
            assertEquals("Byt 5 vybran.", last(AppDriver.toasts()));
        }
    }

    @Test
    public void sendWithNoModelListeningToastsTheFailure() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        // No ModelListener is open, so the connection to port 5000 is refused and the send reports
        // its failure through a toast.
        activity.findViewById(R.id.fab).performClick();
        AppDriver.settle();
        assertEquals(" Komunikace s modelem selhala, zkontrolujte připojení k wi-fi modelu. ", last(AppDriver.toasts()));
    }

    @Test
    public void emptyValueOpensTheConnectionAndSendsNoFrame() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        // Counting the toasts beforehand lets the final check prove that the empty send added
        // none, not even a failure toast.
        int toasts = AppDriver.toasts().size();
        try (ModelListener model = new ModelListener()) {
            // An empty value still opens the socket, giving one connection, yet writes no frame.
            activity.new ClientSendMess("127.0.0.1", 5000, "C1", "").execute();
            AppDriver.settle();
            assertEquals(1, model.connections);
            assertTrue(model.frames.isEmpty());
            assertEquals(toasts, AppDriver.toasts().size());
        }
    }

    @Test
    public void model2SwitchesListsOpenNetworkAndAddressAndModel1SwitchesBack() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        navigate(activity, R.id.nav_model2);
        assertSpinnerLists(activity, R.array.Device2_spinnerList1, R.array.Device2_spinnerList2);
        WifiConfiguration network = joined(activity, "Model2");
        // An open network carries no key and sets KeyMgmt.NONE instead.
        assertNull(network.preSharedKey);
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        try (ModelListener model = new ModelListener()) {
            choose(activity, R.id.content_navigation_spinner1, 1);
            assertEquals(Arrays.asList("127.0.0.2 03 01 C1 11", "127.0.0.2 03 01 C1 12"), model.frames);
        }

        navigate(activity, R.id.nav_model1);
        assertSpinnerLists(activity, R.array.Device1_spinnerList1, R.array.Device1_spinnerList2);
        joined(activity, "Model1");
        RelativeLayout layout = activity.findViewById(R.id.content_navigation_layout);
        // getCreatedFromResId shows which drawable resource the background was loaded from,
        // proving Model1 restored its own images.
        assertEquals(R.drawable.content_back1, shadowOf(layout.getBackground()).getCreatedFromResId());
        ImageView image1 = activity.findViewById(R.id.content_navigation_image1);
        assertEquals(R.drawable.content_menu1_text1, shadowOf(image1.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void model3Model4AndShareOnlyCloseTheDrawer() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        for (int item : new int[] {R.id.nav_model3, R.id.nav_model4, R.id.nav_share}) {
            navigate(activity, item);
        }
        // Only the network added at start is configured, and info still points at Device1's array,
        // so none of these items changed device.
        assertEquals(1, wifi(activity).getConfiguredNetworks().size());
        assertEquals(R.array.Device1_info, activity.info);
    }

    @Test
    public void connectionJoinsAgainAndToastsWifiErrorWhenJoiningFails() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        navigate(activity, R.id.nav_connection);
        // Joining again adds a second configuration rather than reusing the first, and the Model1
        // toast appears a second time.
        assertEquals(2, wifi(activity).getConfiguredNetworks().size());
        assertEquals(2, Collections.frequency(AppDriver.toasts(), activity.getString(R.string.wifi_connect) + "Model1"));

        // Without the access permission, the shadow WifiManager rejects the app's Wi-Fi calls, and
        // the app must answer with the wifi_error toast.
        shadowOf(wifi(activity)).setAccessWifiStatePermission(false);
        navigate(activity, R.id.nav_connection);
        assertEquals(activity.getString(R.string.wifi_error), last(AppDriver.toasts()));
    }

    @Test
    public void backClosesAnOpenDrawerThenFinishes() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer fully open at once, so the back press has an
        // open drawer to close.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        drawUntilClosed(activity);
        // The first back press only closes the drawer; the second, with the drawer closed,
        // finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "cs")
    public void setLocaleRestartsTheScreenInThatLanguage() throws Exception {
        NavigationDrawerActivity activity = AppDriver.start();
        assertEquals("Zavřít navigaci", activity.getString(R.string.navigation_drawer_close));
        activity.setLocale("en");
        // Robolectric does not launch started activities itself, so the test captures the intent
        // and builds the restarted activity from it.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        NavigationDrawerActivity restarted = Robolectric.buildActivity(NavigationDrawerActivity.class, restart).setup().get();
        assertEquals("Close navigation", restarted.getString(R.string.navigation_drawer_close));
    }

    /**
     * setSelection delivers the selection through the main looper, so settling runs the listener
     * and its send before the caller asserts.
     */
    private static void choose(NavigationDrawerActivity activity, int spinner, int item) throws InterruptedException {
        ((Spinner) activity.findViewById(spinner)).setSelection(item);
        AppDriver.settle();
    }

    /** Chooses a drawer item with the drawer open, checks it counts as selected and waits for the drawer to close. */
    private static void navigate(NavigationDrawerActivity activity, int item) throws Exception {
        // The drawer is opened first because choosing an item closes it, and drawUntilClosed then
        // requires that it ends up closed.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item's selection was handled.
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        drawUntilClosed(activity);
        AppDriver.settle();
    }

    private static void drawUntilClosed(NavigationDrawerActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // DrawerLayout moves its close animation forward during drawing, so idling the looper
        // alone would leave it open. Each pass advances the clock 16 ms and draws one frame; 100
        // frames give 1.6 s before the assertion fails.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private static void assertSpinnerLists(NavigationDrawerActivity activity, int floors, int flats) {
        assertSpinnerList(activity.findViewById(R.id.content_navigation_spinner1), activity.getResources().getStringArray(floors));
        assertSpinnerList(activity.findViewById(R.id.content_navigation_spinner2), activity.getResources().getStringArray(flats));
    }

    private static void assertSpinnerList(Spinner spinner, String[] items) {
        // Comparing counts first makes a missing or extra item fail before any lookup by position.
        assertEquals(items.length, spinner.getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], spinner.getItemAtPosition(i).toString());
        }
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Checks that Wi-Fi is on and the network last enabled is the given SSID, and returns it. */
    private static WifiConfiguration joined(Context context, String ssid) {
        WifiManager wifi = wifi(context);
        assertTrue(wifi.isWifiEnabled());
        // getLastEnabledNetwork returns a pair whose first element is the network id, which is
        // then looked up among the stored configurations.
        WifiConfiguration network = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        // WifiConfiguration stores the SSID wrapped in double quotes.
        assertEquals("\"" + ssid + "\"", network.SSID);
        return network;
    }

    private static String last(List<String> list) {
        // Throws on an empty list, so callers use it only after a toast is expected.
        return list.get(list.size() - 1);
    }
}
