/*
 * Stores favourite bus stops in a local SQLite table, with one shared instance reached through
 * getInstance. Each call to getInstance records the given context in a static field, but the
 * instance is built only on the first call. The dbHelper field is built with it, so that helper
 * keeps the first context. addBSFav and readReceptFav open their own helper from the context they
 * receive and close it afterwards, while checkFav uses the shared one.
 */
package by.renteria.transport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBSingleTone {

    private static DBSingleTone mInstance = null;
    public static Context contextt;
    Context context;

    /**
     * Field initializers run during construction, after getInstance has stored contextt, so this
     * helper is bound to the context of the first getInstance call.
     */
    DBHelper dbHelper = new DBHelper(contextt);


    public static DBSingleTone getInstance(Context ctx) {
        contextt = ctx;
        if (mInstance == null) {
            mInstance = new DBSingleTone();
        }
        return mInstance;
    }

    private DBSingleTone() {
    }

    public class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "schedulemolo", null, 1);
        }

        /**
         * Runs when the database file is first created: an auto-increment id plus title and link
         * text columns, with no unique constraint on the title.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //создаем таблицу избранных остановок
            db.execSQL("create table fav_bus_stop ("
                    + "id integer primary key autoincrement,"
                    + "TitleBS text,"
                    + "URLBS text"
                    + ");");

        }

        /**
         * Called only when the version passed to the superclass rises above the stored one; with
         * version 1 nothing is migrated here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    //вполняем добавление или удаление из избранного на основе существует ли строка или нет
    public void addBSFav(Context context, String titleToFav, String urlToFav) {
        DBHelper dbHelper = new DBHelper(context);
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cFav = db.query("fav_bus_stop", new String[]{"id", "TitleBS", "URLBS"}, "TitleBS=?", new String[]{titleToFav}, null, null, null);
        // A match deletes every row with that title, so duplicates go in one step; no match
        // inserts a single row with the link.
        if (cFav.moveToFirst()) {
            try {
                db.delete("fav_bus_stop", "TitleBS = ?", new String[]{titleToFav});
            } finally {
                cFav.close();
            }
        } else {
            try {
                cv.put("TitleBS", titleToFav);
                cv.put("URLBS", urlToFav);
                db.insert("fav_bus_stop", null, cv);

            } finally {
                cFav.close();
            }
        }
        dbHelper.close();

    }

    //метод для проверки находится ли остановка в избранном
    public int checkFav(Context context, String titleListBS) {
        // Returns 1 when at least one row has this exact title, otherwise 0; the context argument
        // is not read, because the shared helper does the query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cFav = db.query("fav_bus_stop", new String[]{"id", "TitleBS", "URLBS"}, "TitleBS=?", new String[]{titleListBS}, null, null, null);
        int check = 0;
        if (cFav.moveToFirst()) {
            check = 1;
        }
        cFav.close();
        Log.d("myLOG", "цифра" + check);
        return check;
    }

    //метод чтения избранных остановок: названия и адреса
    public ArrayList<ArrayList<String>> readReceptFav(Context context) {
        ArrayList<ArrayList<String>> favList = new ArrayList<ArrayList<String>>();
        ArrayList<String> titleBP = new ArrayList<String>();
        ArrayList<String> urlBP = new ArrayList<String>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All rows in query order, so title i and link i come from the same row and the two lists
        // stay parallel.
        Cursor cFav = db.query("fav_bus_stop", null, null, null, null, null, null);
        if (cFav.moveToFirst()) {
            int titleColIndex = cFav.getColumnIndex("TitleBS");
            int urlColIndex = cFav.getColumnIndex("URLBS");
            do {
                titleBP.add(cFav.getString(titleColIndex));
                urlBP.add(cFav.getString(urlColIndex));
            } while (cFav.moveToNext());

        }
        cFav.close();
        dbHelper.close();
        // Index 0 always holds titles and index 1 links; with an empty table both are empty lists
        // rather than missing, so get(0) and get(1) always succeed.
        favList.add(titleBP);
        favList.add(urlBP);
        return favList;
    }
}
