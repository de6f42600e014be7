/*
 * Keeps an admin PIN as a salted PBKDF2-HMAC-SHA256 hash in the "player" preferences and checks
 * entered PINs against it. set stores a new salt and hash and clears the failure state in one
 * commit, and check recomputes the hash with the stored salt and keeps a failure counter and
 * lockout time.
 */
package hu.valmevex.cloudplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class AdminPin {
    private final SharedPreferences prefs;
    AdminPin(Context context) { prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE); }
    /**
     * A PIN counts as present only once set has committed a hash.
     */
    boolean exists() { return !prefs.getString("adminPinHash", "").isEmpty(); }

    /**
     * 100000 iterations and a 256-bit key give 32 bytes, and the same PIN and salt always give the
     * same bytes, so check can recompute and compare.
     */
    private byte[] hash(String pin, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return factory.generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 100000, 256)).getEncoded();
    }

    void set(String pin) throws Exception {
        // The whole string must match, so "123456" passes, while "12345" or "12a456" throws before
        // anything is written.
        if (!pin.matches("[0-9]{6,12}")) throw new IllegalArgumentException("6–12 számjegy szükséges.");
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        if (!prefs.edit().putString("adminPinSalt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("adminPinHash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
                .putInt("pinFailures", 0).remove("pinRetryAt").commit())
            throw new IllegalStateException("A PIN mentése nem sikerült.");
    }

    boolean check(String pin) throws Exception {
        long now = System.currentTimeMillis();
        // The lockout is tested before hashing, so during those 30 seconds even the correct PIN
        // throws instead of returning a result.
        if (now < prefs.getLong("pinRetryAt", 0)) throw new IllegalStateException("Túl sok hibás PIN. Várj 30 másodpercet.");
        boolean ok = MessageDigest.isEqual(hash(pin, Base64.decode(prefs.getString("adminPinSalt", ""), Base64.NO_WRAP)),
                Base64.decode(prefs.getString("adminPinHash", ""), Base64.NO_WRAP));
        SharedPreferences.Editor e = prefs.edit();
        if (ok) e.putInt("pinFailures", 0).remove("pinRetryAt");
        else {
            // For example, the fourth miss stores 4 with no lockout, and the fifth stores 0 with a
            // lockout ending 30000 ms later.
            int n = prefs.getInt("pinFailures", 0) + 1;
            // Five failures in a row lock PIN entry for 30 seconds and restart the count.
            e.putInt("pinFailures", n >= 5 ? 0 : n).putLong("pinRetryAt", n >= 5 ? System.currentTimeMillis() + 30000 : 0);
        }
        e.commit(); return ok;
    }
}
