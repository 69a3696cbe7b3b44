/*
 * Supplies the username as the salt instead of the AES salt, and null when no user is given.
 */
package com.zalvotor.auth.core.security.util.salt;

import com.zalvotor.auth.core.beans.AuthUser;

public class MwsSaltSource extends ZalvotorSaltSource {
    @Override
    protected String getSalt(AuthUser authUser) {
        return authUser != null ? authUser.getUsername() : null;
    }
}
