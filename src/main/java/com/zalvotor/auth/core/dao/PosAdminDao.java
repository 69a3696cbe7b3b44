/*
 * Loads a posadmin user's password, salt and roles by username.
 */
package com.zalvotor.auth.core.dao;

import com.zalvotor.auth.core.beans.to.PosAdminUserTO;

public interface PosAdminDao {

    PosAdminUserTO getUserByUsername(String username);
}
