/*
 * Loads a user record from ProfileDao by username, passing no pin, and builds an AuthUser from it
 * for Spring Security. Each permission class name on the user's role becomes a granted authority,
 * and the user's active flag fills all four boolean status arguments. ProfileDao must be injected
 * through setProfileDao before the first lookup.
 */
package com.zalvotor.auth.core.security.util.user;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.security.ZalvotorGrantedAuthority;
import com.zalvotor.beans.employee.ClassType;
import com.zalvotor.beans.employee.Permissions;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class MwsUserDetailService implements UserDetailsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MwsUserDetailService.class);

    private ProfileDao profileDao;

    @Override
    public UserDetails loadUserByUsername(String username) {
        LOGGER.debug("Load user by username [{}] and pin [{}]", username, null);
        MerchantUserTO userTO = profileDao.getUserByUsernameAndPinNumber(username, null);
        // A missing user ends the load with UsernameNotFoundException, as the UserDetailsService
        // contract expects.
        if (userTO == null) {
            String message = MessageFormat.format("Username [{0}] is not found", username);
            LOGGER.error(message);
            throw new UsernameNotFoundException(message);
        }
        Collection<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
        Permissions permissions = userTO.getRoleTO().getPermissions();
        // With null permissions the user is built with an empty authority set.
        if (permissions != null) {
            for (ClassType role : permissions.getClazz()) {
                authorities.add(new ZalvotorGrantedAuthority(role.getName()));
            }
        }

        // The same active flag is passed for all four boolean arguments.
        AuthUser authUser = new AuthUser(userTO.getUsername(), userTO.getEncryptedPassword(), authorities, userTO.isActive(), userTO.isActive(),
            userTO.isActive(), userTO.isActive());
        authUser.setId(userTO.getUserId());
        // ZalvotorSaltSource reads this value back as the salt through getAesSalt; MwsSaltSource
        // uses the username instead.
        authUser.setAesSalt(userTO.getSalt());
        authUser.setEmail(userTO.getEmail());
        authUser.setAesPassword(userTO.getPassword());
        return authUser;
    }

    public void setProfileDao(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

}
