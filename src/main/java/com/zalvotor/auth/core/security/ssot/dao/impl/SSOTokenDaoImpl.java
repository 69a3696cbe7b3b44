/*
 * Loads one row from the SSO_TOKEN table whose ID and USER_ID both match the given values and maps
 * its columns into an SsoTokenTo. A missing row yields null instead of an exception, so callers
 * must check the result for null.
 */
package com.zalvotor.auth.core.security.ssot.dao.impl;

import com.zalvotor.auth.core.security.ssot.dao.SSOTokenDao;
import com.zalvotor.auth.core.security.ssot.to.SsoTokenTo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class SSOTokenDaoImpl extends JdbcDaoSupport implements SSOTokenDao {

	/**
	 * Both named parameters must match, so a valid token id paired with a different user id finds
	 * no row.
	 */
	private static final String GET_SSO_TOKEN = "SELECT ID, USER_ID, USERNAME, CLIENT_ID, SESSION_STATE, " +
			"EXPIRATION_TIME, CREATED_TIME_TS FROM SSO_TOKEN  WHERE ID=:id AND USER_ID=:userId";

	private static final Logger LOGGER = LoggerFactory.getLogger(SSOTokenDaoImpl.class);


	/* (non-Javadoc)
	 * @see com.zalvotor.auth.core.security.ssot.dao.SSOTokenDao#retrieveSsoTokenInformation(java.lang.String, java.lang.String)
	 */
	@Override
	public SsoTokenTo retrieveSsoTokenInformation(String ssoTokenId, String userId) {

		LOGGER.info("Preparing to retrieve token information with userId [{}]", userId);

		// A named-parameter template is built on every call from the data source of the inherited
		// JdbcTemplate, so that data source must be set before this method runs.
		final NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("id", ssoTokenId);
		parameters.addValue("userId", userId);

		SsoTokenTo ssoTokenTo = null;

		try {
			// queryForObject expects exactly one row. Zero rows raise
			// EmptyResultDataAccessException, which is caught below. More than one row raises a
			// different size exception that propagates to the caller.
			ssoTokenTo =  template.queryForObject(GET_SSO_TOKEN, parameters, new RowMapper<SsoTokenTo>(){
				@Override
				public SsoTokenTo mapRow(ResultSet rs, int rowNum) throws SQLException {

					SsoTokenTo ssoToken = new SsoTokenTo();
					ssoToken.setId(rs.getString("ID"));
					ssoToken.setUserId(rs.getString("USER_ID"));
					ssoToken.setUsername(rs.getString("USERNAME"));
					ssoToken.setClientId(rs.getString("CLIENT_ID"));
					ssoToken.setSessionState(rs.getString("SESSION_STATE"));
					// getInt and getLong return 0 for SQL NULL, so a missing expiration or created
					// time reads as 0.
					ssoToken.setExpirationTime(rs.getInt("EXPIRATION_TIME"));
					ssoToken.setCreatedTime(rs.getLong("CREATED_TIME_TS"));
					return ssoToken;
				}
			});
		} catch(EmptyResultDataAccessException erdae) {
			LOGGER.debug("No valid token exists for userId {}", userId, erdae);
		}

		// Stays null when no row matched.
		return ssoTokenTo;

	}

}
