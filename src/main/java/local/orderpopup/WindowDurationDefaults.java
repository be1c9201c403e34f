/*
 * Returns the int stored under k, or 20 when it is absent. On the first call for a preferences
 * file, a stored 15 is rewritten to 20, and a flag records that this step ran.
 */
package local.orderpopup;

import android.content.SharedPreferences;

public final class WindowDurationDefaults {
    public static int read(SharedPreferences p, String k, int fallback){
        if(!p.getBoolean("default20_migrated", false)){SharedPreferences.Editor e=p.edit(); if(p.contains(k)&&p.getInt(k,20)==15)e.putInt(k,20); e.putBoolean("default20_migrated",true).commit();}
        return p.getInt(k,20);
    }
}
