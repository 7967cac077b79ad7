package com.brasavel.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.welvelix.util.FileLogger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for text kept on the device (the user record in the preferences). The key is derived
 * from the package name and the device's ANDROID_ID, so the text can only be read back on this
 * device by this app. The output is Base64 of a random IV followed by the cipher text.
 */
public class AES {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AES(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + ":" + (androidId == null ? "" : androidId);
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] keyBytes = new byte[16];
        System.arraycopy(hash, 0, keyBytes, 0, keyBytes.length);
        key = new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Returns null when the text is null or encryption fails.
     */
    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            FileLogger.e("AES encrypt", e);
            return null;
        }
    }

    /**
     * Returns null when the text is null or was not made by encrypt with this key.
     */
    public String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            FileLogger.e("AES decrypt", e);
            return null;
        }
    }
}
