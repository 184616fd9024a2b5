/*
 * Reads one application meta-data entry from the manifest by key and returns it as a string, using
 * the context of the bfgManager parent activity; any failure is logged and yields null.
 */
package com.telvator.evermerge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telvator.bfglib.bfgManager;

public class AndroidManifestHelper {
    private static final String TAG = "AndroidManifestHelper";

    public static String getMetaDataValue(final String name) {
        try {
            Context context = bfgManager.getParentViewController().getBaseContext();
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get(name);
            // A missing key gives a null value here, so toString throws and the generic catch
            // returns null.
            return value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Key not found in metadata: " + name);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching metadata.", e);
        }
        return null;
    }
}
