/*
 * Supplies the tariff labels for the current device token. read returns a server-verified cached
 * set while it is fresh and otherwise the manually chosen tariffs. refresh fetches a new verified
 * set in the background and stores it in that cache. The cache is keyed on the token, so labels
 * saved under one token are not returned for another. The static busy and next fields, guarded by
 * the class lock, allow one fetch at a time and at most one start per minute.
 */
package local.orderpopup;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverTariffsRepair {
    /**
     * Earliest time in ms at which refresh may start another fetch.
     */
    private static long next;
    private static boolean busy;

    public static Set<String> read(final Context context) {
        final String owner = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        final android.content.SharedPreferences cached = context.getSharedPreferences("surge_tariffs", Context.MODE_PRIVATE);
        // The cache is used only if it was written for the same token less than 15 minutes ago;
        // e.g. 14 minutes old is used, while 16 minutes old falls back to the manual set.
        if(owner.equals(cached.getString("owner", "")) && System.currentTimeMillis() - cached.getLong("at", 0) < 15*60000L)
            return new HashSet<String>(cached.getStringSet("labels", Collections.<String>emptySet()));
        // When the key was never written the default is a single-element set; either way a new set
        // is returned, so callers never change stored preferences.
        final Set<String> manual = context.getSharedPreferences("driver_controls", Context.MODE_PRIVATE).getStringSet("tariffs", Collections.singleton("Эконом"));
        return manual == null ? Collections.<String>emptySet() : new HashSet<String>(manual);
    }

    public static synchronized void refresh(final Context activity) {
        if(busy || System.currentTimeMillis() < next) return;
        final Context appContext = activity.getApplicationContext();
        final String owner = appContext.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        if(owner.isEmpty()) return;
        busy = true;
        // next is set before the thread starts, so even a failed fetch blocks new attempts for 60
        // seconds.
        next = System.currentTimeMillis() + 60000L;
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection connection = null;
            try {
                final String base=(String)Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl",Context.class).invoke(null,appContext);
                connection=(HttpURLConnection)new URL(base+"/api/tariffs/current").openConnection();
                connection.setConnectTimeout(6000); connection.setReadTimeout(12000);
                connection.setRequestProperty("Authorization", "Bearer " + owner);
                if(connection.getResponseCode() != 200) return;
                final java.io.InputStream input=connection.getInputStream(); final java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream(); final byte[] data=new byte[1024];
                // A body over 32 768 bytes aborts the fetch and leaves the cache unchanged.
                for(int count; (count=input.read(data))!=-1; ) { if(output.size()+count>32768) throw new java.io.IOException(); output.write(data,0,count); }
                input.close(); final JSONObject result=new JSONObject(new String(output.toByteArray(),"UTF-8")); final JSONArray labels=result.optJSONArray("labels");
                // Saves only if the server marked the list verified, labels is an array, and the
                // token did not change during the request.
                if(!result.optBoolean("verified") || labels == null || !owner.equals(appContext.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", ""))) return;
                // Non-string entries are skipped and duplicates collapse; server order is kept.
                final Set<String> normalized = new LinkedHashSet<String>(); for(int i=0; i<labels.length(); i++) if(labels.opt(i) instanceof String) normalized.add(labels.getString(i));
                appContext.getSharedPreferences("surge_tariffs", Context.MODE_PRIVATE).edit().putString("owner", owner).putStringSet("labels", normalized).putLong("at", System.currentTimeMillis()).apply();
                if("local.pridepark.driver.repairtest".equals(appContext.getPackageName())) Log.i("PrideSurgeTariffs", "Verified: " + normalized);
            } catch(final Exception ignored) { } finally { if(connection!=null) connection.disconnect(); synchronized(DriverTariffsRepair.class) { busy=false; } }
        } }).start();
    }
}
