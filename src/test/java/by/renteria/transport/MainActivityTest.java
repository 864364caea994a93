/*
 * Robolectric tests that drive MainActivity end to end against a local ScheduleSite HTTP server,
 * started once for the class from stubs/stops.txt and stopped after all tests. Before each test
 * the system property transport.stops.url is pointed at that server, so the stop list loads from
 * it; tests that need a short list or a dead site start servers of their own and repoint the
 * property. Each test builds a fresh activity through startAndLoadStops, then polls with waitFor,
 * which sleeps and drains the main looper until background loads have reached the views. The
 * helpers select drawer items, read list rows, open timetables and read back the HTML last loaded
 * into a WebView.
 */
package by.renteria.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.ScheduleSite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, each started from MainActivity against the schedule site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One server for the whole class, bound to a free loopback port chosen at start, so its url()
     * differs from run to run.
     */
    static ScheduleSite site;
    MainActivity activity;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new ScheduleSite(Paths.get("stubs/stops.txt"));
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void pointAtSite() {
        // Reset before every test because several tests point the property at servers of their
        // own, and a leftover value would aim the next activity at a stopped one.
        System.setProperty("transport.stops.url", site.url());
    }

    @Test
    public void startShowsStopListLoadedFromSite() {
        ListView list = startAndLoadStops();
        assertEquals("Остановки", activity.getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.nav_gallery, nav.getCheckedItem().getItemId());
        assertEquals(View.GONE, activity.findViewById(R.id.load_bus_list).getVisibility());
        // Eight rows, one per data line of stubs/stops.txt in file order, so row 0 is the file's
        // first stop and row 7 its last.
        assertEquals(8, list.getCount());
        assertEquals("Автовокзал", rowName(list, 0));
        assertEquals("Парк", rowName(list, 7));
        assertNull(ShadowDialog.getLatestDialog());

        // a new view on the same screen loads the stops afresh, without repeating them
        Fragment stops = container();
        // Detach and attach rebuild the fragment's view, which starts the load again; a count of 8
        // rather than 16 shows the rows are replaced, not appended.
        activity.getSupportFragmentManager().beginTransaction().detach(stops).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(stops).commitNow();
        assertEquals(8, loadStops().getCount());
    }

    @Test
    public void errorDialogWhenFewerThanTwoStopsOrSiteDown() throws Exception {
        // A one-line data file gives a site with a single stop, below the two the list needs.
        File oneStop = File.createTempFile("stops", ".txt");
        Files.write(oneStop.toPath(), "Вокзал|05:50|06:40\n".getBytes(StandardCharsets.UTF_8));
        ScheduleSite small = new ScheduleSite(oneStop.toPath());
        System.setProperty("transport.stops.url", small.url());
        startAndLoadStops();
        // Stopped only after the load has finished, so the dialog here comes from the short list,
        // not from a dead server.
        small.stop();
        AlertDialog dialog = shownDialog("Ошибка");
        // The negative button of the error dialog closes the app.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog hands button clicks to its listener through a main-thread message, so the
        // looper is drained before checking.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        dialog.dismiss();

        // the same address now answers nothing
        startAndLoadStops();
        shownDialog("Ошибка");
    }

    @Test
    public void noNetworkDialogClosesOrOpensSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity shows the Внимание dialog at start.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = shownDialog("Внимание");
        // Mind the button roles: the positive one reads Нет and only finishes, the negative one
        // reads Да and opens system settings before finishing.
        assertEquals("Нет", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second activity, as the first is finishing; the null network set above still holds.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = shownDialog("Внимание");
        assertEquals("Да", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersByNamePartInAnyCase() {
        ListView list = startAndLoadStops();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menuSearch).getActionView();

        search.setQuery("пАрК", false);
        // The adapter filters off the main thread, so the count is polled rather than asserted at
        // once; пАрК matching Парк shows case is ignored.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Парк", rowName(list, 0));

        // An empty query brings back all 8 rows in their first order.
        search.setQuery("", false);
        waitFor(() -> list.getCount() == 8);
        assertEquals("Автовокзал", rowName(list, 0));
    }

    @Test
    public void tappingStopOpensItsTimetable() throws Exception {
        ListView list = startAndLoadStops();
        ScheduleView schedule = openTimetable(list, 0);
        assertEquals("Автовокзал", activity.getTitle().toString());
        assertEquals(View.GONE, schedule.loadScheduleView.getVisibility());
        TabHost tabs = schedule.tabhost;
        // The shadow of the tab spec gives its label; tag1 is the weekday tab, tag2 the weekend
        // one.
        assertEquals("Рабочие дни", shadowOf(shadowOf(tabs).getSpecByTag("tag1")).getIndicatorLabel());
        assertEquals("Выходные", shadowOf(shadowOf(tabs).getSpecByTag("tag2")).getIndicatorLabel());
        String weekdays = shown(schedule.outOne);
        String weekends = shown(schedule.outTwo);
        assertTrue(weekdays, weekdays.contains("05:40") && weekdays.contains("20:15"));
        // 05:40 is a weekday time the weekend tab must not hold, so the two groups go to separate
        // tabs.
        assertTrue(weekends, weekends.contains("06:30") && !weekends.contains("05:40"));
        assertFalse(weekdays + weekends, (weekdays + weekends).contains("<h3>"));

        // a page that can't be fetched says so in both tabs
        ScheduleSite gone = new ScheduleSite(Paths.get("stubs/stops.txt"));
        System.setProperty("transport.stops.url", gone.url());
        list = startAndLoadStops();
        // Stopped after the list has loaded and before a stop is tapped, so only the timetable
        // fetch fails.
        gone.stop();
        schedule = openTimetable(list, 0);
        assertTrue(shown(schedule.outOne).contains("Сервер с расписанием временно недоступен"));
        assertTrue(shown(schedule.outTwo).contains("Сервер с расписанием временно недоступен"));
    }

    @Test
    public void stopWithOneGroupFillsItsOwnTab() {
        ListView list = startAndLoadStops();
        // Row 5 has weekday times only, which fill the first tab while the second shows the black
        // placeholder text.
        ScheduleView weekdaysOnly = openTimetable(list, 5);
        assertTrue(shown(weekdaysOnly.outOne).contains("07:05"));
        assertTrue(shown(weekdaysOnly.outTwo).contains("<font color='#000'>Информация отсутствует</font>"));

        list = startAndLoadStops();
        // Row 6 has weekend times only; the server gives that single group the id schedule-2,
        // which weekdays take otherwise, yet it is expected in the weekend tab under its выходные
        // heading.
        ScheduleView weekendsOnly = openTimetable(list, 6);
        assertTrue(shown(weekendsOnly.outOne).contains("Информация отсутствует"));
        String weekends = shown(weekendsOnly.outTwo);
        assertTrue(weekends, weekends.contains("08:15") && !weekends.contains("<h3>"));
    }

    @Test
    public void starAddsAndRemovesBookmark() {
        ListView list = startAndLoadStops();
        // Child 1 is the second stop, Вокзал, not yet bookmarked at the start.
        ImageView star = list.getChildAt(1).findViewById(R.id.bus_stop_favorite);
        assertEquals(R.mipmap.ic_favorite_disable, picture(star));

        star.performClick();
        assertEquals("Остановка добавлена в закладки", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_favorite_enable, picture(star));
        // readReceptFav gives two parallel lists, names then addresses; a stop's address is the
        // list address plus its 1-based number, so row 1 gives 2/.
        assertEquals(Arrays.asList(Arrays.asList("Вокзал"), Arrays.asList(site.url() + "2/")),
                DBSingleTone.getInstance(activity).readReceptFav(activity));

        // a new start draws the bookmarked stop with the enabled star
        list = startAndLoadStops();
        star = list.getChildAt(1).findViewById(R.id.bus_stop_favorite);
        assertEquals(R.mipmap.ic_favorite_enable, picture(star));

        star.performClick();
        assertEquals("Остановка удалена из закладок", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_favorite_disable, picture(star));
        // List 0 holds the names, empty once the one bookmark is gone.
        assertTrue(DBSingleTone.getInstance(activity).readReceptFav(activity).get(0).isEmpty());
    }

    @Test
    public void bookmarksScreenListsStopsOrEmptyText() {
        ListView list = startAndLoadStops();
        select(R.id.nav_slideshow);
        assertTrue(container() instanceof FavoritBusStop);
        assertEquals(View.GONE, activity.findViewById(R.id.list_bus).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fav_text_null).getVisibility());

        select(R.id.nav_gallery);
        list = loadStops();
        // Row 4 is starred before row 0, and the bookmarks screen lists them in that order:
        // Городская больница first.
        list.getChildAt(4).findViewById(R.id.bus_stop_favorite).performClick();
        list.getChildAt(0).findViewById(R.id.bus_stop_favorite).performClick();
        select(R.id.nav_slideshow);
        ListView favourites = activity.findViewById(R.id.list_bus);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fav_text_null).getVisibility());
        assertEquals(2, favourites.getCount());
        assertEquals("Городская больница", rowName(favourites, 0));
        assertEquals("Автовокзал", rowName(favourites, 1));
        ImageView star = favourites.getChildAt(0).findViewById(R.id.bus_stop_favorite);
        assertEquals(R.mipmap.ic_favorite_enable, picture(star));

        star.performClick();
        assertEquals("Остановка удалена из закладок", ShadowToast.getTextOfLatestToast());
        // Storage drops the stop at once; the on-screen list keeps both rows, as row 1 below is
        // still Автовокзал.
        assertEquals(Arrays.asList("Автовокзал"), DBSingleTone.getInstance(activity).readReceptFav(activity).get(0));

        ScheduleView schedule = openTimetable(favourites, 1);
        assertEquals("Автовокзал", activity.getTitle().toString());
        assertTrue(shown(schedule.outOne).contains("05:40"));
    }

    @Test
    public void pinnedBookmarksBecomeStartScreen() {
        startAndLoadStops();
        select(R.id.nav_slideshow);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_zakrep_enable) != null && menu.findItem(R.id.menu_zakrep_disable) == null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_zakrep_enable));
        // The menu is rebuilt on the main looper after the click, so it is drained before the
        // items are checked for the swap.
        shadowOf(getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.menu_zakrep_enable) == null && menu.findItem(R.id.menu_zakrep_disable) != null);

        // The pin outlives the activity: a fresh start opens on bookmarks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Закладки", activity.getTitle().toString());
        assertEquals(R.id.nav_slideshow, ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
        assertTrue(container() instanceof FavoritBusStop);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_zakrep_disable));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Остановки", activity.getTitle().toString());
        assertTrue(container() instanceof BusStopList);
    }

    @Test
    public void drawerSwapsScreensSharesAndClosesOnBack() {
        // leave the stop list while its load is still held back
        CountDownLatch load = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this task, blocked on the latch, holds
        // back the stop list's own AsyncTask queued behind it.
        AsyncTask.execute(() -> {
            try {
                load.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BusStopList stops = (BusStopList) container();
        select(R.id.nav_slideshow);
        // Released only after the screen has changed, so the load ends while its fragment is no
        // longer shown, and the screen must stay on bookmarks.
        load.countDown();
        waitFor(() -> stops.threadBusStopList.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(container() instanceof FavoritBusStop);
        assertEquals("Закладки", activity.getTitle().toString());
        select(R.id.nav_gallery);
        assertTrue(container() instanceof BusStopList);
        assertEquals("Остановки", activity.getTitle().toString());

        select(R.id.nav_share);
        assertTrue(container() instanceof BusStopList);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=by.renteria.transport", store.getDataString());

        // without a store app the web page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=by.renteria.transport"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        select(R.id.nav_share);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // the slide runs on draws, which no screen makes here: step it to its end
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll moves the drawer's settling on to the time advanced by idleFor.
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    private ListView startAndLoadStops() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return loadStops();
    }

    private ListView loadStops() {
        // The progress view turns GONE when the load ends, whether it filled the list or led to an
        // error dialog.
        waitFor(() -> activity.findViewById(R.id.load_bus_list).getVisibility() == View.GONE);
        return activity.findViewById(R.id.list_bus);
    }

    private void waitFor(BooleanSupplier done) {
        // Polls up to 200 rounds of 25 ms, about 5 s, draining the main looper each round so
        // results posted from background threads reach the views.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Fragment container() {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void select(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the item as a tap would, through the navigation listener.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(getMainLooper()).idle();
    }

    private ScheduleView openTimetable(ListView list, int row) {
        row(list, row).findViewById(R.id.text_bus_stop).performClick();
        ScheduleView schedule = (ScheduleView) container();
        waitFor(() -> schedule.tabhost.getVisibility() == View.VISIBLE);
        return schedule;
    }

    private static View row(ListView list, int row) {
        // Robolectric does not lay out the list, so populateItems builds its child rows before
        // getChildAt reads one.
        shadowOf(list).populateItems();
        return list.getChildAt(row);
    }

    private static String rowName(ListView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.text_bus_stop)).getText().toString();
    }

    private static int picture(ImageView star) {
        // The resource the drawable was made from, which tells the two star pictures apart.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    private static String shown(WebView view) {
        // The markup of the view's last loadDataWithBaseURL call; earlier loads are not seen.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static AlertDialog shownDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView titleView = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(title, titleView.getText().toString());
        return dialog;
    }
}
