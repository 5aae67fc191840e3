package com.draribex.plugin.p2pcom.tracker.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.draribex.plugin.utils.P2PFactory;

import java.security.InvalidAlgorithmParameterException;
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
     * Builds an RSA pair under alias "key1" for encrypt and decrypt, limited to SHA-256 digests
     * and OAEP padding. Returns null when the algorithm or spec is rejected, so callers must check
     * for null.
     */
    public KeyPair generateRSAKey() {
        KeyPairGenerator generator;

        try {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    "key1",
                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setDigests(
                            "SHA-256"
                    )
                    .setEncryptionPaddings(
                            "OAEPPadding"
                    )
                    .build());
            KeyPair kp = generator.generateKeyPair();
            return kp;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the Base64-decoded "dataEnc" only when both "iv" and "aeskey" are empty strings. In
     * every other case, including a missing field (JSONException), it returns an empty string.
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
