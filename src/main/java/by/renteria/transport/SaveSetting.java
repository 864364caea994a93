/*
 * Keeps one on/off flag in a private SharedPreferences file: savePIN flips the stored value and
 * loadPIN reads it, false when unset.
 */
package by.renteria.transport;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSetting {
    SharedPreferences sPref;
    // Сохранение настроек
    private final String SAVE_PIN = "ON_OFF_FAV";
    private final String SAVE_BOOL = "status_fav";

    public void savePIN(Context context) {
        sPref = context.getSharedPreferences(SAVE_PIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // The current value is read first, so the first call stores true, the next false, and so
        // on.
        if(!loadPIN(context)){
            ed.putBoolean(SAVE_BOOL, true);
        }else {
            ed.putBoolean(SAVE_BOOL, false);
        }
        ed.commit();
    }

    public boolean loadPIN(Context context) {
        sPref = context.getSharedPreferences(SAVE_PIN, Context.MODE_PRIVATE);
        return sPref.getBoolean(SAVE_BOOL, false);
    }
}
