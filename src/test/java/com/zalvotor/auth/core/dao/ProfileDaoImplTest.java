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

import org.junit.Test;

public class ProfileDaoImplTest extends AbstractContextTest {

    @Test
    public void createdUserIsFoundWithItsRolePermissions() throws Exception {
        String username = unique("anna");
        AuthUser created = user(username, "pw", null, "m-1", "orders.read", "orders.write");

        MerchantUserTO found = profileDao.getUserByUsername(username);

        assertEquals(created.getId(), found.getUserId());
        assertEquals("m-1", found.getMerchantId());
        assertTrue(found.isActive());
        assertEquals(created.getPassword(), found.getEncryptedPassword());
        assertEquals(2, found.getRoleTO().getPermissions().getClazz().size());
        assertEquals("orders.write", found.getRoleTO().getPermissions().getClazz().get(1).getName());
    }
}
