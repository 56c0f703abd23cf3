package dev.frogs.stellargts.crossserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Market passkeys and the envelopes sealed with them. The ledger only ever sees a realm id (a
 * one-way derivation of the passkey) and sealed envelopes; any server holding the passkey can
 * open them. Envelopes are AES-256-GCM with the listing id as associated data, so an envelope
 * copied onto another listing does not open.
 */
public final class CrossCrypto {
    private static final String PREFIX = "sgts1-";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CrossCrypto() {}

    /** 32 random bytes, base64url without padding, behind a version prefix. */
    public static String newPasskey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    /** 64 hex chars, the same on every server holding the passkey. A malformed key throws. */
    public static String realm(String passkey) { return HexFormat.of().formatHex(derive(passkey, "realm")); }

    /** SHA-256 as 64 lowercase hex chars. */
    public static String hash(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** "v1." + base64 of a random 12-byte nonce followed by the ciphertext and tag. */
    public static String seal(String passkey, String listingId, String json) {
        try {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, passkey, listingId, nonce).doFinal(json.getBytes(StandardCharsets.UTF_8));
            return "v1." + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
        } catch (Exception e) { throw new IllegalStateException("Cannot seal cross-server asset", e); }
    }

    /** The size is checked before decrypting; a wrong passkey, listing id or a changed byte throws. */
    public static String open(String passkey, String listingId, String envelope, int maxPayloadBytes) {
        if (envelope == null || !envelope.startsWith("v1.") || envelope.length() > 3 + (maxPayloadBytes + 30L) / 3 * 4) throw new IllegalArgumentException("Invalid envelope");
        byte[] data = Base64.getDecoder().decode(envelope.substring(3)), plain;
        if (data.length < 28) throw new IllegalArgumentException("Invalid envelope");
        try { plain = cipher(Cipher.DECRYPT_MODE, passkey, listingId, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12); }
        catch (Exception e) { throw new IllegalArgumentException("Envelope does not open with this passkey", e); }
        if (plain.length > maxPayloadBytes) throw new IllegalArgumentException("Cross-server asset exceeds payload limit");
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String passkey, String listingId, byte[] nonce) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(derive(passkey, "seal"), "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(listingId.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /** HMAC-SHA256 of a label under the passkey, so the realm and the sealing key never coincide. */
    private static byte[] derive(String passkey, String label) {
        if (passkey == null || !passkey.matches(PREFIX + "[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("Malformed market passkey");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passkey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(("stellargts-cross-" + label).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
