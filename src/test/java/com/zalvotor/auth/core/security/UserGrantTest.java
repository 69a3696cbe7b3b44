/*
 * Authenticates users through the context's authentication manager with password,
 * username-and-pin, employee pin, passcode and posadmin tokens. For the grant types it then issues
 * an OAuth2 access token and loads the stored authentication back through the token services to
 * inspect the user, authorities and scopes. Apart from the password grant, each grant test calls
 * login with a token first and then grant with no user parameters, so the user must already be
 * authenticated when grant runs. Retry counting and locking are checked by reading the stored user
 * through profileDao after each refusal, and refusals are told apart by their error codes.
 */
package com.zalvotor.auth.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;
import com.zalvotor.auth.core.security.passcode.PasscodeAuthenticationToken;
import com.zalvotor.auth.core.security.pin.ZalvotorEmployeePinAuthenticationToken;
import com.zalvotor.auth.core.security.posadmin.PosAdminAuthenticationToken;
import com.zalvotor.beans.employee.Role;
import com.zalvotor.beans.user.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * The password, mws-basic, pin, passcode and posadmin grants through the context.
 */
public class UserGrantTest extends AbstractContextTest {

    @Test
    public void passwordGrantIssuesTokenForTheUser() throws Exception {
        String clientId = unique("pw");
        client(clientId, "password,refresh_token", "read", null);
        String username = unique("paula");
        // The user gets exactly one permission, orders.read, which must come back as its only
        // authority.
        AuthUser user = user(username, "s3cret", null, "m-pw", "orders.read");

        OAuth2AccessToken token = grant("password", clientId, "username", username, "password", "s3cret");

        // Loading the authentication back by token value checks what was stored with the token,
        // not only what the grant returned.
        OAuth2Authentication authentication = tokenServices.loadAuthentication(token.getValue());
        assertEquals(username, authentication.getName());
        assertEquals(user.getId(), ((ZalvotorAuthentication) authentication.getUserAuthentication()).getId());
        assertEquals(new HashSet<String>(Arrays.asList("orders.read")),
                AuthorityUtils.authorityListToSet(authentication.getUserAuthentication().getAuthorities()));
        // The request parameters stored with the token must not include the password.
        assertFalse(authentication.getAuthorizationRequest().getAuthorizationParameters().containsKey("password"));
        // The currentUser detail holds a User whose Role carries the stored role id and is named
        // Role followed by that id.
        Role role = ((User) ((ZalvotorAuthenticationToken) authentication.getUserAuthentication()).get("currentUser"))
                .getRole();
        assertEquals(user.getRoleId(), role.getId());
        assertEquals("Role " + user.getRoleId(), role.getName());
    }

    @Test
    public void wrongPasswordCountsRetriesAndLocksAtTheMaximum() throws Exception {
        String username = unique("lena");
        user(username, "right", null, "m-lock");
        // Each of the three wrong passwords is refused with 40030 and raises the stored retry
        // count by one: 1, then 2, then 3.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertRefused(new ZalvotorAuthenticationToken(username, "wrong", null), "40030");
            assertEquals(attempt, profileDao.getUserByUsername(username).getPwRetryCount());
        }
        MerchantUserTO locked = profileDao.getUserByUsername(username);
        // The user is already inactive after the third failure, so three failures is the limit.
        assertFalse(locked.isActive());

