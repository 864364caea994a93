/*
 * Hosts the app's screens: a toolbar with a navigation drawer, a fragment container and a banner
 * ad. onCreate warns when AccessClass reports no network, then puts either the stop list or the
 * favourites into R.id.container, depending on SaveSetting.loadPIN. Drawer taps replace the
 * container with the chosen fragment, or for the share item open the app's store page. The back
 * key closes an open drawer before anything else. The network warning is built in onCreateDialog,
 * which the showDialog call in onCreate reaches.
 */
package by.renteria.transport;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    FragmentTransaction fTrans;
    BusStopList busStopList;
    final int DIALOG_NETWORK_STATE = 1;
    AccessClass accessClass;
    SaveSetting save_data;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locked to portrait, so turning the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer; syncState draws its icon for
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //проверяем доступен ли интернет если нет отправляем в диалог
        if (AccessClass.getNetworkStatus(this) == 0) {
            showDialog(DIALOG_NETWORK_STATE);
        }

        Class fragmentClass = null;
        Fragment fragment = null;
        save_data = new SaveSetting();
        //проверяем, закреплены ли закладки как стартовый экран
        if (!save_data.loadPIN(getApplicationContext())) {
            // грузим список остановок
            fragmentClass = BusStopList.class;
            setTitle("Остановки");
            navigationView.setCheckedItem(R.id.nav_gallery);
        } else {
            // грузим избранное
            fragmentClass = FavoritBusStop.class;
            setTitle("Закладки");
            navigationView.setCheckedItem(R.id.nav_slideshow);
        }

        try {
            // newInstance needs a public no-argument constructor, which both fragment classes have
            // through Java's default constructor.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes whatever already sits in the container before adding the start fragment.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // закрытие боковой панели по нажатию назад
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //обработка нажатий в боковой паненли
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Class fragmentClass = null;
        int id = item.getItemId();
        if (id == R.id.nav_gallery) {
            fragmentClass = BusStopList.class;
        } else if (id == R.id.nav_slideshow) {
            fragmentClass = FavoritBusStop.class;
        } else if (id == R.id.nav_share) {
            try {
                // The market: scheme opens the store app; when no app handles it,
                // ActivityNotFoundException is thrown and the web address opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=by.renteria.transport")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=by.renteria.transport")));
            }
        }
        Fragment fragment = null;
        try {
            // For the share item, or any unmatched id, fragmentClass is still null, so this call
            // throws, the catch prints the trace and fragment stays null.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // у пунктов без экрана фрагмента нет
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        item.setCheckable(true);

        // The title follows the tapped item for every item, share included, even when the
        // container did not change.
        setTitle(item.getTitle());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates the dialog through this method once per id and shows the same dialog
        // on later calls.
        if (id == DIALOG_NETWORK_STATE) { // если интернет отключен
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // заголовок
            adb.setTitle("Внимание");
            // сообщение
            adb.setMessage("Для работы приложения необходим доступ в интернет. Включить его?");
            // иконка
            adb.setIcon(android.R.drawable.ic_dialog_info);
            // кнопка положительного ответа
            adb.setPositiveButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining ends the activity at once.
                    MainActivity.this.finish();
                }
            });
            // кнопка отрицательного ответа
            adb.setNegativeButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system Settings screen and finishes this activity, so the result
                    // requested with startActivityForResult is never delivered back here.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                    MainActivity.this.finish();
                }
            });
            // создаем диалог
            return adb.create();
        }
        return super.onCreateDialog(id);
    }

}
