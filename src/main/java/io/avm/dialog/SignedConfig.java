/*
 * Downloads a signed config envelope and checks it. verifyAndParse is the entry point: it caps the
 * size, pre-checks and parses the outer JSON, Base64-decodes the payload and signature fields,
 * verifies the signature over the payload bytes with the bundled public key, then pre-checks,
 * parses and validates the payload. Each check rejects input by throwing Exception, and
 * mainHandler carries results and failure notices to the main thread.
 */
package io.avm.dialog;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

// Signed remote-config helpers: a size- and time-limited download, a JSON pre-check, signature
// verification against the bundled public key, and validation of the config fields.
public final class SignedConfig {
    public static final String logTag = StringTable.getString(6);
    public static final String primaryHost = StringTable.getString(269);
    public static final String secondaryHost = StringTable.getString(270);
    /**
     * Bound to the main looper, so runnables posted from the loader thread run on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String fetch(String url) throws Exception {
        return httpGet(url);
    }

    /**
     * FailureNotifier makes the listener receive onConfig(null, null, null).
     */
    public static void reportFailure() {
        Log.w(logTag, StringTable.getString(284));
        mainHandler.post(new FailureNotifier());
    }

    private static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Per-call timeouts — HttpURLConnection's only timeouts; the overall
        // 6 s budget is enforced by the streaming loop below.
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        // Redirects are not followed, so a 3xx response fails the 200 check below instead of
        // loading from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(StringTable.getString(285), StringTable.getString(286));
        connection.setRequestProperty(StringTable.getString(287), StringTable.getString(288));
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception(StringTable.getString(289));
            }
            // getContentLength returns -1 when the length header is absent, which passes here; the
            // byte cap in the loop still applies.
            if (connection.getContentLength() > 65536) {
                throw new Exception(StringTable.getString(290));
            }
            try (java.io.InputStream in = connection.getInputStream();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                long deadline = System.nanoTime() + 6_000_000_000L; // absolute 6 s budget
                for (; ; ) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        throw new Exception(StringTable.getString(291));
                    }
                    // Each read gets the remaining budget in milliseconds, clamped to 1..3500; for
                    // example, 1.2 s left gives 1200, and 0.4 ms left gives 0, which is raised to
                    // 1.
                    connection.setReadTimeout((int) Math.min(3500, Math.max(1, left / 1_000_000)));
                    int n = in.read(chunk);
                    // Checked again after the read, so a read that returns after the deadline
                    // still fails.
                    if (System.nanoTime() > deadline) {
                        throw new Exception(StringTable.getString(291));
                    }
                    if (n == -1) {
                        break;
                    }
                    // Checked before writing, so the buffer never exceeds 65536 bytes; a body of
                    // exactly 65536 bytes is accepted.
                    if (out.size() + n > 65536) {
                        throw new Exception(StringTable.getString(292));
                    }
                    out.write(chunk, 0, n);
                }
                return out.toString(StringTable.getString(293));
            }
        } finally {
            // Runs on every path, including each thrown rejection.
            connection.disconnect();
        }
    }

    /**
     * object.get throws when the key is missing. The check rejects a non-string value such as a
     * number, a blank or whitespace-only string, or one longer than maxChars UTF-16 units.
     */
    public static void requireString(JSONObject object, String key, int maxChars) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)
                || ((String) value).trim().isEmpty()
                || ((String) value).length() > maxChars) {
            throw new Exception(StringTable.getString(306));
        }
    }

    // Pre-check before org.json parses the text: nesting depth at most 16, balanced brackets,
    // closed strings, and none of ' / # ; = outside strings. Brackets inside strings are ignored;
    // a StackOverflowError from the parser is still caught.
    public static JSONObject parseJson(String payload) throws Exception {
        final int maximumDepth = 16;
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        // Inside a string, a backslash marks the next character as literal, so in "a\"b" the
        // escaped quote does not end the string.
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                // The 17th unclosed bracket fails; brackets of different kinds, such as [}, are
                // still counted here and left for the parser to reject.
                if (++depth > maximumDepth) {
                    throw new Exception(StringTable.getString(307));
                }
            } else if (c == '}' || c == ']') {
                // A closing bracket with no open one fails at once.
                if (--depth < 0) {
                    throw new Exception(StringTable.getString(308));
                }
            } else if (c == '\'' || c == '/' || c == '#' || c == ';' || c == '=') {
                throw new Exception(StringTable.getString(309));
            }
        }
        // Catches an unterminated string or an unclosed bracket at the end of the text.
        if (inString || depth != 0) {
            throw new Exception(StringTable.getString(310));
        }
        try {
            return new JSONObject(payload);
        } catch (StackOverflowError e) {
            throw new Exception(StringTable.getString(311));
        }
    }

    // Accepts only the expected scheme with one of the two expected authorities.
    public static Uri validateUri(String raw) throws Exception {
        if (raw.length() > 2048) {
            throw new Exception(StringTable.getString(312));
        }
        URI uri = new URI(raw);
        // The comparison is exact and case-sensitive, so an authority that adds user info or a
        // port does not match.
        String authority = uri.getRawAuthority();
        if (!StringTable.getString(313).equals(uri.getScheme())
                || (!StringTable.getString(314).equals(authority)
                && !StringTable.getString(315).equals(authority))) {
            throw new Exception(StringTable.getString(316));
        }
        // The ASCII form percent-encodes any non-ASCII characters before the Android Uri is built.
        return Uri.parse(uri.toASCIIString());
    }

    /**
     * A null activity is ignored.
     */
    public static void notifyActivity(Activity activity) {
        if (activity != null) {
            ConfigListener.INSTANCE.handler.post(new ShowPromptTask(activity, 2));
        }
    }

    public static void validateConfig(JSONObject configuration, String appId) throws Exception {
        // getInt and getString throw when a field is missing. The first field must be 1, the
        // second must equal a fixed string, and the third must equal appId.
        if  (configuration.getInt(StringTable.getString(299)) != 1
                || !StringTable.getString(300).equals(configuration.getString(StringTable.getString(301)))
                || !appId.equals(configuration.getString(StringTable.getString(302)))) {
            throw new Exception(StringTable.getString(303));
        }
        if (configuration.getLong(StringTable.getString(304)) <= 0) {
            throw new Exception(StringTable.getString(305));
        }
        requireString(configuration, StringTable.getString(2), 190);
        requireString(configuration, StringTable.getString(1), 128);
        requireString(configuration, StringTable.getString(27), 1000);
        // Only the exception matters here; the returned Uri is discarded.
        validateUri(configuration.getString(StringTable.getString(16)));
    }

    public static JSONObject verifyAndParse(String envelope, String appId) throws Exception {
        // Checked before parsing, so a cached envelope is capped just like a downloaded one.
        if (envelope.length() > 65536) { // same cap as the download
            throw new Exception(StringTable.getString(290));
        }
        JSONObject wrapper = parseJson(envelope);
        // Malformed Base64 makes decode throw IllegalArgumentException, which the callers'
        // Exception handlers also catch.
        byte[] payload = Base64.decode(wrapper.getString(StringTable.getString(294)), Base64.NO_WRAP);
        byte[] signature = Base64.decode(wrapper.getString(StringTable.getString(295)), Base64.NO_WRAP);
        Signature verifier = Signature.getInstance(StringTable.getString(296));
        verifier.initVerify(KeyFactory.getInstance(StringTable.getString(297)).generatePublic(
                new X509EncodedKeySpec(Base64.decode(SigningKeys.publicKey, Base64.NO_WRAP))));
        // The signature covers the exact decoded payload bytes, and those bytes are parsed only
        // after the signature has been verified.
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new Exception(StringTable.getString(298));
        }
        // The payload is decoded as UTF-8 and gets the same pre-check as the envelope.
        JSONObject json = parseJson(new String(payload, java.nio.charset.StandardCharsets.UTF_8));
        validateConfig(json, appId);
        return json;
    }
}
