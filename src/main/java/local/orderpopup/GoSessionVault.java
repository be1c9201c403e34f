/*
 * Keeps one login session per role ("price" or "coefficient") as AES-GCM-encrypted JSON in the
 * app's no-backup directory. Each role has its own Android Keystore key, created on first use, and
 * its own file. save encrypts and writes the file atomically, read decrypts it, and clear deletes
 * the file while keeping the key. Any role string other than the two allowed throws before a key
 * or file is touched.
 */
package local.orderpopup;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class GoSessionVault {
    public static String role(String value) {
        // Rejects null and every other string, so aliases and file names can only take these two
        // forms.
        if (!"price".equals(value) && !"coefficient".equals(value)) throw new IllegalArgumentException();
        return value;
    }

    private static SecretKey key(String value) throws Exception {
        // Each role gets its own key alias, so one role's file cannot be decrypted with the
        // other's key.
        String alias = "pride_go_trial_" + role(value);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated only when the alias is missing; afterwards the same key is loaded
        // from the store.
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The spec allows only GCM without padding, matching the "AES/GCM/NoPadding" cipher
            // used in save and read.
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    private static File file(Context context, String value) {
        // The no-backup directory keeps the file out of backups; a copy restored elsewhere could
        // not be decrypted without this device's key.
        return new File(context.getNoBackupFilesDir(), "go-trial-" + role(value) + ".enc");
    }

    public static void save(Context context, String value, JSONObject data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a new one for each save; it is stored next to the
        // ciphertext for read.
        cipher.init(Cipher.ENCRYPT_MODE, key(value));
        JSONObject encrypted = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(
                        data.toString().getBytes("UTF-8")), Base64.NO_WRAP));
        // AtomicFile writes a new file and swaps it in only on finishWrite, so a failed write
        // keeps the previous session.
        AtomicFile target = new AtomicFile(file(context, value));
        FileOutputStream output = target.startWrite();
        try {
            output.write(encrypted.toString().getBytes("UTF-8"));
            target.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial file before the original error is rethrown.
            target.failWrite(output);
            throw error;
        }
    }

    public static JSONObject read(Context context, String value) throws Exception {
        File source = file(context, value);
        // Files over 100 000 bytes are refused before reading; a missing file has length 0 and
        // fails when opened below.
        if (source.length() > 100_000) throw new IOException();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(source);
        try {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) raw.write(buffer, 0, read);
        } finally { input.close(); }
        JSONObject envelope = new JSONObject(raw.toString("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is expected, which is the default length for GCM.
        cipher.init(Cipher.DECRYPT_MODE, key(value), new GCMParameterSpec(128,
                Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        // doFinal checks the tag, so a changed file or a regenerated key throws instead of
        // returning data.
        return new JSONObject(new String(cipher.doFinal(
                Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), "UTF-8"));
    }

    public static void clear(Context context, String value) {
        // Only the file and its backup copy are deleted; the keystore key stays and is reused by
        // the next save.
        new AtomicFile(file(context, value)).delete();
    }
}
