/*
 * Authenticates a ZalvotorMwsAuthenticationToken by checking the request timestamp, looking up the
 * user by username and optional pin, and verifying the request signature against the user's
 * encrypted password. authenticate calls validateUser, which calls processPostAuth to decide the
 * retry-count and lock outcome, and processPostAuth hands each store write to updateRetryCount,
 * which runs it on the injected ExecutorService. On success the token receives the user's
 * permissions, id, encrypted password and an AuthUser under "currentUser"; a
 * UserAuthenticationException from validateUser becomes a ZalvotorAuthenticationException with
 * code 40030. afterPropertiesSet must pass before use, since both the executor and a non-zero
 * retry limit are needed.
 */
package com.zalvotor.auth.core.security.mws;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.util.AuthConstant;
import com.zalvotor.mws.core.exception.UserAuthenticationException;
import com.zalvotor.mws.core.to.AuthInfo;
import com.zalvotor.mws.core.to.AuthResultTO;
import com.zalvotor.mws.core.to.MessageTO;
import com.zalvotor.mws.core.util.SignatureUtil;
import com.zalvotor.mws.core.util.ValidationUtil;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;

/**
 * This class is responsible for validating all the incoming request from the client with the signature
 * calculated from the request. It accepts only {@link com.zalvotor.auth.core.security.mws.ZalvotorMwsAuthenticationToken}
 * instances.
 */
