/*
 * Stores and reads the session through the static Prefs class of EasyPrefs. The constructor
 * configures Prefs, so a User has to be built before its methods make their static Prefs calls.
 * login writes every key in KEYS plus the state flag, clearUserData removes them, and each getter
 * reads one key back with "" or false as its default.
 */
package th.go.solnetix.app.library.utils;

import android.content.Context;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * The logged-in user's session, kept in the default shared preferences. Every getter reads the
 * stored value, so a User made earlier sees a later login or logout.
 */
public class User {
    /**
     * Written last in login and removed by clearUserData; getLogInState reads it with false as the
     * default.
     */
    private static final String STATE = "user_login_state";
    /**
     * The order matters: the 19-value login pairs KEYS[i] with values[i], so a new field has to be
     * added at the same index in both.
     */
    private static final String[] KEYS = {
            "user_login_type", "user_id", "user_fullname", "user_avatar", "user_email", "user_phone",
            "user_fname", "user_lname", "user_prefix", "user_address", "user_tambon", "user_amphur",
            "user_province", "user_postcode", "user_local_id", "user_class", "user_authen_token",
            "user_citizen_id", "user_count_noti"};

    public User(Context context) {
        new Prefs.Builder()
                .setContext(context)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }

    public void login(String type, String uid, String fullname, String avatar, String email, String phone,
                      String fname, String lname, String prefix, String address, String tambon, String amphur,
                      String province, String postcode, String localId, String userClass) {
        // The shorter overloads pass "" for the fields they lack, so a 16-value login stores an
        // empty authen token, citizen id and count_noti.
        login(type, uid, fullname, avatar, email, phone, fname, lname, prefix, address, tambon, amphur,
                province, postcode, localId, userClass, "", "", "");
    }

    public void login(String type, String uid, String fullname, String avatar, String email, String phone,
                      String fname, String lname, String prefix, String address, String tambon, String amphur,
                      String province, String postcode, String localId, String userClass, String authenToken,
                      String citizenId) {
        login(type, uid, fullname, avatar, email, phone, fname, lname, prefix, address, tambon, amphur,
                province, postcode, localId, userClass, authenToken, citizenId, "");
    }

    public void login(String type, String uid, String fullname, String avatar, String email, String phone,
                      String fname, String lname, String prefix, String address, String tambon, String amphur,
                      String province, String postcode, String localId, String userClass, String authenToken,
                      String citizenId, String countNoti) {
        // values has to stay as long as KEYS; if it were shorter, values[i] would throw
        // ArrayIndexOutOfBoundsException inside the loop.
        String[] values = {type, uid, fullname, avatar, email, phone, fname, lname, prefix, address, tambon,
                amphur, province, postcode, localId, userClass, authenToken, citizenId, countNoti};
        for (int i = 0; i < KEYS.length; i++) {
            // A null field is stored as "", so it reads back the same as a missing key.
            Prefs.putString(KEYS[i], values[i] == null ? "" : values[i]);
        }
        Prefs.putBoolean(STATE, true);
    }

    /** Forgets the user; the rest of the preferences (bookmarks, likes, votes) stay. */
    public void clearUserData() {
        // Removes exactly the keys that login writes, so a later login starts from nothing and the
        // getters fall back to "" and false meanwhile.
        for (String key : KEYS) {
            Prefs.remove(key);
        }
        Prefs.remove(STATE);
    }

    public boolean getLogInState() {
        return Prefs.getBoolean(STATE, false);
    }

    public String getLogInType() {
        return Prefs.getString("user_login_type", "");
    }

    public String getUserId() {
        return Prefs.getString("user_id", "");
    }

    public String getUserFullname() {
        return Prefs.getString("user_fullname", "");
    }

    public String getUserAvatar() {
        return Prefs.getString("user_avatar", "");
    }

    public String getUserEmail() {
        return Prefs.getString("user_email", "");
    }

    public String getUserPhone() {
        return Prefs.getString("user_phone", "");
    }

    public String getUserClass() {
        return Prefs.getString("user_class", "");
    }

    public String getUserAuthenToken() {
        return Prefs.getString("user_authen_token", "");
    }

    public String getUserCitizenID() {
        return Prefs.getString("user_citizen_id", "");
    }

    public String getUserCountNoti() {
        // The notification count is stored as text, so callers parse it themselves.
        return Prefs.getString("user_count_noti", "");
    }
}
