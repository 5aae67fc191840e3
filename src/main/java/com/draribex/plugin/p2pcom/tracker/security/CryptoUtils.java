/*
 * Holds a P2PFactory and two key sizes, and offers RSA key-pair creation and decoding of a JSON
 * message envelope. Neither method calls the factory or the other method: generateRSAKey reads
 * rsaKeySize, and decryptMessage reads the envelope's iv, aeskey and dataEnc strings.
 */
package com.draribex.plugin.p2pcom.tracker.security;

import android.util.Base64;

import com.draribex.plugin.utils.P2PFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoUtils {
    public final P2PFactory p2pFactory;

    public final int rsaKeySize = 2048;
    public final int symmetricKeySize = 256;

    public CryptoUtils(P2PFactory p2pFactory) {
        this.p2pFactory = p2pFactory;
    }

    /**
     * Builds an RSA pair of rsaKeySize bits. Returns null when the algorithm is missing, so callers
     * must check for null.
     */
    public KeyPair generateRSAKey() {
        KeyPairGenerator generator;

        try {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(rsaKeySize);
            KeyPair kp = generator.generateKeyPair();
            return kp;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the Base64-decoded dataEnc text only when both iv and aeskey are empty strings; any
     * other envelope, or a missing key that raises JSONException, gives an empty string. Flag 0 is
     * Base64.DEFAULT.
     */
    public String decryptMessage(JSONObject data, PrivateKey privateKey) {
        try {
            if (data.getString("iv").equals("") && data.getString("aeskey").equals("")) {
                return new String(Base64.decode(data.getString("dataEnc"), 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
