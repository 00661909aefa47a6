/*
 * Builds and checks a browser sign-in round trip. The caller keeps a random verifier, and only its
 * SHA-256 challenge goes out in the start URL. A return URL is accepted only when its state equals
 * that challenge, which yields the code. valid limits how long one verifier may be used.
 */
package cz.welvavik.pos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GoogleBrowserSignIn {
    static final String PACKAGE = "cz.welvavik.pos";
    static final String ORIGIN = "https://register.tillpoint.example";
    private static final String START = ORIGIN + "/android/google-sign-in";
    private static final String RETURN = ORIGIN + "/android/google/return#";
    private static final String PACKAGE_RETURN = "tillpoint-register://google-complete#";
    private static final long LIFETIME_MS = 5 * 60_000L;
    /**
     * 43 URL-safe characters is exactly the unpadded Base64 length of 32 bytes, so both a fresh
     * verifier and its SHA-256 challenge match this pattern.
     */
    private static final String TOKEN = "[A-Za-z0-9_-]{43}";
    private static final Pattern CALLBACK = Pattern.compile(
        "code=(" + TOKEN + ")&state=(" + TOKEN + ")");

    private GoogleBrowserSignIn() {
    }

    static boolean supported(String origin, String packageName) {
        return ORIGIN.equals(origin) && PACKAGE.equals(packageName);
    }

    static String newVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return base64(bytes);
    }

    static String challenge(String verifier) {
        try {
            return base64(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Rejects malformed verifiers and any age outside [0, 5 minutes). A clock that has moved back
     * before createdAt also fails, as does a createdAt of zero.
     */
    static boolean valid(String verifier, long createdAt, long nowMs) {
        return verifier != null
            && verifier.matches(TOKEN)
            && createdAt > 0
            && nowMs >= createdAt
            && nowMs - createdAt < LIFETIME_MS;
    }

    static String browserUrl(String verifier, String lang) {
        // Only these three languages are forwarded. Anything else, including null, adds no query
        // parameter.
        String parameter = "cs".equals(lang) || "en".equals(lang) || "vi".equals(lang)
            ? "?lang=" + lang
            : "";
        // The challenge goes in the fragment, after any language parameter.
        return START + parameter + "#" + challenge(verifier);
    }

    static String returnCode(String url, String verifier) {
        if (url == null || verifier == null) {
            return null;
        }
        // Either return prefix is accepted. The second startsWith test only rejects URLs that
        // start with neither.
        String expected = url.startsWith(RETURN) ? RETURN : PACKAGE_RETURN;
        if (!url.startsWith(expected)) {
            return null;
        }
        Matcher match = CALLBACK.matcher(url.substring(expected.length()));
        // The whole remainder must match, so extra parameters or a swapped order fail. The state
        // must be the challenge of this verifier.
        if (!match.matches() || !challenge(verifier).equals(match.group(2))) {
            return null;
        }
        return match.group(1);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
