/*
 * Checks ProfileDao against the database with users made by the base class helpers. It covers
 * lookup by username with role permissions, and lookup by each other key with null for a miss. It
 * also covers the password reset token lifecycle, followed by a password change that then
 * authenticates, and the retry count and last login updates. Unique names keep the rows of earlier
 * runs apart.
 */
package com.zalvotor.auth.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvotor.auth.core.AbstractContextTest;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.beans.to.ResetPasswordTO;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.security.light.ZalvotorAuthenticationToken;

import org.junit.Test;

public class ProfileDaoImplTest extends AbstractContextTest {

    @Test
    public void createdUserIsFoundWithItsRolePermissions() throws Exception {
        String username = unique("anna");
        // Two permissions for the role, in this order.
        AuthUser created = user(username, "pw", null, "m-1", "orders.read", "orders.write");

        MerchantUserTO found = profileDao.getUserByUsername(username);

        assertEquals(created.getId(), found.getUserId());
        assertEquals("m-1", found.getMerchantId());
        assertTrue(found.isActive());
        // The TO's encrypted password is the helper's signed MWS password; its getPassword holds
        // the AES signature instead, as the reset test shows.
        assertEquals(created.getPassword(), found.getEncryptedPassword());
        assertEquals(2, found.getRoleTO().getPermissions().getClazz().size());
        // The second class element is orders.write, so the permission order of the XML is kept.
        assertEquals("orders.write", found.getRoleTO().getPermissions().getClazz().get(1).getName());
    }

    @Test
    public void userIsFoundByEachOfItsKeys() throws Exception {
        String username = unique("karl");
        String pin = unique("pin");
        // No helper sets a profile id, so it is written by SQL, with nanoTime as a value unlikely
        // to repeat.
        long profileId = System.nanoTime();
        AuthUser created = employee("2718", username, "pw", pin, "m-keys");
        jdbc().update("UPDATE USER SET PROFILE_ID = ? WHERE ID = ?", profileId, created.getId());

        assertEquals(created.getId(), profileDao.getUserByUsernameAndMerchantId(username, "m-keys").getUserId());
        assertEquals(pin, profileDao.getUserByUsernameAndPinNumber(username, pin).getPin());
        assertEquals(created.getId(), profileDao.getUserByEmployeePinAndPinNumber("2718", pin).getUserId());
        assertEquals(created.getId(), profileDao.getUserByProfileId(profileId).getUserId());
        // Each lookup with one wrong key gives null rather than throwing.
        assertNull(profileDao.getUserByUsernameAndMerchantId(username, "m-other"));
        assertNull(profileDao.getUserByUsernameAndPinNumber(username, null));
        assertNull(profileDao.getUserByEmployeePinAndPinNumber("2718", "0000"));
    }

    @Test
    public void passwordResetTokenLifecycleAndPasswordUpdate() throws Exception {
        String username = unique("rosa");
        AuthUser created = user(username, "old", null, "m-reset");
        String token = unique("reset");

        // The expiry given as 3600 is read back as 3600.
        assertTrue(profileDao.savePasswordResetToken(token, 3600L, created.getId()));
        ResetPasswordTO reset = profileDao.getPasswordResetTOByToken(token);
        assertEquals(username, reset.getUserName());
        assertEquals(3600, reset.getExpiresIn());
        assertFalse(reset.isComplete());
        // Marking the token complete is seen on the next lookup.
        assertTrue(profileDao.updatePasswordResetTokenAsComplete(reset.getId()));
        assertTrue(profileDao.getPasswordResetTOByToken(token).isComplete());
        assertNull(profileDao.getPasswordResetTOByToken(unique("none")));

        // New MWS password, the AES signature of new under salt-2, and that salt; afterwards the
        // user authenticates with new.
        assertTrue(profileDao.updatePassword(reset.getUserId(), "mws-new", SecurityContext.aesSignature("new", "salt-2"),
                "salt-2", true, 0));
        MerchantUserTO updated = profileDao.getUserByUsername(username);
        assertEquals("mws-new", updated.getEncryptedPassword());
        assertEquals(SecurityContext.aesSignature("new", "salt-2"), updated.getPassword());
        assertNotNull(authenticationManager.authenticate(new ZalvotorAuthenticationToken(username, "new", null)));
    }

    @Test
    public void retryCountUpdates() throws Exception {
        String username = unique("ivo");
        AuthUser created = user(username, "pw", "1618", "m-retry");

        // With 0000, which is not the user's pin, nothing changes: the count stays 0.
        profileDao.updateRetryCount(2, false, created.getId(), "0000");
        assertEquals(0, profileDao.getUserByUsername(username).getPwRetryCount());
        // With the right pin the count is set to 2 and the user deactivated; the later increment
        // to 3 confirms the count of 2.
        profileDao.updateRetryCount(2, false, created.getId(), "1618");
        assertFalse(profileDao.getUserByUsername(username).isActive());
        // The increment also stores its time argument, 42, as the last login date.
        profileDao.incrementPasswordRetryCount(created.getId(), "m-retry", 42L);
        MerchantUserTO incremented = profileDao.getUserByUsername(username);
        assertEquals(3, incremented.getPwRetryCount());
        assertEquals(42L, incremented.getLastLoginDate());
        // resetPasswordCount sets the count to 0; updateLastLoginTime then overwrites its time, so
        // the date read is 44.
        profileDao.resetPasswordCount(created.getId(), "m-retry", 43L);
        profileDao.updateLastLoginTime(created.getId(), "m-retry", 44L);
        MerchantUserTO reset = profileDao.getUserByUsername(username);
        assertEquals(0, reset.getPwRetryCount());
        assertEquals(44L, reset.getLastLoginDate());
    }
}
