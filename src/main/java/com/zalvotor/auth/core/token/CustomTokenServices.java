/*
 * Issues, refreshes, loads and revokes OAuth2 access tokens against a CustomTokenStore, overriding
 * DefaultTokenServices while still passing the store, enhancer and refresh flags up to the parent.
 * createAccessToken returns a live token already stored for the same authentication, pushes back
 * the expiry of one that is close to running out, and otherwise removes the expired token and
 * issues a new one. The setters must run before afterPropertiesSet. The refresh flags and enhancer
 * are mirrored into local fields, which the methods here read directly.
 */
package com.zalvotor.auth.core.token;

import com.zalvotor.auth.core.beans.to.TokenTO;
import com.zalvotor.auth.core.dao.store.CustomTokenStore;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.token.util.TokenUtil;
import com.zalvotor.auth.core.util.AuthConstant;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.oauth2.common.DefaultExpiringOAuth2RefreshToken;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.ExpiringOAuth2RefreshToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.util.Assert;

public class CustomTokenServices extends DefaultTokenServices implements FrameworkTokenService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTokenServices.class);

    private static final String INVALID_BEARER_TOKEN = "Invalid token: {0}";

    /**
     * Seconds: a live token with this many seconds or fewer remaining is extended instead of
     * returned as is.
     */
    private int tokenExpirationBuffer;

    /**
     * Seconds added to such a token's expiry, converted to milliseconds with
     * AuthConstant.MILLIS_TO_SECOND.
     */
    private int tokenExpirationLifeline;

    /**
     * Held as the custom store type so that findToken, updateAccessToken and the per-user calls
     * are available; setTokenStore also hands it to the parent.
     */
    private CustomTokenStore tokenStore;

    /**
     * Optional; when it is null, new tokens are returned without enhancement.
     */
    private TokenEnhancer accessTokenEnhancer;

    /**
     * Used only to build the key that is logged when storing a token hits a duplicate key.
     */
    private AuthenticationKeyGenerator authenticationKeyGenerator;

    /**
     * Defaults to false, so refreshAccessToken rejects every call until
     * setSupportRefreshToken(true) is applied.
     */
    private boolean supportRefreshToken;

    /**
     * When true, a refresh keeps the existing refresh token; when false, that token is deleted and
     * a new one is issued and stored.
     */
    private boolean reuseRefreshToken = true;

    /**
     * Fails fast if the store or the key generator was not injected.
     */
    public void afterPropertiesSet() {
        Assert.notNull(tokenStore, "tokenStore must be set");
        Assert.notNull(authenticationKeyGenerator, "Authentication key generator must be set");
        Assert.notNull(tokenExpirationBuffer, "Token expiration buffer time must be set");
        Assert.notNull(tokenExpirationLifeline, "Token expiration lifeline time must be set");
    }

    @Override
    public OAuth2AccessToken createAccessToken(OAuth2Authentication authentication) {

        // Looks up a token that is already stored for this same authentication.
        OAuth2AccessToken existingAccessToken = tokenStore.getAccessToken(authentication);
        OAuth2RefreshToken refreshToken = null;

        if (existingAccessToken != null) {
            // getExpiresIn is in seconds, the same unit as the buffer and the lifeline.
            int expiresIn = existingAccessToken.getExpiresIn();
            String tokenValue = existingAccessToken.getValue();
            if (!existingAccessToken.isExpired()) {
                // With a buffer of 300 and a lifeline of 600, a token with 120 seconds left gets
                // its expiry moved 600 seconds later and keeps its value, while one with 900
                // seconds left is returned untouched.
                if (expiresIn <= tokenExpirationBuffer) {
                    LOGGER.info("Token [{}] will be expired in [{}] seconds <= buffer time [{}], hence updating with additional [{}] seconds of lifeline",
                        TokenUtil.mask(tokenValue), expiresIn, tokenExpirationBuffer, tokenExpirationLifeline);
                    return updateTokenWithLifeline(existingAccessToken);
                }
                LOGGER.info("A valid token [{}] already exists, hence no new token is generated", TokenUtil.mask(existingAccessToken.getValue()));
                return existingAccessToken;
            }
            // An expired token is removed along with its refresh token, and that refresh token is
            // carried forward so it can be reused if it is still valid.
            LOGGER.info("An existing token [{}] for [{}] is expired. Revoking the token", TokenUtil.mask(tokenValue),
                authentication.getPrincipal());
            refreshToken = cleanupToken(existingAccessToken);
        }

        // Use the same refresh token as before if available
        if (refreshToken == null) {
            // Reached on a first-time authentication or when the expired token had no refresh
            // token; the result is still null when the request does not support refresh tokens.
            refreshToken = createRefreshToken(authentication);
        }
        // But the refresh token itself might need to be re-issued if it has expired
        else if (refreshToken instanceof ExpiringOAuth2RefreshToken) {
            // Non-expiring refresh tokens skip this check and are reused as they are.
            ExpiringOAuth2RefreshToken expiring = (ExpiringOAuth2RefreshToken) refreshToken;
            if (System.currentTimeMillis() > expiring.getExpiration().getTime()) {
                refreshToken = createRefreshToken(authentication);
            }
        }

        // The private overload builds the token from the current request's validity and scope.
        OAuth2AccessToken accessToken = createAccessToken(authentication, refreshToken);
        try {
            LOGGER.info("A new token creation process begins for token [{}]", TokenUtil.mask(accessToken.getValue()));
            tokenStore.storeAccessToken(accessToken, authentication);
            // A carried-over refresh token was deleted by cleanupToken, so it is stored again here
            // with the new access token.
            if (refreshToken != null) {
                tokenStore.storeRefreshToken(refreshToken, authentication);
            }
            return accessToken;
        } catch (DuplicateKeyException ex) {
            String key = authenticationKeyGenerator.extractKey(authentication);
            LOGGER.warn("There is already a token with the authentication id [{}] exist. Continue", key, ex);
            return tokenStore.getAccessToken(authentication);
        }
    }

    @Override
    public OAuth2AccessToken refreshAccessToken(String refreshTokenValue, AuthorizationRequest request) {
        LOGGER.info("Refreshing access token using refresh token [{}]", TokenUtil.mask(refreshTokenValue));
        // Refresh is refused outright unless it was enabled through setSupportRefreshToken; each
        // rejection in this method carries code 40140.
        if (!supportRefreshToken) {
            String msg = MessageFormat.format("Invalid refresh token: {0}", TokenUtil.mask(refreshTokenValue));
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40140", msg);
        }

        OAuth2RefreshToken refreshToken = tokenStore.readRefreshToken(refreshTokenValue);
        if (refreshToken == null) {
            String msg = MessageFormat.format("No valid refresh token found for {0}", refreshTokenValue);
            throw new ZalvotorAuthenticationException("40140", msg);
        }

        OAuth2Authentication authentication = tokenStore.readAuthenticationForRefreshToken(refreshToken);
        String clientId = authentication.getAuthorizationRequest().getClientId();
        // The client stored with the refresh token must equal the requesting client, and a null
        // stored client id never matches.
        if (clientId == null || !clientId.equals(request.getClientId())) {
            String msg = MessageFormat.format("Wrong client for this refresh token: {0}", TokenUtil.mask(refreshTokenValue));
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40140", msg);
        }

        // clear out any access tokens already associated with the refresh
        // token.
        LOGGER.debug("clear out any access tokens already associated with the refresh token");
        // Access tokens tied to this refresh token are removed before the expiry check, so even a
        // rejected expired refresh leaves none of them behind.
        tokenStore.removeAccessTokenUsingRefreshToken(refreshToken);

        // An expired refresh token is deleted as well, so a retry with it fails at the lookup
        // above.
        if (isExpired(refreshToken)) {
            tokenStore.removeRefreshToken(refreshToken);
            String msg = MessageFormat.format("Provided refresh token is expired: {0}", TokenUtil.mask(refreshToken.getValue()));
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40140", msg);
        }

        LOGGER.debug("Create a refreshed authentication");
        // A narrower scope requested by the client replaces the original one; an empty or absent
        // scope leaves it unchanged.
        authentication = createRefreshedAuthentication(authentication, request.getScope());

        // With reuse off, the old refresh token is deleted and a new one is built from the
        // narrowed authentication; that can be null if the request does not support refresh
        // tokens.
        if (!reuseRefreshToken) {
            LOGGER.info("Creating a new refresh token since reuse refresh token is set to false");
            tokenStore.removeRefreshToken(refreshToken);
            refreshToken = createRefreshToken(authentication);
        }

        OAuth2AccessToken accessToken = createAccessToken(authentication, refreshToken);
        tokenStore.storeAccessToken(accessToken, authentication);
        // With reuse on, the existing refresh token is already in the store, so only the access
        // token is written.
        if (!reuseRefreshToken) {
            tokenStore.storeRefreshToken(refreshToken, authentication);
        }
        return accessToken;
    }

    @Override
    public OAuth2Authentication loadAuthentication(String accessTokenValue) {
        LOGGER.info("Loading authentication from access token [{}]", TokenUtil.mask(accessTokenValue));
        OAuth2AccessToken accessToken = tokenStore.readAccessToken(accessTokenValue);
        // Unknown and expired tokens both raise InvalidTokenException, and the token is masked in
        // the message.
        if (accessToken == null) {
            String msg = MessageFormat.format("Invalid access token: {0}", TokenUtil.mask(accessTokenValue));
            LOGGER.error(msg);
            throw new InvalidTokenException(msg);
        } else if (accessToken.isExpired()) {
            String msg = MessageFormat.format("Access token expired: {0}", TokenUtil.mask(accessTokenValue));
            LOGGER.error(msg);
            throw new InvalidTokenException(msg);
        }

        return tokenStore.readAuthentication(accessToken);
    }

    @Override
    public boolean revokeToken(String revocationRequestingAccessToken, String clientId) {
        LOGGER.info("Revoke access for the client [{}] using access token [{}] ", clientId, TokenUtil.mask(revocationRequestingAccessToken));

        // Both arguments are required; otherwise the call fails with code 40060.
        if (revocationRequestingAccessToken == null || clientId == null) {
            String msg = "Invalid revocationRequestingAccessToken or clientId";
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40060", msg);
        }

        // loadAuthentication throws for an unknown or expired token, so the caller's own token
        // must be valid before anything is revoked.
        OAuth2Authentication oAuth2Authentication = loadAuthentication(revocationRequestingAccessToken);
        if (oAuth2Authentication == null) {
            String msg = MessageFormat.format(INVALID_BEARER_TOKEN, TokenUtil.mask(revocationRequestingAccessToken));
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40120", msg);
        }

        AuthorizationRequest authorizationRequest = oAuth2Authentication.getAuthorizationRequest();
        Set<String> scopeList = authorizationRequest.getScope();

        // The caller's token must carry the trust scope, and an empty scope set fails in the same
        // way.
        if (scopeList.isEmpty() || !scopeList.contains("trust")) {
            String msg = "User authorization request does not contain required scoping to proceed with token revocation";
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40130", msg);
        }

        String userId = SecurityContext.userId();
        // The token to revoke is found by client id and the user id from SecurityContext, not from
        // the caller's token, so it can be a different token of the same user.
        OAuth2AccessToken accessToken = tokenStore.findToken(clientId, userId);

        // When no token exists for that client and user, the method returns false instead of
        // throwing.
        if (accessToken == null) {
            String msg = "User authorization request does not contain required scoping to proceed with token revocation";
            LOGGER.warn(msg);
            return false;
        }

        if (accessToken.getRefreshToken() != null) {
            tokenStore.removeRefreshToken(accessToken.getRefreshToken());
        }
        tokenStore.removeAccessToken(accessToken);
        LOGGER.info("Revoke access for the client [{}] using access token [{}] succeeded", clientId, TokenUtil.mask(revocationRequestingAccessToken));
        return true;
    }

    /**
     * Returns the authentication unchanged for a null or empty scope; otherwise the requested
     * scope must be a subset of the original. For example, {read, write, trust} narrowed to {read}
     * succeeds, while {admin} throws 40140 with the original scope listed. The narrowed result
     * keeps the same user authentication.
     */
    private OAuth2Authentication createRefreshedAuthentication(OAuth2Authentication authentication, Set<String> scope) {
        OAuth2Authentication narrowed = authentication;
        if (scope != null && !scope.isEmpty()) {
            AuthorizationRequest clientAuth = authentication.getAuthorizationRequest();
            Set<String> originalScope = clientAuth.getScope();
            if (originalScope == null || !originalScope.containsAll(scope)) {
                String msg = MessageFormat.format("Unable to narrow the scope of the client authentication to {0}.", scope);
                LOGGER.error(msg);
                throw new ZalvotorAuthenticationException("40140", msg,
                    OAuth2Utils.formatParameterList(originalScope));
            }
            // The scope is changed on a copy of the request, so the original authentication's
            // request keeps its scope.
            DefaultAuthorizationRequest narrowedAuth = new DefaultAuthorizationRequest(clientAuth);
            narrowedAuth.setScope(scope);
            narrowed = new OAuth2Authentication(narrowedAuth, authentication.getUserAuthentication());
        }
        return narrowed;
    }

    /**
     * Clean up existing token and related refresh token if exists
     *
     * @return refresh token related to the given access tokens
     */
    private OAuth2RefreshToken cleanupToken(OAuth2AccessToken existingAccessToken) {
        OAuth2RefreshToken refreshToken = null;
        if (existingAccessToken.getRefreshToken() != null) {
            refreshToken = existingAccessToken.getRefreshToken();
            tokenStore.removeRefreshToken(refreshToken);
        }
        // The access token is removed whether or not it had a refresh token.
        tokenStore.removeAccessToken(existingAccessToken);
        return refreshToken;
    }

    /**
     * Extends the token in place and writes it back, keeping its value so the client can go on
     * using it; an expiry at 12:00:00 with a lifeline of 600 becomes 12:10:00. The cast requires
     * the store to return DefaultOAuth2AccessToken instances.
     */
    private OAuth2AccessToken updateTokenWithLifeline(OAuth2AccessToken existingAccessToken) {
        DefaultOAuth2AccessToken accessToken = (DefaultOAuth2AccessToken) existingAccessToken;
        Date expiration = accessToken.getExpiration();
        // A token with no expiry reports 0 seconds left, so with a non-negative buffer it always
        // lands here and comes back unchanged, without a store update.
        if (expiration != null) {
            // expiration stored in java Date object, expiration time should be received as seconds
            accessToken.setExpiration(new Date(expiration.getTime() + tokenExpirationLifeline * AuthConstant.MILLIS_TO_SECOND));
            tokenStore.updateAccessToken(accessToken);
        }
        return accessToken;
    }

    /**
     * Create a refresh token if the access token supports it.
     *
     * @param authentication
     * @return the refresh token or null if the access token does not support
     *         one
     */
    private ExpiringOAuth2RefreshToken createRefreshToken(OAuth2Authentication authentication) {
        // The parent class decides from the request whether refresh tokens are supported and how
        // long they last.
        if (!isSupportRefreshToken(authentication.getAuthorizationRequest())) {
            return null;
        }
        int validitySeconds = getRefreshTokenValiditySeconds(authentication.getAuthorizationRequest());
        // The value is a random UUID, and the expiry is now plus the validity; for example 2592000
        // seconds gives 30 days.
        return new DefaultExpiringOAuth2RefreshToken(UUID.randomUUID().toString(),
            new Date(System.currentTimeMillis() + validitySeconds * AuthConstant.MILLIS_TO_SECOND));
    }

    /**
     * Create an access token associated with a refresh token.
     *
     * @param authentication
     * @param refreshToken
     * @return an access token
     */
    private OAuth2AccessToken createAccessToken(OAuth2Authentication authentication, OAuth2RefreshToken refreshToken) {
        DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken(UUID.randomUUID().toString());
        int validitySeconds = getAccessTokenValiditySeconds(authentication.getAuthorizationRequest());
        // A validity of zero or less leaves the token without an expiry, so it never expires and
        // reports 0 seconds left.
        if (validitySeconds > 0) {
            token.setExpiration(new Date(System.currentTimeMillis() + validitySeconds * AuthConstant.MILLIS_TO_SECOND));
        }
        token.setRefreshToken(refreshToken);
        token.setScope(authentication.getAuthorizationRequest().getScope());

        // The enhancer may return a different token object, and whatever it returns is what gets
        // stored and handed out.
        return accessTokenEnhancer != null ? accessTokenEnhancer.enhance(token, authentication) : token;
    }

    @Override
    public void setTokenEnhancer(TokenEnhancer accessTokenEnhancer) {
        // Kept locally because the private createAccessToken reads this field; it is passed to the
        // parent as well.
        this.accessTokenEnhancer = accessTokenEnhancer;
        super.setTokenEnhancer(accessTokenEnhancer);
    }

    /**
     * Fetches all tokens issued for a given user id
     *
     * @param userId user id
     * @return list of access tokens of the user
     */
    public List<TokenTO> getAllTokens(String userId) {
        return tokenStore.getAccessTokensOfUser(userId);
    }

    /**
     * Removes a token instance based on its hashed value
     *
     * @param hashedTokenId hashed value of the token
     */
    public void removeToken(String hashedTokenId) {
        tokenStore.removeToken(hashedTokenId);
    }

    /**
     * Setting the store here gives this class and the parent the same instance.
     */
    public void setTokenStore(CustomTokenStore tokenStore) {
        this.tokenStore = tokenStore;
        super.setTokenStore(tokenStore);
    }

    public void setAuthenticationKeyGenerator(AuthenticationKeyGenerator authenticationKeyGenerator) {
        this.authenticationKeyGenerator = authenticationKeyGenerator;
    }

    public void setTokenExpirationBuffer(int tokenExpirationBuffer) {
        this.tokenExpirationBuffer = tokenExpirationBuffer;
    }

    public void setTokenExpirationLifeline(int tokenExpirationLifeline) {
        this.tokenExpirationLifeline = tokenExpirationLifeline;
    }

    @Override
    public void setSupportRefreshToken(boolean supportRefreshToken) {
        // Both the parent and the local copy that refreshAccessToken reads receive the value.
        super.setSupportRefreshToken(supportRefreshToken);
        this.supportRefreshToken = supportRefreshToken;
    }

    @Override
    public void setReuseRefreshToken(boolean reuseRefreshToken) {
        // Both the parent and the local copy that refreshAccessToken reads receive the value.
        super.setReuseRefreshToken(reuseRefreshToken);
        this.reuseRefreshToken = reuseRefreshToken;
    }
}
