/*
 * Small stateless helpers: checking whether any installed app can open a URI, producing a
 * Seoul-time timestamp, signing data with HMAC-SHA256 in Base64, and URL-encoding in UTF-8. The
 * HMAC and URL-encoding helpers log failures and return an empty string instead of throwing.
 */
package kr.co.tordetor.hellolms.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EtcUtils {

    public static boolean isUriAvailable(Context con, String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        // True when at least one activity can handle viewing the parsed URI.
        return (con.getPackageManager().resolveActivity(intent, 0) != null);
    }

    public static String getLocalTimestamp() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        // The fixed zone makes the 14-digit yyyyMMddHHmmss result use Seoul time whatever the
        // device's zone is.
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return fmt.format(new Date());
    }

    public static String getHmacShaSignature(String key, String data, boolean isUrlEnc) {

        String sValue = "";

        try {
            // Both key and data are converted with the platform default charset, which is UTF-8 on
            // Android.
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secret);

            byte[] bytes = mac.doFinal(data.getBytes());

            if ( isUrlEnc ) {
                // The URL-safe form swaps + and / for - and _ and drops padding, so the 32-byte
                // MAC becomes 43 characters. The other branch gives 44 characters ending in one =.
                sValue = new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            } else {
                sValue = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }

        } catch (NoSuchAlgorithmException e) {
            // Errors are only logged, and sValue is returned unchanged.
            Log.e("EtcUtils", "getShaSignature >>> " + e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e("EtcUtils", "getShaSignature >>> " + e.getMessage());
        }

        return sValue;
    }

    public static String urlEncode(String value) {
        String encode = "";
        try {
            // URLEncoder uses form encoding, so spaces become + rather than %20.
            encode = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("EtcUtils", "urlEncode >>> " + e.getMessage());
        }
        return encode;
    }
}
