package com.zalvotor.auth.core.token;

/**
 * Token service of the framework: also revokes the access a client was granted.
 */
public interface FrameworkTokenService extends ZalvotorTokenService {

    /**
     * The first argument is the requesting access token, and the second is the id of the client
     * whose access is revoked.
     */
    boolean revokeToken(String revocationRequestingAccessToken, String clientId);
}
