/*
 * Rejects a loaded user whose credentials have expired by throwing CredentialsExpiredException;
 * for any other user it returns without effect.
 */
package com.zalvotor.auth.core.hooks;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

public class PostAuthenticationChecker implements UserDetailsChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(PostAuthenticationChecker.class);

	public void check(final UserDetails userDetails) {

		if (!userDetails.isCredentialsNonExpired()) {
			// The message names the user and is logged at debug before being thrown, so the same
			// text reaches the log and the caller.
			final String message = MessageFormat.format("User account credentials have expired for [{0}]",
					userDetails.getUsername());
			LOGGER.debug(message);
			throw new CredentialsExpiredException(message);
		}
	}

}
