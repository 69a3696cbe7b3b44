/*
 * Validates an incoming SSO token and returns the user session it refers to. The token is
 * URL-decoded, Base64-decoded as UTF-8 text and split into a token id and a user id. The stored
 * record for that pair is then loaded through the DAO and checked against the current time in
 * seconds. Only a token that parses, exists and has not expired yields an IdmUserSession carrying
 * the user id, session state and expiration. Each failure raises a ZalvotorAuthenticationException
 * with its own code.
 */
package com.zalvotor.auth.core.security.ssot.impl;

import com.zalvotor.auth.core.beans.idm.IdmUser;
import com.zalvotor.auth.core.beans.idm.IdmUserSession;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.ssot.SSOTokenService;
import com.zalvotor.auth.core.security.ssot.dao.SSOTokenDao;
import com.zalvotor.auth.core.security.ssot.to.SsoTokenTo;
import com.zalvotor.auth.core.security.util.SsoTokenUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SSOTokenServiceImpl implements SSOTokenService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSOTokenServiceImpl.class);
    private static final String UTF_8 = "UTF-8";
    private static final String SSO_TOKEN_ID_USER_ID_SEPARATOR = "/";
    /**
     * The decoded token must split into exactly this many parts: the token id first, then the user
     * id.
     */
    private static final Integer TOKEN_ELEMENT_COUNT = 2;

    @Autowired
    private SSOTokenDao ssoTokenDao;

    @Override
    public IdmUserSession retrieveSsoTokenInformation(final String client, final String ssoToken) {
        LOGGER.info("Preparing to retrieve token information with client: {}", client);

        // Validation throws on every problem, so past this line the stored record exists and is
        // unexpired.
        final SsoTokenTo ssoTokenTo = validateParameters(ssoToken);

        final IdmUserSession idmUserSession = generateIdmUserSession(ssoTokenTo.getUserId(), ssoTokenTo.getSessionState(), ssoTokenTo.getExpirationTime());
        LOGGER.info("User session bound to UserId [{}] successfully retrieved", ssoTokenTo.getUserId());
        return idmUserSession;
    }

    /**
     * Generate Idm user session object based on user id, session state and expiration time
     * @param userId
     * @param sessionState
     * @param expirationTime
     * @return
     */
    private IdmUserSession generateIdmUserSession(final String userId, final String sessionState, final Integer expirationTime) {
        // Only the id is set on the user; other user fields keep their defaults.
        final IdmUser idmUser = new IdmUser();
        idmUser.setId(userId);

        final IdmUserSession idmUserSession = new IdmUserSession();
        idmUserSession.setUser(idmUser);
        idmUserSession.setSessionState(sessionState);
        idmUserSession.setExpiration(expirationTime);

        return idmUserSession;
    }

    /**
     * Extracts the token id and user id from the received ssotoken, looks up the stored token
     * and checks that it exists and has not expired.
     * @param ssoToken
     * @return
     */
    private SsoTokenTo validateParameters(final String ssoToken) throws ZalvotorAuthenticationException {

        String[] params = extractTokenInformation(ssoToken);
        final String ssoTokenId = params[0];
        final String userId = params[1];

        LOGGER.info("Attempting to retrieve sso token by received userId {}", userId);
        // Both decoded parts are passed to the DAO; a null result means no stored token matches
        // them and is reported with code 40510.
        final SsoTokenTo ssoTokenTo = ssoTokenDao.retrieveSsoTokenInformation(ssoTokenId, userId);
        if (ssoTokenTo == null) {
            LOGGER.error("User session not found for SsoTokenId [{}] and UserId [{}]", params[0], params[1]);
            throw new ZalvotorAuthenticationException("40510",
                    MessageFormat.format("User session not found for SsoToken [{0}]", ssoToken));
        }

        final Integer expirationTimeInSec = ssoTokenTo.getExpirationTime();
        // Both values are whole seconds since the epoch. Because the check is strictly
        // greater-than, a token stays valid through its expiration second: with an expiration of
        // 1000, a current time of 1000 passes and 1001 fails with code 40530.
        final Long currentTimeInSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        LOGGER.info("Verifying expiration time expirationTime (sec) {} currentTime (sec) {}", expirationTimeInSec,
                currentTimeInSec);
        if (currentTimeInSec > expirationTimeInSec) {
            LOGGER.error(
                    "User session for the ssotokenId has expired ssoTokenID {} expiration Time (sec) {} current Time (sec){}",
                    ssoTokenId, expirationTimeInSec, currentTimeInSec);
            throw new ZalvotorAuthenticationException("40530",
                    MessageFormat.format("User session expired for ssoToken [{0}]", ssoToken));
        }

        return ssoTokenTo;
    }

    /**
     * Decode provided token and extract session token id and user id
     * @param ssoToken
     * @return
     */
    private String[] extractTokenInformation(String ssoToken) {

        // Blank covers null, empty and whitespace-only tokens, which are rejected before any
        // decoding.
        if (StringUtils.isBlank(ssoToken)) {
            final String message = "SSO Token not present in request";
            LOGGER.error(message);
            throw new ZalvotorAuthenticationException("40500", message);
        }

        // url decode first
        try {
            // Percent-encoded characters are undone first so the Base64 decoder sees the raw
            // encoded text.
            ssoToken = SsoTokenUtil.urlDecode(ssoToken);

            LOGGER.info("After url decoding the token");
        } catch (UnsupportedEncodingException e) {
            final String message = MessageFormat.format("Provided SSO Token [{0}] is invalid", ssoToken);
            LOGGER.error(message);
            throw new ZalvotorAuthenticationException("40510", message, e);
        }

        final Charset charsetUtf8 = Charset.forName(UTF_8);
        // String.split drops trailing empty strings. Decoded text "abc/u1" therefore gives two
        // parts and passes, while "abc/" gives one part and "abc/u1/x" gives three, and both of
        // those are rejected.
        String[] params = new String(Base64.decodeBase64(ssoToken.getBytes(charsetUtf8)), charsetUtf8).split(SSO_TOKEN_ID_USER_ID_SEPARATOR);
        if (params.length != TOKEN_ELEMENT_COUNT) {
            final String message = MessageFormat.format("Provided SSO Token [{0}] is invalid", ssoToken);
            LOGGER.error(message);
            throw new ZalvotorAuthenticationException("40510", message);
        }

        LOGGER.info("SSO Token validated. UserId: {}", params[1]);
        return params;
    }

}
