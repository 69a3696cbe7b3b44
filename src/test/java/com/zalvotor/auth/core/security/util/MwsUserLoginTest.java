/*
 * Logs users in with plain username and password tokens through the context's authentication
 * manager, and calls the pre and post authentication checkers directly with hand-built users.
 * Refusals are matched by exact exception class, so a subclass of the expected exception would
 * fail the test.
 */
package com.zalvotor.auth.core.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.AuthUser;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * MWS user login through the DaoAuthenticationProvider with MwsUserDetailService, MwsPasswordEncoder and
 * MwsSaltSource, and the pre and post authentication checkers.
 */
public class MwsUserLoginTest extends AbstractContextTest {

    /**
     * The two checkers are separate beans picked by qualifier, and each checks different account
     * flags.
     */
    @Autowired
    @Qualifier("preAuthenticationChecker")
    private UserDetailsChecker preAuthenticationChecker;

    @Autowired
    @Qualifier("postAuthenticationChecker")
    private UserDetailsChecker postAuthenticationChecker;

    @Test
    public void userLogsInWithItsMwsPassword() throws Exception {
        String username = unique("mwsu");
        AuthUser created = user(username, "pw", null, "m-dao", "orders.read");

        // A plain UsernamePasswordAuthenticationToken with the password the user was created with
        // is accepted.
        Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(username, "pw"));

        // The principal is the stored AuthUser, so its id matches the created user and its one
        // permission is the only authority.
        AuthUser principal = (AuthUser) authentication.getPrincipal();
        assertEquals(created.getId(), principal.getId());
        assertEquals("orders.read", authentication.getAuthorities().iterator().next().getAuthority());
    }

    @Test
    public void wrongPasswordUnknownAndInactiveUsersAreRefused() throws Exception {
        String username = unique("mwsu");
        AuthUser created = user(username, "pw", null, "m-dao");
        // A wrong password and an unknown user both give BadCredentialsException, so the exception
        // does not reveal which case occurred.
        assertRefused(new UsernamePasswordAuthenticationToken(username, "wrong"), BadCredentialsException.class);
        assertRefused(new UsernamePasswordAuthenticationToken(unique("nobody"), "pw"), BadCredentialsException.class);
        // Deactivating the row directly makes the correct password fail with LockedException, not
        // DisabledException.
        jdbc().update("UPDATE USER SET IS_ACTIVE = 0 WHERE ID = ?", created.getId());
        assertRefused(new UsernamePasswordAuthenticationToken(username, "pw"), LockedException.class);
    }

    @Test
    public void checkersRefuseDisabledExpiredAndCredentialsExpiredAccounts() {
        // The four AuthUser booleans are tested by position: the first false gives
        // DisabledException and the second AccountExpiredException, both from the pre checker; the
        // third gives CredentialsExpiredException from the post checker.
        assertChecked(preAuthenticationChecker, new AuthUser("u", "p", null, false, true, true, true),
                DisabledException.class);
        assertChecked(preAuthenticationChecker, new AuthUser("u", "p", null, true, false, true, true),
                AccountExpiredException.class);
        assertChecked(postAuthenticationChecker, new AuthUser("u", "p", null, true, true, false, true),
                CredentialsExpiredException.class);
        // The pre checker ignores the third flag, so this user passes it without an exception.
        preAuthenticationChecker.check(new AuthUser("u", "p", null, true, true, false, true));
    }

    /**
     * The AssertionError from fail is not an AuthenticationException, so a login that succeeds is
     * not swallowed by the catch.
     */
    private void assertRefused(Authentication authentication, Class<? extends AuthenticationException> expected) {
        try {
            authenticationManager.authenticate(authentication);
            fail("expected " + expected.getSimpleName());
        } catch (AuthenticationException e) {
            assertEquals(expected, e.getClass());
        }
    }

    /**
     * The same pattern, for a checker called directly.
     */
    private static void assertChecked(UserDetailsChecker checker, AuthUser user,
            Class<? extends AuthenticationException> expected) {
        try {
            checker.check(user);
            fail("expected " + expected.getSimpleName());
        } catch (AuthenticationException e) {
            assertEquals(expected, e.getClass());
        }
    }
}
