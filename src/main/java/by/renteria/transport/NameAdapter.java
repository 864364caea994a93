/*
 * Supplies list rows of stop names with a favourite toggle, and narrows the shown rows by a
 * case-insensitive substring search. The constructor points nameList and nameListFilter at the
 * same list; filtering scans nameListFilter and swaps nameList for the result, so getCount,
 * getItem and getView follow the current search while the full list stays the source. Favourite
 * state comes from DBSingleTone: updateFav reloads favTitle, and getView asks checkFavTitle which
 * icon to show. Tapping a name opens ScheduleView for that stop; tapping the icon calls addBSFav
 * and then reloads favourites.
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
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

//Класс с использованием фильтра
public class NameAdapter extends BaseAdapter implements Filterable {

    Context context;
    /**
     * Rows are drawn from this list; only publishResults rebinds it, to the latest search result.
     */
    ArrayList<NameList> nameList;//Основной поток данных
    /**
     * Searches always run against this list, so narrowing the search again still starts from every
     * stop.
     */
    ArrayList<NameList> nameListFilter;//Второй поток для поиска
    ValueFilter valueFilter;
    Fragment scheduleView;
    FragmentTransaction fTrans;
    DBSingleTone ds;

    /**
     * Filled by readReceptFav; only its first inner list is used, as favTitle.
     */
    ArrayList<ArrayList<String>> favList = new ArrayList<>();
    ArrayList<String> favTitle = new ArrayList<>();

    NameAdapter(Context context, ArrayList<NameList> nameList) {
        this.context = context;
        this.nameList = nameList;
        // Both fields share one list at first, so an empty search hands the full list back.
        this.nameListFilter = nameList;

        // Считываем избранное
        updateFav();
    }

    @Override
    public int getCount() {
        return nameList.size();//Количество элементов в основном потоке
    }

    @Override
    public Object getItem(int position) {
        return nameList.get(position);//позиция в основном потоке
    }

    @Override
    public long getItemId(int position) {
        // The id is the position that indexOf finds for the item in the current nameList.
        return nameList.indexOf(getItem(position));//получение номера
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        //Назначение переменных из контейнера bus_list_adapter
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.bus_list_adapter, null);
        final TextView name = rowView.findViewById(R.id.text_bus_stop);
        final ImageView favorite = rowView.findViewById(R.id.bus_stop_favorite);

        name.setText(nameList.get(position).getName());
        ds = DBSingleTone.getInstance(context);
        // An exact name match against favTitle picks the icon, and the tag keeps the drawable id
        // so the click listener can read the current state.
        if (checkFavTitle(nameList.get(position).getName())) {
            favorite.setImageResource(R.mipmap.ic_favorite_enable);
            favorite.setTag(R.mipmap.ic_favorite_enable);
        } else {
            favorite.setImageResource(R.mipmap.ic_favorite_disable);
            favorite.setTag(R.mipmap.ic_favorite_disable);
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Передача параметров в другой фрагмент
                scheduleView = new ScheduleView();
                Bundle args = new Bundle();
                // The URL and name travel under the keys URL and TITLE, which ScheduleView reads
                // in onCreateView.
                args.putString("URL", nameList.get(position).getUrl());
                args.putString("TITLE", nameList.get(position).getName());
                scheduleView.setArguments(args);
                // The cast needs the adapter's context to be an AppCompatActivity; the transaction
                // replaces whatever fragment sits in R.id.container.
                fTrans = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.container, scheduleView);
                fTrans.commit();
            }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ds = DBSingleTone.getInstance(context);
                // addBSFav is called whichever way the icon is switched; the tag read next decides
                // only the toast text and the new icon.
                ds.addBSFav(context, nameList.get(position).getName(), nameList.get(position).getUrl());
                // The tag holds the drawable id set in getView or by an earlier click, so matching
                // the disabled id means the stop was not a favourite.
                if ((int) favorite.getTag() == R.mipmap.ic_favorite_disable) {
                    Toast.makeText(context, "Остановка добавлена в закладки", Toast.LENGTH_SHORT).show();

                    ((ImageView) v).setImageResource(R.mipmap.ic_favorite_enable);
                    favorite.setTag(R.mipmap.ic_favorite_enable);
                } else {
                    Toast.makeText(context, "Остановка удалена из закладок", Toast.LENGTH_SHORT).show();

                    ((ImageView) v).setImageResource(R.mipmap.ic_favorite_disable);
                    favorite.setTag(R.mipmap.ic_favorite_disable);
                }
                // Reloading lets checkFavTitle see the change when rows are drawn again.
                updateFav();
            }
        });

        return rowView;
    }

    /**
     * Основной фильтр, для поиска по названию остановки
     */
    @Override
    public Filter getFilter() {
        // Created on the first request and reused for every later search.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;

    }

    /**
     * Фильтр
     */
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query returns the full list unchanged.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<NameList>filterList = new ArrayList<NameList>();//Список для добавление результатов, именно к нему обращается
                for (int i = 0; i < nameListFilter.size(); i++) {
                    // Both sides are upper-cased, so the query "cent" matches a stop named
                    // "Central" because "CENTRAL" contains "CENT".
                    if ((nameListFilter.get(i).getName().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {

                        // Each match goes into the result as a new NameList built from its name
                        // and URL.
                        NameList str = new NameList(nameListFilter.get(i).getName(), nameListFilter.get(i).getUrl());
                        filterList.add(str);//Добавляем в filterList подходящее имя
                    }
                }
                results.count = filterList.size();//число
                results.values = filterList;//значение
            } else {// если строка поиска пустая, то
                results.count = nameListFilter.size();
                results.values = nameListFilter;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and this method on the UI thread, so
            // nameList is only swapped here before the list is redrawn.
            nameList = (ArrayList<NameList>) results.values;
            notifyDataSetChanged();
        }

    }

    public boolean checkFavTitle(String _title) {
        // An empty favTitle returns false at once; otherwise every title is compared and any exact
        // match gives true.
        if (favTitle.size() > 0) {
            boolean status = false;
            for (int i = 0; i < favTitle.size(); i++) {
                if (_title.equals(favTitle.get(i))) {
                    status = true;
                }
            }
            return status;
        } else {
            return false;
        }
    }

    public void updateFav() {
        favList.clear();
        favTitle.clear();

        ds = DBSingleTone.getInstance(context);
        // readReceptFav returns a list of lists, and index 0 is taken as the titles; an empty
        // outer list would make get(0) throw IndexOutOfBoundsException.
        favList = ds.readReceptFav(context);
        favTitle = favList.get(0);
    }
}
