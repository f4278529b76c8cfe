/*
 * Empties a directory of its direct entries; a failed delete is only logged.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import java.io.File;

public class FileUtils {

    /// deletes the files in dir, keeping dir
    public static void cleanDir(String tag, File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is missing or not a directory.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A non-empty subdirectory fails here.
            if (!file.delete()) {
                CLog.w(tag, "cleanDir: cannot delete " + file.getName());
            }
        }
    }
}