public class ZalvotorMWSAuthenticationProvider
        implements AuthenticationProvider, InitializingBean, Ordered {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            ZalvotorMWSAuthenticationProvider.class);
    private ProfileDao profileDao;
    /**
     * Failed attempts allowed before lock; each failure below the limit writes the stored count
     * plus one.
     */
    private int retryCountConfig;
    /**
     * Every store write from this provider runs on this executor, not on the request thread.
     */
    private ExecutorService executorService;

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return (ZalvotorMwsAuthenticationToken.class.isAssignableFrom(authentication));
    }

    @Override
    public void afterPropertiesSet() {
        // Assert.state throws IllegalStateException, so a missing executor or a zero limit stops
        // the bean at startup rather than at the first request.
        Assert.state(executorService != null, "Please attach an executor service");
        Assert.state(retryCountConfig != AuthConstant.ZERO_RETRY_COUNT, "Invalid retry count " +
                "provided");
    }

    @Override
    public final Authentication authenticate(Authentication authentication) {
        ZalvotorMwsAuthenticationToken token = ((ZalvotorMwsAuthenticationToken) authentication);
        // The details object must be a MessageTO; it carries the pin and is what the signature is
        // checked against.
        MessageTO messageTO = (MessageTO) token.getDetails();
        AuthInfo authInfo = token.getAuthInfo();

        MerchantUserTO userTO;
        try {
            // Throws whenever the user is not authenticated, so the lines after it run only for a
            // verified user.
            userTO = validateUser(token, messageTO);
            token.setAuthenticated(true);

            Assert.notNull(userTO, "User must exists at this stage");
            token.addAuthorities(userTO.getRoleTO().getPermissions());
            AuthUser user = populateAuthUser(token, authInfo, userTO);
            token.setId(userTO.getUserId());
            // Keeps the encrypted password on the token, where generateSignedPassword returns it.
            token.setMwsPassword(userTO.getEncryptedPassword());
            token.add("currentUser", user);
            LOGGER.info("Authenticated : {}", token.getUsername());
        } catch (UserAuthenticationException e) {
            // The exception's message and additional info, such as the attempts-remaining text
            // built in processPostAuth, are carried into the 40030 exception.
            String errorMessage = MessageFormat.format("Error while authenticating user for MWS" +
                            " [{0}][{1}][{2}]",
                    e.getErrorCode(), e.getMessage(),
                    e.getAdditionalInfo());
            LOGGER.error(errorMessage, e);
            throw new ZalvotorAuthenticationException("40030",
                    e.getMessage(),
                    e.getAdditionalInfo(), e);
        }
        return token;
    }

    private AuthUser populateAuthUser(
            ZalvotorMwsAuthenticationToken token,
            AuthInfo authInfo, MerchantUserTO userTO) {
        // Uses the username from AuthInfo rather than from the record, and the token's
        // authorities, to which the user's permissions were just added.
        AuthUser user = new AuthUser(authInfo.getUsername(), userTO
                .getEncryptedPassword(), token.getAuthorities(), userTO
                .isActive(), userTO.isActive(), userTO.isActive(), userTO
                .isActive());
        user.setId(userTO.getUserId());
        user.setMerchantId(userTO.getMerchantId());
        user.setRole(userTO.getRoleTO().role());
        user.setPreferences(userTO.getPreferences());
        return user;
    }

    private MerchantUserTO validateUser(
            ZalvotorMwsAuthenticationToken token,
            MessageTO messageTO)
            throws UserAuthenticationException {
        boolean isAuthenticated = false;
        boolean previouslyLocked = false;
        AuthInfo authInfo = token.getAuthInfo();
        String timeZoneInHeader = token.getTimeZoneInHeader();
        AuthResultTO authResultTO = null;
        MerchantUserTO userTO = null;
        // A timestamp rejected for the header's time zone skips the lookup, leaving
        // isAuthenticated false and authResultTO null, so the failure carries no additional info.
        if (ValidationUtil.validateDate(authInfo.getTimestamp(), timeZoneInHeader)) {
            messageTO.setTimestamp(authInfo.getTimestamp());
            // With a pin in the message the user must match both username and pin; without one the
            // username alone is enough.
            userTO = messageTO.getPinNumber() != null ? profileDao.getUserByUsernameAndPinNumber
                    (authInfo.getUsername(), messageTO.getPinNumber()) :
                    profileDao.getUserByUsername(authInfo.getUsername());
            // An unknown user also leaves authResultTO null and fails below with no retry-count
            // change.
            if (userTO != null) {
                //locked - verify if the user is locked for 24 hours
                if (!userTO.isActive()) {
                    previouslyLocked = true;
                    // Returns a MerchantUserTO whose active flag decides whether the signature is
                    // checked; a user still inactive here is not checked, but processPostAuth
                    // still runs with previouslyLocked set.
                    userTO = (MerchantUserTO) ValidationUtil.verifyLastLoginExpires24Hours
                            (userTO);
                }
                if (userTO.isActive()) {
                    isAuthenticated = SignatureUtil.authenticate(userTO.getEncryptedPassword(),
                            messageTO);
                }
                authResultTO = processPostAuth(userTO, isAuthenticated, messageTO
                        .getPinNumber(), previouslyLocked);
            }
        } else {
            LOGGER.error("Timestamp validation has failed! " +
                    "Terminating processing of authentication!");
        }
        // Every failure path, timestamp, lookup, lock or signature, ends in this one exception.
        if (!isAuthenticated) {
            String message = "User is NOT authenticated! Therefore cannot process the request!";
            LOGGER.error(message);
            throw new UserAuthenticationException("AUTH-000", message, authResultTO != null ?
                    authResultTO.getAdditionalInfo() : null);
        }
        return userTO;
    }

    private AuthResultTO processPostAuth(
            MerchantUserTO userTO,
            boolean
                    isAuthenticated,
            String pinNumber,
            boolean
                    previouslyLocked) {
        AuthResultTO authResultTO = null;
        if (isAuthenticated) {
            LOGGER.debug("Resetting retry count to 0 since user is authenticated");
            updateRetryCount(AuthConstant.ZERO_RETRY_COUNT, true, userTO.getUserId(), pinNumber);
        } else {
            Integer retryCount = userTO.getPwRetryCount();
            // Example with a limit of 3: a stored count of 0 reports 3 attempts remaining and
            // writes 1; a count of 2 reports 1 remaining and writes 3, so the next failure takes
            // the lock branch.
            if (retryCount < retryCountConfig) {
                String message = MessageFormat.format("Invalid email and/or password. You have {0}" +
                        " sign in attempts remaining.", Integer
                        .toString((retryCountConfig - userTO.getPwRetryCount())));
                LOGGER.error(message);
                authResultTO = new AuthResultTO(false, message);
                retryCount = retryCount + 1;
                // A user that came in inactive is written back inactive, so a failed attempt never
                // reactivates the account.
                boolean wasActive = !previouslyLocked;
                updateRetryCount(retryCount, wasActive, userTO.getUserId(), pinNumber);
            } else {
                String message = "Your account has been locked for 24 hours. " +
                        "Please try signing in again later.";
                LOGGER.error(message);
                authResultTO = new AuthResultTO(false, message);
                // The lock is written only on the first locked failure, storing the same count
                // with status false; later failures for an already inactive user write nothing.
                if (!previouslyLocked) {
                    LOGGER.info("Updating retry count since this user [{}]'s account is locked " +
                            "for the 1st time", userTO.getUsername());
                    updateRetryCount(retryCount, false, userTO.getUserId(), pinNumber);
                }
            }
        }
        return authResultTO;
    }

    private void updateRetryCount(
            final Integer retryCount,
            final boolean userStatus,
            final String userId,
            final String pinNumber) {
        // The write is queued and this method returns at once, so authenticate may finish before
        // the store is updated; the Future from submit is not kept, so an exception from the write
        // does not reach the caller.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("Updating user's [{}] status [{}] and retry count [{}]", userId,
                        userStatus, retryCount);
                profileDao.updateRetryCount(retryCount, userStatus, userId, pinNumber);
            }
        });
    }

    public void setProfileDao(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

    public void setRetryCountConfig(int retryCountConfig) {
        this.retryCountConfig = retryCountConfig;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

}
