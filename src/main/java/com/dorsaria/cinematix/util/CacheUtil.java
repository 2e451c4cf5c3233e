/*
 * Persists app state on the device in two ways: whole Java-serialized objects written to private
 * files under a name the caller chooses, and single settings kept in SharedPreferences. Each
 * setting gets its own preferences file named after its key, and the same string is used as the
 * key inside that file. Setting readers return a fixed default when nothing was saved. The file
 * helpers log and swallow every exception instead of throwing. clearCache deletes the private
 * files that saveObject writes but leaves the preferences untouched, because preferences live in a
 * separate directory.
 */
package com.dorsaria.cinematix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class CacheUtil {

    public static String USER_NAME = "user_name";
    public static String USER_PASSWORD = "user_password";
    public static String USER_DEVICE_ID = "user_device_id";
    public static String KMAP_TYPE_KEY = "com.dorsaria.cinematix.map.type.key";
    public static String KBEST_FIT_KEY = "com.dorsaria.cinematix.map.best.fit.key";
    public static String ABOUT_US_CONTENT_KEY = "com.dorsaria.cinematix.about.us.key";
    public static String FREQUENCY_UPDATE_TIME = "com.dorsaria.cinematix.frequency";
    public static String IS_DEVICE_LIST_DISPLAYED = "com.dorsaria.cinematix.device.list.displayed";
    public static String MAP_ZOOM_LEVEL = "com.dorsaria.cinematix.map.zoom.level";
    public static String LAST_PURCHASED_CHECKED = "com.dorsaria.cinematix.last.purhcased_checked";

    /**
     * Writes obj with Java serialization to a private file named fileName, replacing any earlier
     * content, so obj and everything it references must be Serializable or the write fails and is
     * only logged. A null obj writes nothing and leaves any existing file as it was.
     */
    public static void saveObject(Context c, Object obj, String fileName) {
        if (obj != null) {
            try {
                FileOutputStream fos = c.openFileOutput(fileName, Context
                        .MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(obj);
                os.close();
            } catch (Exception e) {
                Log.e("Cache Util : save object", e.toString());
            }
        }
    }

    /**
     * Reads back what saveObject wrote under the same fileName, and the caller must cast the
     * result. It returns null if the file is missing, unreadable, or holds a class that can no
     * longer be deserialized, because every failure is caught and logged.
     */
    public static Object getObject(Context c, String fileName) {
        Object o = null;
        try (FileInputStream fis = c.openFileInput(fileName)) {
            ObjectInputStream is = new ObjectInputStream(fis);
            o = is.readObject();
            is.close();
        } catch (Exception e) {
            Log.e("CacheUtil : getObject", e.toString());
        }
        return o;
    }

    /**
     * Deletes every file in the app's private files directory, not just the ones saveObject wrote.
     * If a deletion throws, the rest of the loop is skipped.
     */
    public static void clearCache(Context c) {
        try {
            String[] files = c.fileList();
            for (int i = 0; i < files.length; i++) {
                c.deleteFile(files[i]);
            }
        } catch (Exception e) {
            Log.e("CachUtil : showAllFiles", e.toString());
        }
    }

    /**
     * commit writes to disk synchronously before returning, so a read made right after sees the
     * new value.
     */
    public static void saveMapType(Context c, int mapType) {
        SharedPreferences sharedPref = c.getSharedPreferences(KMAP_TYPE_KEY, c.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(KMAP_TYPE_KEY, mapType);
        editor.commit();
    }

    public static int getMapType(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(KMAP_TYPE_KEY, c.MODE_PRIVATE);
        // Returns 0 when no map type has been saved.
        return sharedPref.getInt(KMAP_TYPE_KEY, 0);
    }

    /**
     * groupName is prefixed to form both the preferences file name and the key. For example,
     * "Movies" is stored as "Group:Movies", so each group has its own file.
     */
    public static void saveDeviceGroup(Context c, String groupName, boolean isSelected) {
        SharedPreferences sharedPreferences = c.getSharedPreferences("Group:" + groupName,
                c.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Group:" + groupName, isSelected);
        editor.commit();
    }

    public static boolean getDeviceGroupSelected(Context c, String groupName) {
        SharedPreferences sharedPref = c.getSharedPreferences("Group:" + groupName, c.MODE_PRIVATE);
        // Returns false for a group that has never been saved.
        return sharedPref.getBoolean("Group:" + groupName, false);
    }


    public static void saveBestFitOption(Context c, boolean bestFit) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(KBEST_FIT_KEY, c.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KBEST_FIT_KEY, bestFit);
        editor.commit();
    }

    public static boolean getBestFitOption(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(KBEST_FIT_KEY, c.MODE_PRIVATE);
        // Returns false until a value has been saved.
        return sharedPref.getBoolean(KBEST_FIT_KEY, false);
    }

    public static void saveFrequency(Context c, int frequencyTime) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(FREQUENCY_UPDATE_TIME,
                c.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(FREQUENCY_UPDATE_TIME, frequencyTime);
        editor.commit();
    }

    public static int getFrequencyTime(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(FREQUENCY_UPDATE_TIME, c
                .MODE_PRIVATE);
        // Returns 5 when no frequency has been saved.
        return sharedPref.getInt(FREQUENCY_UPDATE_TIME, 5);
    }

    public static void setDeviceListShownFlag(Context c, boolean isListDisplayed) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(IS_DEVICE_LIST_DISPLAYED, c
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_DEVICE_LIST_DISPLAYED, isListDisplayed);
        editor.commit();
    }

    public static boolean getDeviceListShownFlag(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(IS_DEVICE_LIST_DISPLAYED, c
                .MODE_PRIVATE);
        // Unlike the other boolean flags, this one defaults to true when nothing was saved.
        return sharedPref.getBoolean(IS_DEVICE_LIST_DISPLAYED, true);
    }

    public static void setMapCurrentZoomLevel(Context c, float mapZoomLevel) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(MAP_ZOOM_LEVEL, c.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(MAP_ZOOM_LEVEL, mapZoomLevel);
        editor.commit();
    }

    public static float getMapCurrentZoomLevel(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(MAP_ZOOM_LEVEL, c.MODE_PRIVATE);
        // Returns -1 as an "unset" marker, since a real zoom level would not normally be negative.
        return sharedPref.getFloat(MAP_ZOOM_LEVEL, -1);
    }

    public static void setLastInAppPurchasedCheck(Context c, Date date) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(LAST_PURCHASED_CHECKED, c
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the epoch milliseconds are stored, so the time zone is not kept. A null date throws
        // here.
        editor.putLong(LAST_PURCHASED_CHECKED, date.getTime());
        editor.commit();
    }

    public static Date getLastInAppPurchasedDate(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(LAST_PURCHASED_CHECKED,
                c.MODE_PRIVATE);
        // With nothing saved this is 0, so the returned Date is the epoch start rather than null,
        // and callers comparing against it will see a very old check time.
        long millis = sharedPref.getLong(LAST_PURCHASED_CHECKED, 0);

        Date theDate = new Date(millis);
        return theDate;
    }
}
