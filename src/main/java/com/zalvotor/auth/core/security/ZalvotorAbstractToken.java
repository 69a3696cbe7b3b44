/*
 * Holds the base state for Zalvotor authentication tokens: a free-form detail map, a set of
 * granted authorities, device and client ids, the access token and an authenticated flag that
 * starts false. Subclasses supply the remaining ZalvotorAuthentication methods and can reach the
 * detail map through getMoreDetails.
 */
package com.zalvotor.auth.core.security;

import com.zalvotor.beans.employee.ClassType;
import com.zalvotor.beans.employee.Permissions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

public abstract class ZalvotorAbstractToken implements ZalvotorAuthentication {
	private Map<String, Object> moreDetails = new HashMap<String, Object>();
	/**
	 * This is a HashSet, so a repeated role is stored once only if ZalvotorGrantedAuthority
	 * defines equals and hashCode.
	 */
	private Collection<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
	private String deviceId;
	private String clientId;
	private String accessToken;
	private boolean authenticated = false;
	
	protected ZalvotorAbstractToken() {
	}
	
	public Object add(String key, Object value) {
		return moreDetails.put(key, value);
	}

	public Object get(String key) {
		return moreDetails.get(key);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Object remove(String key) {
		return moreDetails.remove(key);
	}

	public void addAll(Map<? extends String, ?> m) {
		moreDetails.putAll(m);
	}

	public void addAuthority(String role) {
		authorities.add(new ZalvotorGrantedAuthority(role));
	}
	
	/**
	 * Null permissions add nothing; otherwise the name of each ClassType from getClazz becomes an
	 * authority.
	 */
	public void addAuthorities(Permissions permissions) {
		if(permissions != null){
			for(ClassType role : permissions.getClazz()){
				addAuthority(role.getName());
			}
		}
	}

	protected Map<String, Object> getMoreDetails() {
		return moreDetails;
	}
	
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// Returns a read-only view over the live set, so later addAuthority calls show through it
		// while callers cannot modify it.
		return Collections.unmodifiableCollection(authorities);
	}
	
	@Override
	public String getClientId() {
		return clientId;
	}
	
	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	@Override
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	@Override
	public void setAuthenticated(boolean isAuthenticated) {
		this.authenticated = isAuthenticated;
	}
}