        // Once locked, a wrong and a right password both give 40070, so the lock takes precedence
        // over a correct password.
        assertRefused(new ZalvotorAuthenticationToken(username, "wrong", null), "40070");
        assertRefused(new ZalvotorAuthenticationToken(username, "right", null), "40070");
    }

    @Test
    public void lockedUserIsAcceptedAgainAfter24Hours() throws Exception {
        String username = unique("otto");
        AuthUser user = user(username, "right", null, "m-lock");
        // Stores the retry count of 3 that the previous test ends with.
        profileDao.updateRetryCountByMerchantId(3, false, user.getId(), "m-lock");
        // 25 * 3600 * 1000 ms is 90,000,000 ms, 25 hours before now and one hour past the 24 hours
        // in the test's name.
        jdbc().update("UPDATE USER SET LAST_LOGIN_DATE_TS = ? WHERE ID = ?",
                System.currentTimeMillis() - 25 * 3600 * 1000L, user.getId());

        // A wrong password now gives 40030 instead of 40070, and the count becomes 1 rather than
        // 4, so the old count was discarded before this attempt was counted.
        assertRefused(new ZalvotorAuthenticationToken(username, "wrong", null), "40030");
        assertEquals(1, profileDao.getUserByUsername(username).getPwRetryCount());
        // The right password is then accepted, and the stored user is active again with a count of
        // 0.
        login(new ZalvotorAuthenticationToken(username, "right", null));

        MerchantUserTO reset = profileDao.getUserByUsername(username);
        assertTrue(reset.isActive());
        assertEquals(0, reset.getPwRetryCount());
    }

    @Test
    public void mwsBasicGrantWithAndWithoutSecondUserMergesPermissions() throws Exception {
        String clientId = unique("basic");
        client(clientId, "mws-basic", "read", null);
        String first = unique("cash");
        String second = unique("boss");
        // Both users share merchant pin 4711 and merchant m-basic but hold different permissions.
        user(first, "one", "4711", "m-basic", "sales.create");
        user(second, "two", "4711", "m-basic", "sales.refund");

        login(new ZalvotorAuthenticationToken(first, "one", "4711"));
        // The grant carries no user parameters, so it relies on the login just before it; the
        // order login then grant matters.
        OAuth2AccessToken single = grant("mws-basic", clientId);
        assertEquals(new HashSet<String>(Arrays.asList("sales.create")), authorities(single));

        // Clearing the context drops the first login, so the second grant sees only the two-user
        // authentication.
        SecurityContextHolder.clearContext();
        login(new ZalvotorAuthenticationToken(first, "one", "4711", second, "two"));
        OAuth2AccessToken both = grant("mws-basic", clientId);

        // With a second user, the token's authorities are the union of both users' permissions:
        // sales.create plus sales.refund.
        assertEquals(new HashSet<String>(Arrays.asList("sales.create", "sales.refund")), authorities(both));
        ZalvotorAuthentication user = (ZalvotorAuthentication) tokenServices.loadAuthentication(both.getValue())
                .getUserAuthentication();
        // The second user is kept on the stored authentication along with its merchant id.
        assertEquals("m-basic", user.getSecondUser().getMerchantId());
    }

    @Test
    public void wrongSecondUserPasswordIsRefused() throws Exception {
        String first = unique("cash");
        String second = unique("boss");
        user(first, "one", "4712", "m-basic");
        user(second, "two", "4712", "m-basic");

        // A wrong second password gets the same 40030 as a wrong first password, and the retry is
        // counted on the second user.
        assertRefused(new ZalvotorAuthenticationToken(first, "one", "4712", second, "bad"), "40030");
        assertEquals(1, profileDao.getUserByUsername(second).getPwRetryCount());
    }

    @Test
    public void pinGrantIssuesTokenForTheEmployeeWithSecondUser() throws Exception {
        String clientId = unique("pin");
        client(clientId, "pin", "read", null);
        String merchantPin = unique("pin");
        // The employee logs in by pin 1234 under merchantPin and holds till.open; both managers
        // share that merchant pin.
        AuthUser employee = employee("1234", unique("emp"), "x", merchantPin, "m-pin", "till.open");
        String manager = unique("mgr");
        user(manager, "boss", merchantPin, "m-pin", "till.void");
        String otherManager = unique("mgr");
        user(otherManager, "boss", merchantPin, "m-pin", "till.close");

        // Same employee, two different second users: each token holds till.open plus that
        // manager's own permission, till.void in one and till.close in the other.
        OAuth2AccessToken token = pinGrant(clientId, merchantPin, manager);
        OAuth2AccessToken other = pinGrant(clientId, merchantPin, otherManager);

        OAuth2Authentication authentication = tokenServices.loadAuthentication(token.getValue());
        assertEquals(employee.getUsername(), authentication.getName());
        assertEquals(new HashSet<String>(Arrays.asList("till.open", "till.void")), authorities(token));
        assertEquals(new HashSet<String>(Arrays.asList("till.open", "till.close")), authorities(other));
    }

    /**
     * Builds a pin token with the fixed employee pin 1234 and the managers' password boss, logs it
     * in and grants with no further parameters.
     */
    private OAuth2AccessToken pinGrant(String clientId, String merchantPin, String manager) {
        ZalvotorEmployeePinAuthenticationToken pinToken = new ZalvotorEmployeePinAuthenticationToken(merchantPin, "1234");
        pinToken.setSecondUsername(manager);
        pinToken.setSecondPassword("boss");
        login(pinToken);
        return grant("pin", clientId);
    }

    @Test
    public void pinOfInactiveEmployeeIsRefused() throws Exception {
        String merchantPin = unique("pin");
        AuthUser employee = employee("5678", unique("emp"), "x", merchantPin, "m-pin");
        // Deactivating the row directly gives an employee whose correct pin is refused with 40040,
        // distinct from the 40020 given for a pin no employee has.
        jdbc().update("UPDATE USER SET IS_ACTIVE = 0 WHERE ID = ?", employee.getId());

        assertRefused(new ZalvotorEmployeePinAuthenticationToken(merchantPin, "5678"), "40040");
        assertRefused(new ZalvotorEmployeePinAuthenticationToken(merchantPin, "0000"), "40020");
    }

    @Test
    public void lockedSecondUserIsRefusedWhateverThePassword() throws Exception {
        String merchantPin = unique("pin");
        employee("2468", unique("emp"), "x", merchantPin, "m-pin");
        String manager = unique("mgr");
        AuthUser locked = user(manager, "boss", merchantPin, "m-pin");
        // A retry count of 3 locks the second user here even though the second argument is true.
        profileDao.updateRetryCountByMerchantId(3, true, locked.getId(), "m-pin");

        // Both a wrong guess and the real password are refused with 40070, so a locked second user
        // cannot get in with either.
        for (String password : new String[] {"guess", "boss"}) {
            ZalvotorEmployeePinAuthenticationToken pinToken = new ZalvotorEmployeePinAuthenticationToken(merchantPin, "2468");
            pinToken.setSecondUsername(manager);
            pinToken.setSecondPassword(password);
            assertRefused(pinToken, "40070");
        }
    }

    @Test
    public void passcodeGrantIssuesTokenWithThePasscodeAuthority() {
        String clientId = unique("code");
        client(clientId, "passcode", "read", null);
        String passcode = unique("pc");
        // The passcode row is inserted active with merchant pin 7001 and merchant m-pc, and the
        // login token pairs the passcode with that pin.
        jdbc().update("INSERT INTO MERCHANT_PASSCODE (ID, PASSCODE, MERCHANT_PIN, MERCHANT_ID, IS_ACTIVE) VALUES (?, ?, ?, ?, 1)",
                unique("mp"), passcode, "7001", "m-pc");

        login(new PasscodeAuthenticationToken(passcode, "7001"));
        OAuth2AccessToken token = grant("passcode", clientId);

        ZalvotorAuthentication user = (ZalvotorAuthentication) tokenServices.loadAuthentication(token.getValue())
                .getUserAuthentication();
        assertEquals("m-pc", user.getMerchantId());
        // The merchant comes from the passcode row, and the only authority is ROLE_PASSCODE.
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_PASSCODE")), authorities(token));
    }

    @Test
    public void unknownAndInactivePasscodesAreRefused() throws Exception {
        String passcode = unique("pc");
        jdbc().update("INSERT INTO MERCHANT_PASSCODE (ID, PASSCODE, MERCHANT_PIN, MERCHANT_ID, IS_ACTIVE) VALUES (?, ?, ?, ?, 0)",
                unique("mp"), passcode, "7002", "m-pc");

        // An unknown passcode gives 40090, while the known but inactive one gives 40100.
        assertRefused(new PasscodeAuthenticationToken(unique("nope"), "7002"), "40090");
        assertRefused(new PasscodeAuthenticationToken(passcode, "7002"), "40100");
    }

    @Test
    public void posadminGrantScopesComeFromTheAdminRoles() throws Exception {
        String clientId = unique("posadmin");
        client(clientId, "posadmin", "read", null);
        String username = unique("admin");
        String userId = unique("pa");
        // The admin row is written directly with a salt and a SHA-512 hash of password, salt and
        // pepper, so the posadmin login must hash the entered password the same way for it to
        // match.
        jdbc().update("INSERT INTO USER (ID, USERNAME, SALT, PASSWORD) VALUES (?, ?, ?, ?)", userId, username, "pepper-salt",
                SecurityContext.hashWithSHA512("adm1n", "pepper-salt", "PASSWORD_PEPPER_PLACEHOLDER"));
        String roleId = unique("grid");
        // The role row sets GRID_READ and GRID_UPDATE to 1, and these two flags become the token
        // scopes read and update.
        jdbc().update("INSERT INTO ROLES (ID, GRID_READ, GRID_UPDATE) VALUES (?, 1, 1)", roleId);
        jdbc().update("INSERT INTO USER_ROLE (USER_ID, ROLE_ID) VALUES (?, ?)", userId, roleId);

        // A wrong admin password gives 40030 before the real login.
        assertRefused(new PosAdminAuthenticationToken(username, "wrong"), "40030");
        login(new PosAdminAuthenticationToken(username, "adm1n"));
        OAuth2AccessToken token = grant("posadmin", clientId);

        assertEquals(new HashSet<String>(Arrays.asList("read", "update")), token.getScope());
    }

    /**
     * Loads the stored authentication for the token and returns its user authorities as a set of
     * strings, so order plays no part in comparisons.
     */
    private Set<String> authorities(OAuth2AccessToken token) {
        return AuthorityUtils.authorityListToSet(
                tokenServices.loadAuthentication(token.getValue()).getUserAuthentication().getAuthorities());
    }

    /**
     * Expects the manager alone to fail with the given code, with no grant involved.
     */
    private void assertRefused(Authentication authentication, String code) throws Exception {
        assertErrorCode(code, () -> authenticationManager.authenticate(authentication));
    }

}
