/*
 * Checks a loaded user's account status and throws the Spring Security exception for the first
 * check that fails: locked, then disabled, then expired. A user who passes all three checks
 * returns normally.
 */
package com.zalvotor.auth.core.hooks;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

public class PreAuthenticationChecker implements UserDetailsChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(PreAuthenticationChecker.class);

	@Override
	public void check(final UserDetails userDetails) {

		// The order decides the exception: a user who is both locked and disabled gets
		// LockedException, and the later checks never run.
		if (!userDetails.isAccountNonLocked()) {
			final String message = MessageFormat.format("User [{0}] account is locked", userDetails.getUsername());
			LOGGER.debug(message);
			throw new LockedException(message);
		}

		if (!userDetails.isEnabled()) {
			final String message = MessageFormat.format("User [{0}] account is disabled", userDetails.getUsername());
			LOGGER.debug(message);
			throw new DisabledException(message);
		}

		// Only account expiry is checked here; credential expiry is covered by
		// PostAuthenticationChecker.
		if (!userDetails.isAccountNonExpired()) {
			final String message = MessageFormat.format("User [{0}] account is expired", userDetails.getUsername());
			LOGGER.debug(message);
			throw new AccountExpiredException(message);
		}

	}

}
