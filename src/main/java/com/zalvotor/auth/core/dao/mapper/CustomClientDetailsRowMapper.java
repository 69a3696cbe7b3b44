/*
 * Maps one row of the client details query into a CustomClientDetails by fixed column position, so
 * the select it is used with must return its fourteen columns in exactly the order of the
 * constants below. The stored client secret is passed through SecurityContext.decryptClientSecret,
 * and the two token validities are set only when present. The ADDITIONAL_INFO column is parsed as
 * JSON into a map, and a JSON failure is logged and leaves the additional information unset
 * instead of failing the row.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.oauth2.provider.ClientDetails;

/**
 * Custom client details row mapper.
 * 
 */
public final class CustomClientDetailsRowMapper implements RowMapper<ClientDetails> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomClientDetailsRowMapper.class);

    /**
     * Positions are 1-based JDBC column indexes; ID comes first in the result but is set last on
     * the object.
     */
    private static final int ID_COLUMN = 1;

    private static final int CLIENT_ID_COLUMN = 2;

    private static final int CLIENT_SECRET_COLUMN = 3;

    private static final int RESOURCE_ID_COLUMN = 4;

    private static final int SCOPES_COLUMN = 5;

    private static final int GRANT_TYPES_COLUMN = 6;

    private static final int REDIRECT_URI_COLUMN = 7;

    private static final int AUTHORITIES_COLUMN = 8;

    private static final int ACCESS_TOKEN_VALIDITY_COLUMN = 9;

    private static final int REFRESH_TOKEN_VALIDITY_COLUMN = 10;

    private static final int ADDITIONAL_INFO_COLUMN = 11;

    private static final int USER_ID_COLUMN = 12;

    private static final int NAME_COLUMN = 13;

    private static final int IS_ACTIVE_COLUMN = 14;

    /**
     * Created once per mapper and reused for every row it maps.
     */
    private ObjectMapper mapper;

    public CustomClientDetailsRowMapper() {
        mapper = new ObjectMapper();
    }

    @Override
    public ClientDetails mapRow(ResultSet resultSet, int rowNum) throws SQLException {

        CustomClientDetails customClientDetails = new CustomClientDetails(resultSet.getString(CLIENT_ID_COLUMN),
                resultSet.getString(RESOURCE_ID_COLUMN), resultSet.getString(SCOPES_COLUMN), resultSet
                        .getString(GRANT_TYPES_COLUMN), resultSet.getString(AUTHORITIES_COLUMN), resultSet
                        .getString(REDIRECT_URI_COLUMN));
        // The null check keeps decryptClientSecret from being called on an absent secret; the
        // client then simply has no secret.
        customClientDetails.setClientSecret(resultSet.getString(CLIENT_SECRET_COLUMN) != null ? SecurityContext
                .decryptClientSecret(resultSet.getString(CLIENT_SECRET_COLUMN)) : null);
        // getInt returns 0 for SQL NULL, so the getObject check is what tells an unset validity
        // apart from zero; a NULL column leaves the setter uncalled.
        if (resultSet.getObject(ACCESS_TOKEN_VALIDITY_COLUMN) != null) {
            customClientDetails.setAccessTokenValiditySeconds(resultSet.getInt(ACCESS_TOKEN_VALIDITY_COLUMN));
        }
        if (resultSet.getObject(REFRESH_TOKEN_VALIDITY_COLUMN) != null) {
            customClientDetails.setRefreshTokenValiditySeconds(resultSet.getInt(REFRESH_TOKEN_VALIDITY_COLUMN));
        }
        String json = resultSet.getString(ADDITIONAL_INFO_COLUMN);
        if (json != null) {
            // JsonMappingException and JsonParseException are both IOException subclasses in this
            // Jackson version, so they must be caught before the IOException clause. All three
            // only log a warning, with the partly built client in the message.
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> additionalInformation = mapper.readValue(json, Map.class);
                customClientDetails.setAdditionalInformation(additionalInformation);
            } catch (JsonMappingException e) {
                LOGGER.warn(MessageFormat.format("Could not decode JSON for additional information: {0}",
                        customClientDetails), e);
            } catch (JsonParseException e) {
                LOGGER.warn(MessageFormat.format("Could not decode JSON for additional information: {0}",
                        customClientDetails), e);
            } catch (IOException e) {
                LOGGER.warn(MessageFormat.format("Could not decode JSON for additional information: {0}",
                        customClientDetails), e);
            }
        }

        // Set custom field values (userId, name, active flag and id)
        customClientDetails.setUserId(resultSet.getString(USER_ID_COLUMN));
        customClientDetails.setName(resultSet.getString(NAME_COLUMN));
        // getBoolean returns false for SQL NULL, so a missing flag maps to an inactive client.
        customClientDetails.setActive(resultSet.getBoolean(IS_ACTIVE_COLUMN));
        customClientDetails.setId(resultSet.getString(ID_COLUMN));

        return customClientDetails;
    }

}
