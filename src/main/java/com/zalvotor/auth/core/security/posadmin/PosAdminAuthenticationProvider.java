/*
 * Authenticates POS admin tokens by username and password: a missing username, an unknown user and
 * a wrong password all throw ZalvotorAuthenticationException with the same code 40030, so callers
 * cannot tell them apart. On success the user's roles become the token's scopes and the token is
 * marked authenticated. No retry counting or lockout is applied here, and posAdminDao comes from
 * its setter.
 */
package com.zalvotor.auth.core.security.posadmin;

import com.zalvotor.auth.core.beans.to.PosAdminUserTO;
import com.zalvotor.auth.core.dao.PosAdminDao;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

public class PosAdminAuthenticationProvider implements AuthenticationProvider, InitializingBean, Ordered {

	private static final Logger LOGGER = LoggerFactory.getLogger(PosAdminAuthenticationProvider.class);
	private static final String STARTING_POSADMIN_AUTHENTICATION = "Starting posadmin authentication";
	
	private PosAdminDao posAdminDao;

	@Override
	public Authentication authenticate(Authentication authentication) {
		LOGGER.debug(STARTING_POSADMIN_AUTHENTICATION);
		// Relies on supports having matched PosAdminAuthenticationToken.
		PosAdminAuthenticationToken token = (PosAdminAuthenticationToken) authentication;
		authenticateUser(token);
		// Reached only when authenticateUser returned without throwing.
		token.setAuthenticated(true);
		LOGGER.info("Authenticated : {}", token.getUsername());
		return token;
	}

	private void authenticateUser(PosAdminAuthenticationToken token) {
		LOGGER.debug("Authenticating user {}", token.getUsername());
		// Checked before the DAO call so a request without a username never reaches the lookup.
		if (token.getUsername() == null ) {
			String msg = "Bad credentials. Have you added credentials to request header?";
			throw new ZalvotorAuthenticationException("40030", msg);
		}
		PosAdminUserTO posAdminUserTO = posAdminDao.getUserByUsername(token.getUsername());
		authenticateUser(posAdminUserTO, token.getPassword(), token);
	}

	private void authenticateUser(PosAdminUserTO userTO, String providedPassword, PosAdminAuthenticationToken token) {
		if (userTO == null) {
			LOGGER.info("User not found for username [{}]", token.getUsername());
			token.setAuthenticated(false);
			String msg = "Bad credentials. Have you given correct security information?";
			throw new ZalvotorAuthenticationException("40030", msg);
		}
		// SHA-512 hash of the provided password with the user's salt and a fixed pepper string,
		// compared as text with the stored hash.
		String signedPassword = SecurityContext.hashWithSHA512(providedPassword, userTO.getSalt(), "PASSWORD_PEPPER_PLACEHOLDER");
		boolean passwordValidation = userTO.getPassword().equals(signedPassword);
		if (!passwordValidation) {
			LOGGER.trace("Password validation failed for user [{}]", token.getUsername());
			LOGGER.info("Password validation failed for user [{}]", token.getUsername());
			token.setAuthenticated(false);
			String msg = "Bad credentials. Have you given correct security information? ";
			LOGGER.error(msg);
			throw new ZalvotorAuthenticationException("40030", msg);
		}
		// Scopes are set only after the password matches.
		token.setScopes(userTO.getUserRoles());
	}

	@Override
	public boolean supports(Class<?> authentication) {
		return PosAdminAuthenticationToken.class.isAssignableFrom(authentication);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	public void setPosAdminDao(PosAdminDao posAdminDao) {
		this.posAdminDao = posAdminDao;
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
