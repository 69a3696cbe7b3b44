/*
 * Declares lookups of an IDM user's profile, either with or without an account id.
 */
package com.zalvotor.auth.core.service;

import net.cake.profile.beans.IdmUserProfile;

public interface ProfileApiService {

    IdmUserProfile getProfileForIdmUser(String accountId, String idmUserId);

    IdmUserProfile getProfileForIdmUser(String idmUserId);

}
