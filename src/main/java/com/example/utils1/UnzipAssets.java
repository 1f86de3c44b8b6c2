/*
 * Unpacks an asset zip into the app's private data directory on first run, using the same
 * preference file and size-keyed flag as the other extractor. extractIfFirstRun measures the
 * asset, calls unzip only if the flag for that size is unset, and sets the flag after unzip
 * returns. An IOException from unzip skips the flag, so the next call tries again.
 */
package com.example.utils1;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssets {

    
    public static void extractIfFirstRun(Context context, String zipFileName) {
        SharedPreferences prefs = context.getSharedPreferences("yqqsdata", Context.MODE_PRIVATE);
        String path = context.getFilesDir().getParent(); // /data/data/package
        try {
            InputStream open = context.getAssets().open(zipFileName);
            long available = open.available();
            open.close();
            // The key holds the asset's byte count, so a zip of a new size is unpacked again while
            // a different zip of the same size is skipped.
            boolean isFirst = prefs.getBoolean("isFisrt"+available, false); //第一次运行 isFirst是false
            if (!isFirst) {
                // 第一次运行
                unzip(context, zipFileName, path, true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFisrt"+available, true);
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("coins", "releaseData---" + e.toString());
        }
    }

    /**
     * 解压缩功能.
     * 将assets中的assetName文件解压到outputDirectory目录下.
     * 
     */
    public static void unzip(Context context, String assetName, String outputDirectory, boolean isReplace) throws IOException {
        // With isReplace true existing files are overwritten; with false, entries already on disk
        // are left untouched and their data is passed over by the next getNextEntry.
        File folder = new File(outputDirectory);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        ZipInputStream zipFile = new ZipInputStream(context.getAssets().open(assetName));
        ZipEntry zipEntry = null;
        int buffersize = 1024 * 1024;
        byte[] buffer = new byte[buffersize];
        int size = 0;
        try {
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // mkdir makes only one level, so this relies on each directory's parent
                    // appearing earlier in the zip or already existing.
                    File folderPathFile = new File(outputDirectory + File.separator + filename);
                    if (isReplace || !folderPathFile.exists()) {
                        folderPathFile.mkdir();
                    }
                } else {
                    // No parent directories are made for file entries; createNewFile throws when
                    // the parent is absent, which ends the whole unzip with an IOException.
                    File desFile = new File(outputDirectory + File.separator + filename);
                    if (isReplace || !desFile.exists()) {
                        desFile.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(desFile);
                        try {
                            // read returns -1 at the end of each entry; the > 0 test stops there
                            // too, since a zero count only comes from a zero-length buffer.
                            while ((size = zipFile.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, size);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

}
