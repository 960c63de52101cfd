/*
 * Computes and checks MD5 digests of files through two static methods. checkMD5 calls calculateMD5
 * and compares the result. On failure they return false or null and append text to the static
 * errorMsg. That text is shared by every call and instance and never cleared, so getError returns
 * everything gathered since the class loaded.
 */
package com.dorvivia.sharedpremium.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5File {

    private static String errorMsg = "";

    public static boolean checkMD5(String md5, File updateFile) {
        boolean isEqual = false;
        String calculatedDigest = null;

        // An empty or null expected digest, or a null file, returns false without reading the
        // file.
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            errorMsg += "MD5 string empty or updateFile null"; // Maybe replace to R.string
            return isEqual;
        }

        calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            errorMsg += "calculatedDigest null"; // Maybe replace to R.string
            return isEqual;
        }

        // Comparing without case lets an expected digest in upper-case hex still match the
        // lower-case output.
        isEqual = calculatedDigest.equalsIgnoreCase(md5);
        return isEqual;
    }

    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            errorMsg += "Exception while getting digest"; // Maybe replace to R.string
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            errorMsg += "Exception while getting FileInputStream"; // Maybe replace to R.string
            return null;
        }

        // Reading in 8 KB chunks keeps memory flat for large files; the loop ends when read
        // returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the 16-byte digest a non-negative number. toString(16) drops leading
            // zeros, so a digest that starts with byte 0x0a gives 31 characters, and the padding
            // below restores the leading "0" to reach 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 16 bytes with zeros
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            errorMsg += "Unable to process file for MD5"; // Maybe replace to R.string
        } finally {
            // The finally block closes the stream on both the success and the error path.
            try {
                is.close();
            } catch (IOException e) {
                errorMsg += "Exception on closing MD5 input stream"; // Maybe replace to R.string
            }
        }
        return null;
    }

    public String getError() {
        return errorMsg;
    }
}
