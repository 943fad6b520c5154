/*
 * Keeps the sign-in token, email and device id in the app's private SharedPreferences file, which
 * is named after the package, under fixed keys. The setters write with apply(), so they return
 * before the disk write finishes, and only the token can be read back.
 */
package hev.sockstun;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String AUTH_TOKEN = "auth_token";
    private static final String AUTH_EMAIL = "auth_email";
    private static final String DEVICE_ID  = "device_id";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getAuthToken() {
        // Gives an empty string, not null, when no token was ever saved.
        return prefs.getString(AUTH_TOKEN, "");
    }

    public void setAuthToken(String token) {
        prefs.edit().putString(AUTH_TOKEN, token).apply();
    }

    public void setAuthEmail(String email) {
        prefs.edit().putString(AUTH_EMAIL, email).apply();
    }

    public void setDeviceId(String id) {
        prefs.edit().putString(DEVICE_ID, id).apply();
    }
}
