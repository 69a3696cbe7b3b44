/*
 * Extends Spring's RoleVoter so that any authority starting with the configured super-user prefix
 * grants access outright. For each attribute the voter supports, the vote switches from abstain to
 * deny. It then grants if an authority equals the attribute exactly or starts with the prefix.
 */
package com.zalvotor.auth.core.security;

import java.util.Collection;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class ZalvotorRoleVoter extends RoleVoter {
	private String superUserPermission = "the.royal.permission";
	
	@Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {

        int result = ACCESS_ABSTAIN;
        Collection<? extends GrantedAuthority> authorities = extractAuthorities(authentication);

        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                result = ACCESS_DENIED;

                for (GrantedAuthority authority : authorities) {
                	// This is a prefix match, so an authority such as the.royal.permission.extra
                	// also grants. Because the test sits inside the attribute loop, a super user
                	// still gets ACCESS_ABSTAIN when no attribute is supported.
                	if (authority.getAuthority().startsWith(superUserPermission)) {
                		return ACCESS_GRANTED;
                	}
                    if (attribute.getAttribute().equals(authority.getAuthority())) {
                        return ACCESS_GRANTED;
                    }
                }
            }
        }

        return result;
    }
	
	private Collection<? extends GrantedAuthority> extractAuthorities(Authentication authentication) {
        return authentication.getAuthorities();
    }

	public void setSuperUserPermission(String superUserPermission) {
		this.superUserPermission = superUserPermission;
	}
}
