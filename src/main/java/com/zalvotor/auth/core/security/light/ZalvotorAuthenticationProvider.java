/*
 * Authenticates a ZalvotorAuthenticationToken by looking up the primary user by username and pin
 * through ProfileDao, checking the signed password against the stored one and tracking failed
 * attempts, then doing the same for an optional second user that shares the pin. authenticate runs
 * the steps in a fixed order: the primary user is checked, then the second user, then the primary
 * user's AuthUser is stored under "currentUser", and only then are the permissions of both stored
 * entries added to the token. Each failure throws ZalvotorAuthenticationException with a code, and
 * each password check writes the retry count and active flag back through ProfileDao.
 */
package com.zalvotor.auth.core.security.light;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.util.AuthConstant;
import com.zalvotor.beans.user.User;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;

/**
 * {@link org.springframework.security.authentication.AuthenticationProvider} that validate the signature of the given user.
 * It supports {@link com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken} only.
 */

public class ZalvotorAuthenticationProvider implements AuthenticationProvider,
        InitializingBean, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            ZalvotorAuthenticationProvider.class);
    /**
     * Failed attempts allowed before the account counts as locked; nothing checks it at startup,
     * so an unset value stays 0.
     */
    private int maxPasswordRetryCount;
    private ProfileDao profileDao;

    @Override
    public int getOrder() {
        return 0;
    }

    public boolean supports(Class<?> authentication) {
        // Accepts ZalvotorAuthenticationToken and its subclasses, which is what lets the unchecked
        // cast in authenticate hold.
        return (ZalvotorAuthenticationToken.class.isAssignableFrom(authentication));
    }

    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public final Authentication authenticate(Authentication authentication) {
        ZalvotorAuthenticationToken token = ((ZalvotorAuthenticationToken) authentication);
        final MerchantUserTO userTO = authenticateUser(token);
        // Runs after the primary check so that a bad primary user fails first, and before
        // addUserToToken and mergePermissions, because mergePermissions reads the "secondUser"
        // entry this step adds.
        authenticateSecondUser(token);
        addUserToToken(token, userTO);
        mergePermissions(token);
        // Reached only when no step above threw, so a returned token is always marked
        // authenticated.
        token.setAuthenticated(true);
        LOGGER.info("Authenticated : {}", token);
        return token;
    }

    private MerchantUserTO authenticateUser(ZalvotorAuthenticationToken token) {
        LOGGER.debug("Authenticating user {}", token.getUsername());
        // A missing username fails with code 40030 before any lookup is made.
        if (token.getUsername() == null) {
            String msg = "Bad credentials. Have you added credentials to request header?";
            throw new ZalvotorAuthenticationException("40030", msg);
        }

        // The pin narrows the lookup to one record; a null result is turned into a 40030 failure
        // by the overload below.
        final MerchantUserTO userTO = profileDao.getUserByUsernameAndPinNumber(
                token.getUsername(), token.getPin());
        authenticateUser(userTO, token.getPassword(), token);
        return userTO;
    }

    private void addUserToToken(ZalvotorAuthenticationToken token,
                                MerchantUserTO userTO) {
        // Builds the principal from the looked-up record, passing the token's authorities as they
        // stand before mergePermissions adds any.
        AuthUser user = new AuthUser(userTO.getUsername(), userTO
                .getEncryptedPassword(), token.getAuthorities(), userTO
                .isActive(), userTO.isActive(), userTO.isActive(), userTO
                .isActive());
        user.setId(userTO.getUserId());
        user.setMerchantId(userTO.getMerchantId());
        user.setRole(userTO.getRoleTO().role());
        user.setPreferences(userTO.getPreferences());
        // The token id becomes the user id, and the AuthUser stored under "currentUser" is what
        // the token's getDetails and getCurrentUser later return.
        token.setId(userTO.getUserId());
        token.add("currentUser", user);
    }

    private void authenticateSecondUser(ZalvotorAuthenticationToken token) {
        LOGGER.debug("Authenticating second user {}", token.getSecondUsername());
        // With no second username the token stays single-user and no "secondUser" entry is added,
        // so mergePermissions skips it.
        if (token.getSecondUsername() == null) {
            LOGGER.debug("No second user authentication");
            return;
        }

        // The second user is looked up with the primary user's pin; Assert.notNull throws
        // IllegalArgumentException if that pin is null.
        Assert.notNull(token.getPin(), "Pin can not be null. " +
                "It must be validated at primary user validation");

        final MerchantUserTO secondUserTo = profileDao.getUserByUsernameAndPinNumber(token
                .getSecondUsername(), token.getPin());
        authenticateUser(secondUserTo, token.getSecondPassword(), token);
        token.add("secondUser", secondUserTo.user());
    }

    private void handleSuccessAuthentication(MerchantUserTO user) {
        // Writes a zero retry count together with the record's active flag, which the caller has
        // just set to true.
        profileDao.updateRetryCountByMerchantId(AuthConstant.ZERO_RETRY_COUNT , user.isActive() , user.getUserId() , user
                .getMerchantId());
    }

    private void mergePermissions(ZalvotorAuthenticationToken token) {
        LOGGER.debug("Merge roles for user [{}]" , token.getUsername());
        // The second user's permissions are added first, then the primary user's; each step is
        // skipped when its entry is absent.
        if (token.get("secondUser") != null) {
            token.addAuthorities(((User) token.get("secondUser")).getRole().getPermissions());
        }
        if (token.get("currentUser") != null) {
            token.addAuthorities(((User) token.get("currentUser")).getRole().getPermissions());
        }
    }

    private void authenticateUser(MerchantUserTO userTO, String password, ZalvotorAuthenticationToken
            token) {
        if (userTO == null) {
            LOGGER.info("User not found for username [{}]", token.getUsername());
            token.setAuthenticated(false);
            String msg = "Bad credentials. Have you given correct security information?";
            throw new ZalvotorAuthenticationException("40030", msg);
        }
        // Example with a limit of 3: a stored count of 3 or more marks the account as over its
        // limit.
        boolean passwordRetryCountExceeded = userTO.getPwRetryCount() >=
                maxPasswordRetryCount;
        // Hours since the last login, truncated by integer division; the account is refused only
        // while this stays below the reset period and the count is over the limit.
        long hrsDiffLastLogin = (System.currentTimeMillis() - userTO.getLastLoginDate()) /
                AuthConstant.MILLI_SECONDS_TO_HOURS;
        if (hrsDiffLastLogin < AuthConstant.PWD_RETRY_COUNT_RESET_HRS && passwordRetryCountExceeded) {
            LOGGER.info("User locked [{}] or retry count exceeded [{}] for user [{}]",
                    userTO.isActive(), userTO
                    .getPwRetryCount(), token.getUsername());
            token.setAuthenticated(false);
            String msg = "User account is locked for " + AuthConstant.PWD_RETRY_COUNT_RESET_HRS + " hours.";
            throw new ZalvotorAuthenticationException("40070", msg);
        }
        if (passwordRetryCountExceeded) {
            // the lock has lapsed: the retry count starts again
            userTO.setPwRetryCount(AuthConstant.ZERO_RETRY_COUNT);
        }
        // The supplied password is signed with the user's salt and compared with the stored value,
        // so the stored password must already be in that signed form.
        String signedPassword = SecurityContext.aesSignature(password, userTO.getSalt());
        boolean passwordValidationFailed = !userTO.getPassword().equals(signedPassword);
        if (passwordValidationFailed) {
            LOGGER.trace("Password validation failed for user [{}]", token.getUsername());
            LOGGER.info("Password validation failed for user [{}]", token.getUsername());
            token.setAuthenticated(false);
            // Example with a limit of 3: a stored count of 1 becomes 2 and the user stays active;
            // a count of 2 becomes 3 and the user is written as inactive, so the next attempt
            // meets the lock check above.
            if (userTO.getPwRetryCount() < maxPasswordRetryCount) {
                int newRetryCount = (userTO.getPwRetryCount() + 1);
                Boolean userActiveStatus = newRetryCount < maxPasswordRetryCount;
                LOGGER.info("Preparing to update the retrycount to {} userActiveStatus {} user " +
                                "with id {} and merchantId {}",
                        newRetryCount, userActiveStatus, userTO.getUserId(), userTO.getMerchantId());
                profileDao.updateRetryCountByMerchantId(newRetryCount, userActiveStatus,
                        userTO.getUserId(), userTO.getMerchantId());
            }

            // Uses the count from before this failure: with a limit of 3 and a stored count of 1
            // the message reports 1 more attempt.
            String msg = MessageFormat.format("Bad credentials. Have you given correct security " +
                            "information? {0} more attempts remaining",
                    (maxPasswordRetryCount - userTO.getPwRetryCount() - 1));
            LOGGER.error(msg);
            throw new ZalvotorAuthenticationException("40030", msg);
        }

        //Reset the active and pw_retry_count values
        userTO.setActive(true);
        // The in-memory record is reset before it is written back, so a user stored as inactive
        // becomes active again on a correct password.
        userTO.setPwRetryCount(AuthConstant.ZERO_RETRY_COUNT);
        handleSuccessAuthentication(userTO);
    }

    public void setMaxPasswordRetryCount(int maxPasswordRetryCount) {
        this.maxPasswordRetryCount = maxPasswordRetryCount;
    }

    public void setProfileDao(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

}
