/*
 * Exercises the MEAUtils device key through AppHost. getDeviceKey must return a public P-256 JWK
 * whose kid equals its own thumbprint and which is identical on a second call. signChallenge must
 * produce an ES256 JWS over the challenge that the library's verifier accepts with that key.
 * Errors are checked for signing before any key exists, for a missing challenge and for an unknown
 * action.
 */
package com.sellemex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;

import org.apache.cordova.AppHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MEAUtilsTest {
    private AppHost host;

    @Before
    public void start() {
        // Each test gets a fresh host; the errors test relies on a host that has not yet run
        // getDeviceKey having no device key.
        host = AppHost.start();
    }

    private JSONObject deviceKey() throws Exception {
        AppHost.Call call = host.exec("MEAUtils", "getDeviceKey", "[]");
        assertTrue(call.ok());
        return new JSONObject(call.message());
    }

    @Test
    public void getDeviceKeyMakesOneP256KeyAndReturnsItsPublicJwk() throws Exception {
        JSONObject jwk = deviceKey();
        assertEquals("EC", jwk.getString("kty"));
        assertEquals("P-256", jwk.getString("crv"));
        // No d member means the private part of the key is not returned.
        assertFalse(jwk.has("d"));
        // The kid must equal the thumbprint the library computes from the returned public fields.
        assertEquals(ECKey.parse(jwk.toString()).computeThumbprint().toString(), jwk.getString("kid"));
        // A second call giving identical JSON shows the key is created once and then reused.
        assertEquals(jwk.toString(), deviceKey().toString());
    }

    @Test
    public void signChallengeGivesAnEs256JwsThatVerifiesAgainstTheDeviceKey() throws Exception {
        ECKey jwk = ECKey.parse(deviceKey().toString());
        AppHost.Call call = host.exec("MEAUtils", "signChallenge", "[\"some challenge\"]");
        assertTrue(call.ok());
        JWSObject jws = JWSObject.parse(call.message());
        assertEquals(JWSAlgorithm.ES256, jws.getHeader().getAlgorithm());
        assertEquals(jwk.getKeyID(), jws.getHeader().getKeyID());
        assertEquals("some challenge", jws.getPayload().toString());
        // Verification uses only the public JWK, so passing shows the plugin signed with the
        // matching private key.
        assertTrue(jws.verify(new ECDSAVerifier(jwk)));
    }

    @Test
    public void errorsForAMissingKeyAMissingChallengeAndAnUnknownAction() throws Exception {
        AppHost.Call noKey = host.exec("MEAUtils", "signChallenge", "[\"some challenge\"]");
        assertFalse(noKey.ok());
        assertEquals("invalid or missing device key", noKey.message());

        // Creating the key first gets past the key check, so the empty argument array reaches the
        // signing step and fails there.
        deviceKey();
        AppHost.Call noChallenge = host.exec("MEAUtils", "signChallenge", "[]");
        assertFalse(noChallenge.ok());
        assertEquals("unable to sign challenge", noChallenge.message());

        // handled is execute's return value; false means the plugin declined the action name.
        assertFalse(host.exec("MEAUtils", "unknown", "[]").handled);
    }
}
