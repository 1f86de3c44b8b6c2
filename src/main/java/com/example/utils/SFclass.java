/*
 * Unpacks a zip bundled in the app's assets into one of several storage roots, at most once per
 * asset size. copyAssetsOnce stores the context and preference store in static fields and measures
 * the asset. It calls unzipAsset only when no done-flag exists for that size. unzipAsset picks the
 * target root from the location code, writes each entry beneath it, then calls markExtracted to
 * set the flag. markExtracted reads prefs and assetSize as copyAssetsOnce left them, so an
 * unzipAsset call made before any copyAssetsOnce writes no flag.
 */
package com.example.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SFclass {

    public static Context appContext;
    public static SharedPreferences prefs;
    /**
     * Byte count reported by available() on the last asset opened by copyAssetsOnce; it forms part
     * of the flag key, so a zip of another size is unpacked again while a different zip of the
     * same size is not.
     */
    public static long assetSize;

    /*
    传入assets中需要解压的文件名和解压位置，同一大小的zip包只解压一次
     */
    public static void copyAssetsOnce(Context context, String fileAssetsName, int location) {
        appContext = context;
        prefs = context.getSharedPreferences("yqqsdata", Context.MODE_PRIVATE);
        try {
            InputStream is = context.getAssets().open(fileAssetsName);
            // available() gives the byte count used as the size, so for a 5000000-byte asset the
            // flag key becomes "isFisrt5000000".
            assetSize = is.available();
            is.close();
            if (!prefs.getBoolean("isFisrt"+assetSize, false)) {
                unzipAsset(context, fileAssetsName, "", location);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("cd", "e---" + e);
        }
    }

    /*
    标记解压结束以后不再解压已经进行过的zip包
     */
    public static void markExtracted(int location) {
        // Before any copyAssetsOnce call prefs is null and no flag is written; the location
        // argument plays no part here.
        if (prefs != null) {
            prefs.edit().putBoolean("isFisrt"+assetSize, true).commit();
        }
    }


    public static final void unzipAsset(Context context, String assetsName, String outputDirectory, int location) {
        File f;
        if (location == 1) { // 解压到sdcard根目录
            f = Environment.getExternalStorageDirectory();
        } else if (location == 2) { // 解压到 obb 目录
            f = new File(context.getObbDir(), "");
        } else if (location == 3) { //解压到 /sdcard/android/data/package
            f = new File(context.getExternalFilesDir("").getParent(), "");
        } else if (location == 4) { //解压到/storage/self/primary/android/media/package
            f = new File(Environment.getExternalStorageDirectory(), "Android/media/" + context.getPackageName());
        } else { //解压到/data/data/package
            f = new File(context.getFilesDir().getParent(), "");
        }
        if (!TextUtils.isEmpty(outputDirectory)) {
            f = new File(f, outputDirectory);
        }
        // Only the parent of the target root is created here; directories below the root are made
        // per entry in the loop.
        if (!f.getParentFile().exists())
            f.getParentFile().mkdirs();
        Log.d("cd", "path--" + f.getParentFile().getParent());
        ZipInputStream inZip = null;
        BufferedOutputStream bos = null;
        try {
            inZip = new ZipInputStream(context.getAssets().open(assetsName));
            ZipEntry zipEntry;
            String szName;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Entry names are joined to the target as given, so an entry "a/b.txt" lands at
                // <target>/a/b.txt.
                File extractedFile = new File(f, szName);

                if (zipEntry.isDirectory()) {
                    if (!extractedFile.exists()) {
                        extractedFile.mkdirs();
                    }
                } else {
                    if (!extractedFile.getParentFile().exists()) {
                        extractedFile.getParentFile().mkdirs();
                    }
                    int readLen = 0;
                    int BUFF_SIZE = 1048576; // 1Mb
                    byte[] readBuffer = new byte[BUFF_SIZE];
                    // Each file entry gets a fresh 1 MB buffer and stream; bos is reassigned per
                    // entry, so the finally block only sees the last one.
                    bos = new BufferedOutputStream(new FileOutputStream(extractedFile), BUFF_SIZE);
                    // read returns -1 at the end of the current entry rather than the whole zip,
                    // so each run of this loop copies exactly one entry.
                    while ((readLen = inZip.read(readBuffer, 0, readBuffer.length)) != -1) {
                        bos.write(readBuffer, 0, readLen);
                    }
                    bos.flush();
                    bos.close();
                }
            }
            inZip.close();
            // The flag is set only after the last entry, so an extraction that stops partway runs
            // again on the next call.
            markExtracted(location);
        } catch (Exception e) {
            Log.d("cd", e.toString());
            e.printStackTrace();
        } finally {
            // On an error the streams are still open; after a success closing again does nothing.
            try {
                if (bos != null) bos.close();
                if (inZip != null) inZip.close();
            } catch (IOException ignored) {
            }
        }
    }



}
