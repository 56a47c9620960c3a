/*
 * Deletes every regular file directly inside the given directory whose name contains "per"
 * (case-sensitive, so "super.log" also matches), logging each delete result; subdirectories and
 * missing or non-directory paths are left alone.
 */
package com.telribex.client.utils;

import com.cylara.utils.Log;

import java.io.File;

public abstract class FileUtils {

    public static void deleteFilesContainingPer(String path) {
        File clientLogFile = new File(path);
        if (clientLogFile.exists() && clientLogFile.isDirectory()) {
            File[] files = clientLogFile.listFiles();
            if(files!=null){
                for (File f : files) {
                    if (f.isFile()) {
                        if (f.getName().contains("per")) {
                            Log.info("===FileUtils===", "===del:"+f.delete());
                        }
                    }

                }
            }
        }
    }
}
