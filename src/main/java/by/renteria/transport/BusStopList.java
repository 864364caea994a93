/*
 * Loads the city bus stop list from the schedule site and shows it as a searchable list.
 * onCreateView hides the list behind a progress bar and starts GetBusStopList. Its background step
 * scrapes stop names and absolute links into the parallel lists titleList and urlList.
 * onPostExecute, which AsyncTask runs on the main thread after the background step returns, pairs
 * those lists into NameList items for a NameAdapter. The search field in the options menu filters
 * that adapter once it exists, and when fewer than two stops arrive a dialog that cannot be
 * dismissed offers only closing the app.
 */
package by.renteria.transport;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BusStopList extends Fragment {
    final int ALERT_PUSTO = 1;
    ProgressBar loadProgressBar;
    GetBusStopList threadBusStopList;
    ListView busList;
    /**
     * titleList and urlList are parallel: index i of each comes from the same link, and
     * onPostExecute relies on that when it pairs them by index.
     */
    ArrayList<String> titleList = new ArrayList<>();
    ArrayList<String> urlList = new ArrayList<>();
    FragmentManager fManag;
    /**
     * Built only in onPostExecute, so adapter stays null until the load ends, which the search
     * listener checks.
     */
    ArrayList<NameList> nameBusStop;
    NameAdapter adapter;


    /**
     * Runs on each view creation; the list stays hidden and the progress bar visible until
     * onPostExecute swaps them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_bus_stop, container, false);
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the search field
        // never appears.
        setHasOptionsMenu(true);
        busList = view.findViewById(R.id.list_bus);
        busList.setVisibility(View.GONE);

        loadProgressBar = view.findViewById(R.id.load_bus_list);
        loadProgressBar.setVisibility(View.VISIBLE);
        threadBusStopList = new GetBusStopList();
        // A new task starts on every view creation, so titleList and urlList start empty for it.
        titleList.clear();
        urlList.clear();
        threadBusStopList.execute();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint("Поиск остановки");


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since filtering already follows each change of the
                // text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // список ещё не загружен
                if (adapter != null) {
                    // Filter.filter works asynchronously and republishes the matching rows;
                    // returning false leaves the default SearchView handling in place.
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    public class GetBusStopList extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // The system property points the list at another copy of the site.
                Document doc = Jsoup.connect(System.getProperty("transport.stops.url",
                        "https://rasp.kraj.by/molodechno/city-bus/stop/")).get();
                // Stops are the anchors inside elements carrying that class string; each link's
                // text becomes a title, and abs:href resolves the href against the page address
                // into a full link.
                Elements listBusStop = doc.getElementsByClass("item filtering-item column6");
                Elements elementBS;
                elementBS = listBusStop.select("a");
                for (Element el : elementBS) {
                    titleList.add(el.text());
                    urlList.add(el.attr("abs:href"));
                }

            } catch (IOException e) {
                // On a network error the lists stay empty and onPostExecute still runs, so the
                // dialog below decides what the user sees.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            // The user may have left this screen while the stops loaded: nothing is left to fill.
            if (!isAdded()) {
                return;
            }
            // A fresh list each time, so a repeated load does not append to items from an earlier
            // one.
            nameBusStop = new ArrayList<>();
            for (int i = 0; i < titleList.size(); i++) {
                NameList nameList = new NameList(titleList.get(i), urlList.get(i));
                nameBusStop.add(nameList);
            }
            adapter = new NameAdapter(getContext(), nameBusStop);
            busList.setAdapter(adapter);
            loadProgressBar.setVisibility(View.GONE);
            busList.setVisibility(View.VISIBLE);
            // Fewer than two stops counts as a failed load: 0 after a network error, but also 1.
            // With 0 stops the empty adapter is still set before the dialog shows.
            if (titleList.size() < 2) {
                AlertDialog.Builder ad;
                ad = new AlertDialog.Builder(getContext());
                ad.setTitle("Ошибка");
                ad.setMessage("Сервер с расписанием временно недоступен.\nПопробуйте позже")
                        .setCancelable(false)
                        .setNegativeButton("Выйти",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finishAffinity closes this activity and those below it
                                        // in the same task, so the app exits rather than staying
                                        // on an empty screen.
                                        ActivityCompat.finishAffinity(getActivity());
                                    }
                                });
                ad.create()
                        .show();

            }
        }
    }
}
