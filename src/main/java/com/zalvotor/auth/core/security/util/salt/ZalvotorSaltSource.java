package com.zalvotor.auth.core.security.util.salt;

import com.zalvotor.auth.core.beans.AuthUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.dao.SaltSource;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security salt source that reads the salt from an AuthUser. Subclasses override
 * getSalt(AuthUser) to pick another field.
 */
public class ZalvotorSaltSource implements SaltSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorSaltSource.class);

    /**
     * Return salt used for authentication. It expects the user to be an AuthUser
     *
     * @param user
     * @return salt. Null in case of no user detail is given or given user detail doesn't have salt
     */
    @Override
    public Object getSalt(UserDetails user) {
        if (user == null) {
            LOGGER.debug("provided userDetail object is null");
            return null;
        }
        // isAssignableFrom also accepts AuthUser subclasses. Any other UserDetails type gets a
        // null salt rather than an exception.
        if (AuthUser.class.isAssignableFrom(user.getClass())) {
            AuthUser authUser = (AuthUser) user;
            return getSalt(authUser);
        }
        LOGGER.debug("UserDetail should be an assignable to AuthUser");
        return null;
    }

    /**
     * The default salt is the user's AES salt.
     */
    protected String getSalt(AuthUser authUser) {
        return authUser != null ? authUser.getAesSalt() : null;
    }

}
