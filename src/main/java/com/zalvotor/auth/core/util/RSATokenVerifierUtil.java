package com.zalvotor.auth.core.util;

import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.List;

import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;

public final class RSATokenVerifierUtil {

    private RSATokenVerifierUtil() {
    }

    /**
     * Verifies the signature of the JWT with the public key, that it is active and that its issuer is in the list.
     *
     * @return the verified token
     */
    public static AccessToken verifyToken(String jwt, PublicKey publicKey, final List<String> issuers)
            throws VerificationException {
        TokenVerifier.Predicate<AccessToken> issuerCheck = new TokenVerifier.Predicate<AccessToken>() {
            @Override
            public boolean test(AccessToken token) throws VerificationException {
                if (!issuers.contains(token.getIssuer())) {
                    throw new VerificationException(MessageFormat.format("Invalid token issuer {0}", token.getIssuer()));
                }
                return true;
            }
        };
        return TokenVerifier.create(jwt, AccessToken.class).publicKey(publicKey)
                .withChecks(TokenVerifier.IS_ACTIVE, issuerCheck).verify().getToken();
    }
}
