/*
 * Part of the web-service stand-in: time-based one-time codes (RFC 6238: HMAC-SHA1, 30 s steps,
 * 6 digits) from a base32 secret, as the service checks a computer's second factor. Run on its own,
 * it prints the current code of a secret, as the user's authenticator app would show it:
 * java -cp stubs/locator/target/classes com.dorlatec.iitgo.stubs.Totp SECRET
 */
package com.dorlatec.iitgo.stubs;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp {
    private Totp() {
    }

    public static void main(String[] args) {
        System.out.println(code(args[0], System.currentTimeMillis()));
    }

    /** The code for the given time. */
    public static String code(String base32Secret, long millis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / 30).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the code is that of this step or of the one before or after it. */
    static boolean check(String base32Secret, String code, long millis) {
        for (int step = -1; step <= 1; step++) {
            if (code(base32Secret, millis + step * 30000L).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        s = s.replace("=", "").toUpperCase();
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : s.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
