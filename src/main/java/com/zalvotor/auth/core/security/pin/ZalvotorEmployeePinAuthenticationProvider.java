/*
 * Authenticates an employee-PIN token in a fixed order: look up the current user by employee PIN
 * and merchant PIN, optionally verify a second user by username, merchant PIN and password, attach
 * the current user to the token, merge both users' role permissions into it, then mark it
 * authenticated. A failed check throws ZalvotorAuthenticationException with a code (40020 no user
 * found, 40030 wrong password, 40040 inactive, 40070 locked), so the final setAuthenticated(true)
 * is never reached. Each user who passes has the retry count reset through ProfileDao, and a wrong
 * second-user password increments it. maxPasswordRetryCount and profileDao come from setters.
 */
package com.zalvotor.auth.core.security.pin;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.util.AuthConstant;
import com.zalvotor.beans.user.User;

import java.text.MessageFormat;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

public class ZalvotorEmployeePinAuthenticationProvider implements
		AuthenticationProvider, InitializingBean, Ordered {
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ZalvotorEmployeePinAuthenticationProvider.class);
	
	/**
	 * Failed-attempt threshold: a stored retry count at or above it blocks the user while the last
	 * login is recent.
	 */
	private int maxPasswordRetryCount;

	private ProfileDao profileDao;

	@Override
	public Authentication authenticate(Authentication authentication) {
		LOGGER.info("Employee PIN based authentication begins");
		// Relies on supports having matched the token type; any other Authentication fails here
		// with ClassCastException.
		ZalvotorEmployeePinAuthenticationToken pinAuthenticationToken = (ZalvotorEmployeePinAuthenticationToken) authentication;
		MerchantUserTO userTO = authenticateUser(pinAuthenticationToken);
		// Runs after the current user has passed and had its count reset, but before anything is
		// attached, so a failed second login leaves the token with no user or merged permissions.
		authenticateSecondUser(pinAuthenticationToken);
		addUserToToken(pinAuthenticationToken, userTO);
		// Must follow addUserToToken, because it reads the currentUser entry that step stores.
		mergePermissions(pinAuthenticationToken);
		pinAuthenticationToken.setAuthenticated(true);
		LOGGER.info("Authenticated : {}", pinAuthenticationToken.getCurrentUser());
		return pinAuthenticationToken;
	}

	private MerchantUserTO authenticateUser(ZalvotorEmployeePinAuthenticationToken pinAuthenticationToken) {
		String employeePin = pinAuthenticationToken.getEmployeePin();
		String merchantPin = pinAuthenticationToken.getPin();
		// For the current user the lookup by both PINs is the whole credential check; no password
		// is compared.
		MerchantUserTO userTO = profileDao.getUserByEmployeePinAndPinNumber(employeePin, merchantPin);
		authenticateUser(userTO, pinAuthenticationToken);
		return userTO;
	}
	
	private void addUserToToken(ZalvotorEmployeePinAuthenticationToken token, MerchantUserTO userTO) {
		// The same isActive value fills all four boolean flags, and the authorities are those on
		// the token before mergePermissions adds any.
		AuthUser user = new AuthUser(userTO.getUsername(), userTO.getEncryptedPassword(),
				token.getAuthorities(), userTO.isActive(), userTO.isActive(), userTO.isActive(), userTO.isActive());
		user.setMerchantId(userTO.getMerchantId());
		user.setRole(userTO.getRoleTO().role());
		user.setPreferences(userTO.getPreferences());
		user.setId(userTO.getUserId());
		token.setId(userTO.getUserId());
		token.add("currentUser", user);
	}

	private void authenticateSecondUser(ZalvotorEmployeePinAuthenticationToken pinAuthenticationToken) {
		LOGGER.debug("Authenticating second user [{}]", pinAuthenticationToken.getSecondUsername());
		if (pinAuthenticationToken.getSecondUsername() == null) {
			LOGGER.debug("No second user provided to authentication");
			return;
		}
		// The second user is looked up under the same merchant PIN as the token.
		MerchantUserTO secondUserTo = profileDao.getUserByUsernameAndPinNumber(pinAuthenticationToken.getSecondUsername(), pinAuthenticationToken.getPin());
		// The password is checked first, so a wrong password increments the count and throws
		// before authenticateUser could reset it.
		authenticateUserPassword(secondUserTo, pinAuthenticationToken.getSecondPassword(), pinAuthenticationToken);
		authenticateUser(secondUserTo, pinAuthenticationToken);
		pinAuthenticationToken.add("secondUser", secondUserTo.user());
	}

	private void mergePermissions(ZalvotorEmployeePinAuthenticationToken pinAuthenticationToken) {
		LOGGER.debug("Merge roles for user [{}]", pinAuthenticationToken.getUsername());
		// Second user's permissions are added first, then the current user's; both entries are
		// read back from the token and cast to User.
		if (pinAuthenticationToken.get("secondUser") != null)
			pinAuthenticationToken.addAuthorities(((User) pinAuthenticationToken.get("secondUser")).getRole().getPermissions());
		if (pinAuthenticationToken.get("currentUser") != null)
			pinAuthenticationToken.addAuthorities(((User) pinAuthenticationToken.get("currentUser")).getRole().getPermissions());
	}

	private void authenticateUserPassword(MerchantUserTO userTo, String password, ZalvotorEmployeePinAuthenticationToken token) {
		if (userTo == null) {
			String message = MessageFormat.format("There are no second users for the given username [{0}]", token.getSecondUsername());
			LOGGER.debug(message);
			throw new ZalvotorAuthenticationException("40020", message);
		}
		// Integer division, so a partial hour counts as the lower whole number.
		long hrsDiffLastLogin = (System.currentTimeMillis() - userTo.getLastLoginDate()) / AuthConstant.MILLI_SECONDS_TO_HOURS;
		// Lock check runs before hashing, so a locked account gets 40070 and its retry count is
		// not incremented.
		if (hrsDiffLastLogin < AuthConstant.PWD_RETRY_COUNT_RESET_HRS && userTo.getPwRetryCount() >= maxPasswordRetryCount) {
			token.setAuthenticated(false);
			throw new ZalvotorAuthenticationException("40070", "User account is locked for 24 hours.");
		}
		String signedPassword = SecurityContext.aesSignature(password, userTo.getSalt());
		boolean passwordValidationFailed = !userTo.getPassword().equals(signedPassword);
		if (passwordValidationFailed) {
			LOGGER.trace("Password validation failed for user [{}]", token.getUsername());
			LOGGER.info("Password validation failed for user [{}]", token.getUsername());
			token.setAuthenticated(false);
			profileDao.incrementPasswordRetryCount(userTo.getUserId(), userTo.getMerchantId(), DateTimeUtils.currentTimeMillis());
			String msg = "Bad credentials. Have you given correct security information? ";
			// Uses the count read before this failure; with maxPasswordRetryCount 5 and a stored
			// count of 2 the message says 2 more attempts remaining.
			msg += (maxPasswordRetryCount - userTo.getPwRetryCount() - 1) + " more attempts remaining";
			throw new ZalvotorAuthenticationException("40030", msg);
		}
	}

	private void authenticateUser(MerchantUserTO userTo, ZalvotorEmployeePinAuthenticationToken pinAuthenticationToken) {
		if (userTo == null) {
			pinAuthenticationToken.setAuthenticated(false);
			String msg = "Bad credentials. Have you given correct security information?";
			throw new ZalvotorAuthenticationException("40020", msg);
		}
		if (!userTo.isActive()) {
			LOGGER.info("User is not active [{}] user [{}]", userTo.isActive(), pinAuthenticationToken.getUsername());
			pinAuthenticationToken.setAuthenticated(false);
			String msg = "User account is not active.";
			throw new ZalvotorAuthenticationException("40040", msg);
		}
		// The lock applies only when both hold: count at or above the maximum and fewer than
		// PWD_RETRY_COUNT_RESET_HRS whole hours since last login; after that window the count
		// alone does not block.
		boolean passwordRetryCountExceeded = userTo.getPwRetryCount() >= maxPasswordRetryCount;
		long hrsDiffLastLogin = (System.currentTimeMillis() - userTo.getLastLoginDate()) / AuthConstant.MILLI_SECONDS_TO_HOURS;
		if (hrsDiffLastLogin < AuthConstant.PWD_RETRY_COUNT_RESET_HRS && passwordRetryCountExceeded) {
			LOGGER.info("User locked [{}] or retry count exceeded [{}] for user [{}]",
					userTo.isActive(), userTo.getPwRetryCount(), pinAuthenticationToken.getUsername());
			pinAuthenticationToken.setAuthenticated(false);
			String msg = "User account is locked for 24 hours.";
			throw new ZalvotorAuthenticationException("40070", msg);
		}
		// Brings the in-memory copy in line with the reset that handleSuccessAuthentication writes
		// through ProfileDao.
		userTo.setActive(true);
		userTo.setPwRetryCount(AuthConstant.ZERO_RETRY_COUNT);
		handleSuccessAuthentication(userTo);
	}

	private void handleSuccessAuthentication(MerchantUserTO user) {
		profileDao.resetPasswordCount(user.getUserId(), user.getMerchantId(), DateTimeUtils.currentTimeMillis());
	}

	@Override
	public boolean supports(Class<?> authentication) {
		return ZalvotorEmployeePinAuthenticationToken.class.isAssignableFrom(authentication);
	}

	@Override
	public void afterPropertiesSet() {
	}

	@Override
	public int getOrder() {
		// Same order value as PosAdminAuthenticationProvider.
		return 0;
	}

	public void setMaxPasswordRetryCount(int maxPasswordRetryCount) {
		this.maxPasswordRetryCount = maxPasswordRetryCount;
	}

	public void setProfileDao(ProfileDao profileDao) {
		this.profileDao = profileDao;
	}
}
