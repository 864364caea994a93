/*
 * Shows bus stops as rows with a star toggle and opens a stop's schedule on tap. The adapter keeps
 * the titles and links passed in as parallel lists. updateFav, called by the constructor and after
 * each star click, caches the titles stored in the favourites table in favTitle. getView paints
 * each star from that cache, writes changes through DBSingleTone.addBSFav, and on a title tap
 * swaps ScheduleView into the activity's container with the stop's link and title.
 */
package by.renteria.transport;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CustomAdapterBusStopList extends ArrayAdapter<String> {


    public Context context;
    ArrayList<String> title = new ArrayList<String>();
    ArrayList<String> url = new ArrayList<String>();
    Fragment scheduleView;
    FragmentTransaction fTrans;
    DBSingleTone ds;
    ArrayList<ArrayList<String>> favList = new ArrayList<>();
    ArrayList<String> favTitle = new ArrayList<>();
    Integer tag = 0;

    /**
     * super receives titleList, so the row count follows that list; urlList must be at least as
     * long for url.get(position) to succeed.
     */
    public CustomAdapterBusStopList(Context c, ArrayList<String> titleList, ArrayList<String> urlList) {
        super(c, R.layout.bus_list_adapter, titleList);
        this.context = c;
        this.title = titleList;
        this.url = urlList;
        updateFav();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row keeps its old views, so the text, the star and both listeners are set
        // again for every position.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.bus_list_adapter, parent, false);

        }
        TextView bus_stop = view.findViewById(R.id.text_bus_stop);
        final ImageView favoritBP = view.findViewById(R.id.bus_stop_favorite);
        //заполняем текстовое поле в списке остановок
        bus_stop.setText(title.get(position));
        //определяем в избранном остановка или отдельно проверяя звездочки
        if (checkFavTitle(title.get(position))) {
            favoritBP.setImageResource(R.mipmap.ic_favorite_enable);
            // The tag holds the star's current drawable id, so the click handler can read the
            // state without comparing images.
            favoritBP.setTag(R.mipmap.ic_favorite_enable);

        } else {
            favoritBP.setImageResource(R.mipmap.ic_favorite_disable);
            favoritBP.setTag(R.mipmap.ic_favorite_disable);
        }
        favoritBP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // addBSFav toggles on its own, deleting the row if the title is stored and
                // inserting it otherwise. The branch below only mirrors that change on screen,
                // using the tag.
                ds = DBSingleTone.getInstance(context);
                ds.addBSFav(getContext(), title.get(position), url.get(position));
                if ((Integer) favoritBP.getTag() == R.mipmap.ic_favorite_disable) {
                    Toast.makeText(getContext(), "Остановка добавлена в закладки", Toast.LENGTH_SHORT).show();
                    ((ImageView) v).setImageResource(R.mipmap.ic_favorite_enable);
                    favoritBP.setTag(R.mipmap.ic_favorite_enable);
                } else {
                    Toast.makeText(getContext(), "Остановка удалена из закладок", Toast.LENGTH_SHORT).show();
                    ((ImageView) v).setImageResource(R.mipmap.ic_favorite_disable);
                    favoritBP.setTag(R.mipmap.ic_favorite_disable);
                }

                // Refreshes the cached titles so rows drawn later show the new state.
                updateFav();
            }
        });
        bus_stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                scheduleView = new ScheduleView();
                Bundle bundle = new Bundle();
                bundle.putString("URL", url.get(position));
                bundle.putString("TITLE", title.get(position));
                scheduleView.setArguments(bundle);
                // This cast needs the context to be an AppCompatActivity, and its layout must hold
                // R.id.container.
                fTrans = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.container, scheduleView);
                fTrans.commit();
            }
        });
        return view;
    }


    static class ViewHolder {
        TextView text_title;
    }

    /**
     * Linear exact-match scan of the cached titles; an empty cache or no match gives false, and
     * duplicate titles just set true again.
     */
    public boolean checkFavTitle(String titleBS) {
        boolean check = false;
        if (favTitle.size() > 0) {
            for (int i = 0; i < favTitle.size(); i++) {
                if (titleBS.equals(favTitle.get(i))) check = true;
            }
        }
        return check;
    }

    public void updateFav() {
        favList.clear();
        favTitle.clear();
        ds = DBSingleTone.getInstance(context);
        favList = ds.readReceptFav(context);
        // Only the titles at index 0 of readReceptFav's result are kept, since the star depends on
        // the title alone.
        favTitle = favList.get(0);
    }
}
