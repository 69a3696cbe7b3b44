/*
 * Stand-in for the Zalvotor REST client's signing helper (not available here):
 * Base64 of HMAC-SHA256 of the data under the key. A user's MWS password is
 * sign(password, username).
 */
package com.zalvotor.rest.client.auth;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public final class SignatureUtil {

    private SignatureUtil() {
    }

    public static String sign(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return DatatypeConverter.printBase64Binary(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
