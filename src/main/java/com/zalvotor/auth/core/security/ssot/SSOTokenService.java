/*
 * Looks up the IDM user session for an SSO token on behalf of a client.
 */
package com.zalvotor.auth.core.security.ssot;

import com.zalvotor.auth.core.beans.idm.IdmUserSession;

public interface SSOTokenService {


    public IdmUserSession retrieveSsoTokenInformation(String clientId, String ssoToken);

}
