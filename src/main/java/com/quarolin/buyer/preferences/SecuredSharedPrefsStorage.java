/*
 * Keeps settings in a named private SharedPreferences file behind the IPreferenceStorage calls,
 * encrypting each value on write and decrypting it on read. The constructor opens that file and
 * then loads or makes the AES key, so every instance reads the same key. Booleans and ints are
 * turned into strings and pass through putString and getString, while remove, has and clear act on
 * the raw file without the cipher.
 */
package com.quarolin.buyer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage over a private SharedPreferences file whose values are AES-GCM encrypted. Every value is
 * kept as Base64(iv + ciphertext), with the preference key as associated data, so a value cannot
 * be read or moved to another key. The AES key is made once per install and kept in its own
 * private file, so clear() on a store leaves it in place. Values that no longer decrypt read as
 * missing.
 */
public class SecuredSharedPrefsStorage implements IPreferenceStorage {
    private static final String TAG = SecuredSharedPrefsStorage.class.getName();

    private static final String KEY_STORE_NAME = "secured_preference_key";
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The IV size GCM handles directly; it is also the offset where the ciphertext starts in a
     * stored value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Full 16-byte tag, which doFinal appends to the ciphertext.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * One shared generator serves key creation and every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences mPrefs;
    private final SecretKey mKey;

    public SecuredSharedPrefsStorage(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mKey = getOrCreateKey(context);
    }

    /**
     * Synchronized so two threads on a fresh install cannot each make a different key.
     */
    private static synchronized SecretKey getOrCreateKey(Context context) {
        SharedPreferences keyStore = context.getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        String encoded = keyStore.getString(KEY_NAME, null);
        if (encoded != null) {
            // The stored key is reused as is; it must stay the key the values were encrypted with,
            // or they all read as missing.
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            SecretKey key = generator.generateKey();
            // commit, not apply: values encrypted with this key must never outlive it on disk.
            keyStore.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    private String encrypt(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per write means the same value stored twice gives different text.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            cipher.updateAAD(key.getBytes(UTF8));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // Example: "true" is 4 bytes, encrypted to 4 plus 16 tag bytes; with the 12-byte IV
            // the array is 32 bytes and the Base64 text 44 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt " + key, e);
        }
    }

    private String decrypt(String key, String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 12 bytes, and the rest goes to doFinal as
            // ciphertext plus tag.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
            cipher.updateAAD(key.getBytes(UTF8));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Could not decrypt " + key, e);
            return null;
        }
    }

    @Override
    public void putString(String key, String value) {
        // A null value removes the key instead of storing it, so getString then returns null.
        if (value == null) {
            remove(key);
        } else {
            // apply writes to disk in the background, but reads on this file already see the new
            // value.
            mPrefs.edit().putString(key, encrypt(key, value)).apply();
        }
    }

    @Override
    public String getString(String key) {
        String stored = mPrefs.getString(key, null);
        return stored != null ? decrypt(key, stored) : null;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    @Override
    public boolean getBoolean(String key) {
        // parseBoolean gives false for null and for any text other than "true" in any case, so a
        // missing or undecryptable value reads false.
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    @Override
    public int getInt(String key) {
        String value = getString(key);
        // Missing or undecryptable reads 0; decrypted text that is not a decimal int throws
        // NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    @Override
    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    @Override
    public boolean has(String key) {
        // Checks the raw entry only, so a value that no longer decrypts still counts as present.
        return mPrefs.contains(key);
    }

    @Override
    public void clear() {
        // Reads on this file see the empty map at once, while the disk write happens in the
        // background.
        mPrefs.edit().clear().apply();
    }
}
