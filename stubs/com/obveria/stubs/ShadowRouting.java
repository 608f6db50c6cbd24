/*
 * Stand-in for the native routing library behind the gomobile class Routing, which can't run here:
 * a Robolectric shadow, listed in robolectric.properties, that answers Routing's native methods.
 * Keys are real X25519 keys (the JDK's XDH); engines are ShadowEngine's.
 */
package com.obveria.stubs;

import com.obveria.routing.routing.Engine;
import com.obveria.routing.routing.Routing;
import com.obveria.routing.routing.SocketProtector;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import javax.crypto.KeyAgreement;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Routing.class, isInAndroidSdk = false)
public class ShadowRouting {
    private static final SecureRandom random = new SecureRandom();

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static Engine newEngine(SocketProtector protector, int tunFd, String configJSON, String sessionDir,
                                      String initialNetworkJSON) {
        return new Engine(protector, tunFd, configJSON, sessionDir, initialNetworkJSON);
    }

    /** 32 random bytes, clamped as X25519 private keys are. */
    @Implementation
    protected static byte[] generatePrivateKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        key[0] &= (byte) 248;
        key[31] &= 127;
        key[31] |= 64;
        return key;
    }

    /** The X25519 public key of privateKey (its product with the base point 9), in Base64. */
    @Implementation
    protected static String publicKey(byte[] privateKey) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("XDH");
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey)));
        agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
        return Base64.getEncoder().encodeToString(agreement.generateSecret());
    }
}
