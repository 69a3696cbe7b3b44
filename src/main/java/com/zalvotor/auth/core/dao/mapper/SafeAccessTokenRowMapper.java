/*
 * Rebuilds an access token from a row whose second column holds the serialized token and whose
 * first holds its key. When deserialization fails, the row is removed from OAUTH_ACCESS_TOKEN
 * through the injected JdbcTemplate and null is returned, so callers receive null for that row
 * instead of an exception.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.token.util.TokenUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.util.SerializationUtils;

/**
 * Safe mapper for the Access Token: a token that cannot be de-serialized is deleted and mapped to null.
 */
public final class SafeAccessTokenRowMapper implements RowMapper<OAuth2AccessToken> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SafeAccessTokenRowMapper.class);

    /**
     * Used only to delete rows that fail to deserialize, while the query that produced the result
     * set is still being read.
     */
    private JdbcTemplate jdbcTemplate;

    public SafeAccessTokenRowMapper(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    @Override
    public OAuth2AccessToken mapRow(ResultSet rs, int rowNum) throws SQLException {
        try {
            return SerializationUtils.deserialize(rs.getBytes(2));
        } catch (IllegalArgumentException e) {
            LOGGER.error("An exception occurred while trying to de-serialize the access token", e);
            String token = rs.getString(1);
            jdbcTemplate.update("DELETE FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?", token);
            LOGGER.info("Access token [{}] is deleted due to the previous error", TokenUtil.mask(token));
            return null;
        }
    }
}
