/*
 * Intercepts WebView requests for .woff2 paths under /fx/, decrypts the matching fx/<name>.bin
 * asset with AES in CTR mode using a fixed key and IV, and returns it as a font/woff2 response
 * with open CORS and long caching headers. Decrypted bytes live in a static map shared by all
 * instances, so a font that decrypts successfully is read only once per process.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the encrypted font assets under fx/ to the webview, decrypted in memory on request.
 */
class FontClient extends WebViewClient {

    private static final byte[] KEY = hex("4d65646961537461d8b1d8aad991d8a8");
    private static final byte[] IV = hex("53686173687461a8b2025a0e7f3c1d99");

    /**
     * Turns each pair of hex digits into one byte, so the result is half the string's length; a
     * trailing odd digit is ignored.
     */
    private static final byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    // Decrypted fonts, keyed by asset name.
    private static final Map<String, byte[]> CACHE = new HashMap<>();

    private final Context ctx;

    FontClient(Context ctx) {
        // Keeps the application context so the client never holds an activity; it is used only to
        // open assets.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Only pages from the bundled assets may be loaded.
        return !String.valueOf(req.getUrl()).startsWith("file:///android_asset/");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        String p = req.getUrl().getPath();
        if (p == null || !p.contains("/fx/") || !p.endsWith(".woff2")) return null;
        // Takes the last path segment minus its extension, so /x/fx/abc.woff2 opens the asset
        // fx/abc.bin.
        String hash = p.substring(p.lastIndexOf('/') + 1).replace(".woff2", "");
        try {
            byte[] bytes = loadFont(hash);
            java.util.Map<String, String> h = new java.util.HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Cache-Control", "max-age=31536000");
            return new WebResourceResponse("font/woff2", null, 200, "OK", h,
                    new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            // On any failure, such as a missing asset, null lets the WebView load the URL itself.
            return null;
        }
    }

    private byte[] loadFont(String hash) throws Exception {
        // The lock spans the read and the decrypt, so concurrent requests for one font decrypt it
        // once; failures are not cached and are retried.
        synchronized (CACHE) {
            byte[] plain = CACHE.get(hash);
            if (plain != null) return plain;

            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = ctx.getAssets().open("fx/" + hash + ".bin")) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) raw.write(buf, 0, n);
            }
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            // CTR without padding yields plaintext the same length as the ciphertext.
            plain = c.doFinal(raw.toByteArray());
            CACHE.put(hash, plain);
            return plain;
        }
    }
}
