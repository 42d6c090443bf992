/*
 * Builds, and creates if needed, the directory for database files under the app's files directory,
 * in a folder named after the fixed database version.
 */
package com.garratec.model;

import android.content.Context;

import java.io.File;

public class ModelGlobal {

    private static final String _DB_VERSION = "V1.0";

    public static String GetDBPath(Context context) {
        // 数据库存储位置为/data/data/packagename/files/PocketGPS/db/dbversion/
        String ret = context.getFilesDir().getAbsolutePath();
        // Returns "" when the files directory is missing or the folders cannot be made, so callers
        // must check for an empty result.
        if (ret.length() > 0 && !new File(ret).exists()) {
            ret = "";
        }

        if (ret.length() == 0) {
            return "";
        }

        // For files directory F the result is F/PocketGPS/db/V1.0/, with a trailing slash.
        ret += "/PocketGPS/db/" + GetDBVersion() + "/";
        File file = new File(ret);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return "";
            }
        }
        return ret;
    }


    public static String GetDBVersion() {
        return _DB_VERSION;
    }
}
