/*
 * Holds small file helpers: one reads an asset into a UTF-8 string, one hashes a file with MD5,
 * and one overwrites a file with UTF-8 text. The two readers report failure by logging and
 * returning null, and both close their stream in the shared close helper. writeFile instead lets
 * an IOException reach its caller.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Reads an asset as UTF-8 text. Returns null when the asset cannot be read.
     */
    public static String readAssetFile(String name, Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            BDLog.e(TAG, "read asset " + name + " failed", e);
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * The MD5 of the file as lower-case hex, or null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        InputStream is = null;
        try {
            // Any failure here, from a missing file to an unknown algorithm, is caught below and
            // becomes null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns the signed byte into 0..255, and %02x pads it to two
                // digits. So -1 becomes "ff" and 10 becomes "0a", and the 16-byte digest yields 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            BDLog.e(TAG, "md5 of " + file + " failed", e);
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Replaces the file's content with the text in UTF-8.
     */
    public static void writeFile(File file, String content) throws IOException {
        // The false flag truncates the file rather than appending to it. The stream opens outside
        // the try, so the finally block only ever closes a stream that exists.
        OutputStream os = new FileOutputStream(file, false);
        try {
            os.write(content.getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
    }

    /**
     * A close failure is only printed, so it never replaces the caller's return value or the
     * exception already in flight.
     */
    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
