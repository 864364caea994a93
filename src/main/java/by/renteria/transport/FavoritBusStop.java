/*
 * Shows the saved favourite stops and lets the user pin this screen as the start screen.
 * onCreateView reads the favourites synchronously through DBSingleTone. It then either hands the
 * title and link lists to CustomAdapterBusStopList or shows a placeholder text. The options menu
 * offers one of two pin items chosen from SaveSetting.loadPIN, and a tap on either calls savePIN
 * and rebuilds the menu.
 */
package by.renteria.transport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class FavoritBusStop extends Fragment {


    CustomAdapterBusStopList adapter;
    ListView busFavList;
    ArrayList<ArrayList<String>> favBusList = new ArrayList<>();
    ArrayList<String> titleFavList = new ArrayList<>();
    ArrayList<String> urlFavList = new ArrayList<>();
    DBSingleTone ds;
    ProgressBar loadProgressBar;
    TextView favTextNull;
    private SaveSetting save_data;


    /**
     * The database read ends before the view is returned, so the progress bar is hidden again in
     * both branches below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_bus_stop, container, false);
        setHasOptionsMenu(true);
        busFavList = view.findViewById(R.id.list_bus);
        busFavList.setVisibility(View.VISIBLE);
        favTextNull = view.findViewById(R.id.fav_text_null);
        favTextNull.setVisibility(View.GONE);
        loadProgressBar = view.findViewById(R.id.load_bus_list);
        loadProgressBar.setVisibility(View.VISIBLE);
        favBusList.clear();
        titleFavList.clear();
        urlFavList.clear();
        ds = DBSingleTone.getInstance(getContext());
        favBusList = ds.readReceptFav(getContext());
        titleFavList = favBusList.get(0);
        // The adapter pairs these two lists by index, titles from index 0 and links from index 1.
        urlFavList = favBusList.get(1);
        if (titleFavList.size() > 0) {
            adapter = new CustomAdapterBusStopList(getContext(), titleFavList, urlFavList);
            busFavList.setAdapter(adapter);
            loadProgressBar.setVisibility(View.GONE);
            busFavList.setVisibility(View.VISIBLE);
        } else{
            loadProgressBar.setVisibility(View.GONE);
            busFavList.setVisibility(View.GONE);
            favTextNull.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu, so only this screen's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_first_page, menu);
        save_data = new SaveSetting();
        // Exactly one of the two pin items stays: the disable item is removed when loadPIN is
        // false, and the enable item when it is true.
        if (!save_data.loadPIN(getContext())) {
            menu.removeItem(R.id.menu_zakrep_disable);
        } else {
            menu.removeItem(R.id.menu_zakrep_enable);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        save_data = new SaveSetting();
        switch (item.getItemId()) {
            case R.id.menu_zakrep_disable:
                save_data.savePIN(getContext());
                break;
            case R.id.menu_zakrep_enable:
                save_data.savePIN(getContext());
                break;
            default:
                break;
        }
        // Invalidating makes the system call onCreateOptionsMenu again, which picks the pin item
        // from the saved value; every item, unknown ones included, is reported as handled.
        getActivity().invalidateOptionsMenu();
        return true;
    }

}
