// Replacement for the video proxy cache's hash helper.
package com.jeffmony.videocache.utils;

import java.math.BigInteger;
import java.security.*;

public class ProxyCacheUtils {
    public static String computeMD5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
