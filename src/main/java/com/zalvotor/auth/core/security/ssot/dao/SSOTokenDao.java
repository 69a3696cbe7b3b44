/*
 * Reads stored SSO token data matched by both token id and user id.
 */
package com.zalvotor.auth.core.security.ssot.dao;

import com.zalvotor.auth.core.security.ssot.to.SsoTokenTo;

public interface SSOTokenDao {

    public SsoTokenTo retrieveSsoTokenInformation(String ssoTokenId, String userId);

}
