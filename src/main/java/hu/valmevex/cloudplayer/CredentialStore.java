/*
 * Stores an access token and platform string encrypted with AES-GCM in a no-backup file,
 * preferring an Android Keystore key and otherwise using a random 32-byte key kept in a second
 * file. save writes the mode used beside the IV and ciphertext; load reads that mode to pick the
 * matching key. On first load, load migrates older "token"/"platform" preference entries stored as
 * "iv:ciphertext" under the keystore key. save, load and clear are synchronized on the instance
 * and update mode and notice for callers to display.
 */
package hu.valmevex.cloudplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class CredentialStore {
    private final Context context;
    private final AtomicFile credentialsFile;
    private final AtomicFile keyFile;
    /**
     * Holds "unknown", "keystore" or "software", reflecting the last successful save or load, or a
     * clear.
     */
    String mode = "unknown";
    String notice = "";

    CredentialStore(Context context) {
        this.context = context;
        // AtomicFile keeps the previous contents in a ".bak" file during a write, so an
        // interrupted write leaves either the old or the new contents.
        this.credentialsFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "player-credentials.json"));
        this.keyFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "player-local-key"));
    }

    /**
     * The alias is generated only when absent, so every call returns the same key;
     * store.load(null) must run before the store can be queried.
     */
    private SecretKey hardware() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("tz-player")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("tz-player",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("tz-player", null);
    }

    /**
     * A ".bak" alone also counts, since openRead restores it. load passes false, so a missing key
     * fails instead of creating a new key that could not decrypt the stored data.
     */
    private SecretKey software(boolean create) throws Exception {
        byte[] key;
        if (keyFile.getBaseFile().exists() || new File(keyFile.getBaseFile() + ".bak").exists()) {
            try (InputStream input = keyFile.openRead()) { key = read(input); }
        } else if (create) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            write(keyFile, key);
        } else throw new IOException("A helyi kulcs hiányzik");
        // AES-256 needs exactly 32 bytes; a truncated file is rejected here.
        if (key.length != 32) throw new IOException("Sérült helyi kulcs");
        return new SecretKeySpec(key, "AES");
    }

    private byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int length;
        while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
        return output.toByteArray();
    }

    /**
     * failWrite discards the partial write and keeps the previous contents; the error is still
     * rethrown.
     */
    private void write(AtomicFile file, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try { output = file.startWrite(); output.write(bytes); file.finishWrite(output); }
        catch (IOException error) { if (output != null) file.failWrite(output); throw error; }
    }

    synchronized void save(String access, String platform) throws Exception {
        JSONObject payload = new JSONObject().put("token", access).put("platform", platform);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        String saved;
        try {
            SecretKey key = hardware();
            cipher.init(Cipher.ENCRYPT_MODE, key); // Round-trip check that the keystore key really works.
            Cipher reader = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] verify = cipher.doFinal(new byte[]{1});
            reader.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, cipher.getIV()));
            reader.doFinal(verify);
            // A GCM cipher cannot encrypt again after doFinal without a fresh init, which also
            // picks a new random IV for the real payload.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            saved = "keystore";
        } catch (Exception error) {
            // Any keystore failure, including a failed round trip, falls back to the software key,
            // creating it if needed.
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, software(true)); saved = "software";
        }
        // load assumes a 128-bit tag when it rebuilds the GCM parameters from "iv".
        JSONObject stored = new JSONObject()
                .put("mode", saved)
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(payload.toString().getBytes("UTF-8")), Base64.NO_WRAP));
        // The file is written before mode and notice change, so a failed write leaves them as they
        // were and the exception reaches the caller.
        write(credentialsFile, stored.toString().getBytes("UTF-8"));
        mode = saved;
        notice = saved.equals("software") ? "Párosítás tartósan mentve az alkalmazástárba · Android Keystore nélkül." : "";
        // Old preference entries are removed only after the new file exists, so the migration runs
        // at most once.
        context.getSharedPreferences("player", Context.MODE_PRIVATE).edit().remove("token").remove("platform").commit();
    }

    synchronized JSONObject load() {
        try {
            if (!credentialsFile.getBaseFile().exists() && !new File(credentialsFile.getBaseFile() + ".bak").exists()) {
                SharedPreferences old = context.getSharedPreferences("player", Context.MODE_PRIVATE);
                String token = legacy(old.getString("token", ""));
                if (!token.isEmpty()) {
                    // save writes the file, and the code below then reads it back like any stored
                    // file.
                    save(token, legacy(old.getString("platform", "")));
                }
                else return new JSONObject();
            }
            JSONObject stored;
            try (InputStream input = credentialsFile.openRead()) {
                stored = new JSONObject(new String(read(input), "UTF-8"));
            }
            String saved = stored.getString("mode");
            if (!saved.equals("software") && !saved.equals("keystore")) throw new IOException("Ismeretlen mentési mód");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, saved.equals("software") ? software(false) : hardware(),
                    new GCMParameterSpec(128, Base64.decode(stored.getString("iv"), Base64.NO_WRAP)));
            JSONObject credentials = new JSONObject(new String(cipher.doFinal(Base64.decode(stored.getString("data"), Base64.NO_WRAP)), "UTF-8"));
            mode = saved;
            notice = saved.equals("software") ? "Párosítás tartósan mentve az alkalmazástárba · Android Keystore nélkül." : "";
            return credentials;
        } catch (Exception error) {
            notice = "A párosítás mentése nem olvasható. Új párosítás szükséges.";
            return new JSONObject();
        }
    }

    private String legacy(String stored) {
        try {
            // Anything that is not exactly two colon-separated Base64 parts, or that fails to
            // decrypt, yields an empty string.
            String[] parts = stored.split(":");
            if (parts.length != 2) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, hardware(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception error) { return ""; }
    }

    /**
     * The keystore alias is left in place, so the next save reuses the same hardware key.
     */
    synchronized void clear() {
        credentialsFile.delete();
        keyFile.delete();
        context.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
                .remove("token").remove("platform").remove("lastCommandResult").commit();
        mode = "unknown";
    }
}
