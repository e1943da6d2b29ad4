/*
 * Two static file helpers: one reads a whole text file into a string, the other creates a
 * directory tree when it is missing.
 */
package com.evrerel.ping.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 文件读取工具类
 */
public class FileUtilInApk {

    /**
     * Read file.
     *
     * @param filePath the file path
     * @return the string
     */
    public static String readFile(String filePath) {
        BufferedReader reader = null;
        try {
            String sRet = "";
            File ff = new File(filePath);
            // A missing file and any read error both give null, while an empty file gives an empty
            // string.
            if (!ff.exists()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(ff));
            String tempString = null;

            while ((tempString = reader.readLine()) != null) {
                // Lines are joined with "\n\r" between them, not after the last line; blank lines
                // before the first non-empty line are dropped because sRet is still empty.
                sRet += ((sRet.equals("") ? "" : "\n\r")) + tempString;
            }
            return sRet;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Create folder if not exists.
     *
     * @param dirPath the dir path
     * @return true, if successful
     */
    public static boolean createDirIfNotExists(String dirPath) {
        boolean ret = true;
        File file = new File(dirPath);
        // Returns true when the path already exists, even if it is a file rather than a directory.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                OTSLog.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }
}
