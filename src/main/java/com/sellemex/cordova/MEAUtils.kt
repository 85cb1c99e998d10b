/*
 * Exposes a device signing key to Cordova JavaScript. "getDeviceKey" returns the public half of an
 * EC key pair kept in the Android keystore as a JWK object, and creates the pair on first use or
 * when the stored entry is not a private-key entry. "signChallenge" signs a supplied string with
 * that key and returns a compact ES256 JWS. The keystore handle is loaded once in initialize and
 * must be ready before execute runs. Both actions derive the key ID from the public key's
 * thumbprint, so the kid in a signed header matches the kid of the returned JWK.
 */
package com.sellemex.cordova

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWK
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.json.JSONObject

class MEAUtils : CordovaPlugin() {

    /**
     * Set in initialize; calling execute before initialize would throw, because this lateinit is
     * still unset.
     */
    private lateinit var ks: KeyStore

    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)
        Log.v(TAG, "Initializing plugin")
        ks = KeyStore.getInstance(DEVICE_KEY_STORE)
        ks.load(null)
    }

    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        if (action == "getDeviceKey") {
            getOrGenerateKey(callbackContext)
        } else if (action == "signChallenge") {
            // Any failure is reported to JavaScript as one generic error message, including a
            // missing or non-string argument at index 0.
            try {
                val challenge = data.getString(0)
                signChallenge(challenge, callbackContext)
            } catch (e: Exception) {
                callbackContext.error("unable to sign challenge")
            }
        } else {
            // Returning false tells Cordova that this plugin did not handle the action.
            return false
        }
        return true
    }

    private fun signChallenge(challenge: String, callbackContext: CallbackContext) {

        // Null when no key exists yet, so getDeviceKey must have run first for a signature to be
        // produced.
        val entry = ks.getEntry(DEVICE_KEY_ALIAS, null)

        if (entry !is KeyStore.PrivateKeyEntry) {
            callbackContext.error("invalid or missing device key")
            return
        } else {

            // The private key is attached so ECDSASigner can sign. The thumbprint uses only the
            // public part, so it gives the same kid that toJWK returns.
            val jwk = ECKey.Builder(Curve.P_256, entry.certificate.publicKey as ECPublicKey)
                .keyIDFromThumbprint()
                .privateKey(entry.privateKey)
                .build()

            val header = JWSHeader.Builder(JWSAlgorithm.ES256)
                .keyID(jwk.keyID) // set the key ID (kid) in the JWT header
                .build()
            val jwsObject = JWSObject(header, Payload(challenge))
            // The payload is the challenge string unchanged; serialize yields the three base64url
            // parts header.payload.signature joined by dots.
            jwsObject.sign(ECDSASigner(jwk))
            callbackContext.success(jwsObject.serialize())
        }


    }

    private fun toJWK(pub: PublicKey): JWK {
        // The cast throws ClassCastException for a key that is not EC.
        return ECKey.Builder(Curve.P_256, pub as ECPublicKey)
            .keyIDFromThumbprint()
            .build()
            .toPublicJWK()
    }

    private fun getOrGenerateKey(callbackContext: CallbackContext) {
        val entry = ks.getEntry(DEVICE_KEY_ALIAS, null)

        // An entry of another type under the alias is deleted, so the generation below can reuse
        // the alias.
        if (entry != null) {
            if (entry !is KeyStore.PrivateKeyEntry) {
                Log.w(
                    TAG,
                    "current device key is not valid, refreshing key."
                )

                ks.deleteEntry(DEVICE_KEY_ALIAS)
            } else {
                // The JWK's JSON string is parsed into a JSONObject, so JavaScript receives an
                // object rather than a string.
                callbackContext.success(
                    JSONObject(toJWK(entry.certificate.publicKey).toJSONString())
                )
                return
            }
        }

        val keyGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, DEVICE_KEY_STORE)
        // No key size is set, so the keystore's default EC size applies. The key may only sign,
        // with SHA-256 (used by ES256) or SHA-512.
        val spec = KeyGenParameterSpec.Builder(
            DEVICE_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        ).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).build()

        keyGenerator.initialize(spec)
        callbackContext.success(
            JSONObject(toJWK(keyGenerator.generateKeyPair().public).toJSONString())
        )
    }

    companion object {
        private const val TAG = "MeaUtils"
        private const val DEVICE_KEY_ALIAS = "mea-device-key"
        private const val DEVICE_KEY_STORE = "AndroidKeyStore"
    }

}
