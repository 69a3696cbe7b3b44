/*
 * Reads and writes OAuth client registrations in OAUTH_CLIENT_DETAILS through its own JdbcTemplate
 * and the CustomClientDetailsRowMapper, so rows come back as CustomClientDetails carrying user id,
 * name, active flag and id. Writes build their parameters in getFieldsForUpdate, and inserts
 * prepend the secret through getFields; secrets go through SecurityContext.generateClientSecret on
 * the way in and decryptClientSecret in the mapper on the way out. Every update and delete here
 * expects exactly one affected row and otherwise throws NoSuchClientException. It also lists a
 * user's clients, optionally filtered by a LIKE keyword.
 */
package com.zalvotor.auth.core.dao.store;

import com.zalvotor.auth.core.dao.DaoConstant;
import com.zalvotor.auth.core.dao.mapper.CustomClientDetailsRowMapper;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.oauth2.common.util.DefaultJdbcListFactory;
import org.springframework.security.oauth2.common.util.JdbcListFactory;
import org.springframework.security.oauth2.provider.ClientAlreadyExistsException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.util.StringUtils;

/**
 * A custom implementation of the {@link JdbcClientDetailsService} that uses custom queries and the
 * {@link CustomClientDetailsRowMapper}, and stores client secrets encrypted through {@link SecurityContext}.
 */
public class CustomClientDetailsService extends JdbcClientDetailsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomClientDetailsService.class);

    private static final String NO_CLIENT_FOUND = "No client found with id = {0}";

    /**
     * Created here on the same DataSource rather than taken from the superclass; every overridden
     * method in this class runs its SQL through it.
     */
    private final JdbcTemplate jdbcTemplate;

    private JdbcListFactory listFactory;

    /**
     * Shared by every query in this class and exposed to subclasses through getRowMapper.
     */
    private RowMapper<ClientDetails> rowMapper;

    /**
     * Serializes additional information to JSON for writes; the row mapper parses it back with its
     * own ObjectMapper.
     */
    private ObjectMapper mapper;

    /**
     * Create an instance with the supplied datasource and a default JdbcTemplate.
     *
     * @param dataSource The DataSource to be used by the service
     */
    public CustomClientDetailsService(DataSource dataSource) {
        super(dataSource);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.listFactory = new DefaultJdbcListFactory(new NamedParameterJdbcTemplate(jdbcTemplate));
        this.rowMapper = new CustomClientDetailsRowMapper();
        this.mapper = new ObjectMapper();

        // Pointing the superclass at the same statements keeps any inherited method not overridden
        // here on the same column layout.
        setSelectClientDetailsSql(DaoConstant.CLIENT_SELECT_STATEMENT);
        setDeleteClientDetailsSql("DELETE FROM OAUTH_CLIENT_DETAILS WHERE CLIENT_ID = ?");
        setUpdateClientDetailsSql(DaoConstant.CLIENT_UPDATE_STATEMENT);
        setUpdateClientSecretSql("UPDATE OAUTH_CLIENT_DETAILS SET CLIENT_SECRET = ? WHERE CLIENT_ID = ?");
        setInsertClientDetailsSql(DaoConstant.CLIENT_INSERT_STATEMENT);
        setFindClientDetailsSql(DaoConstant.CLIENT_FIND_STATEMENT);
    }

    @Override
    public ClientDetails loadClientByClientId(String clientId) {
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, which
            // becomes NoSuchClientException; more than one row raises a different size exception
            // that passes through unchanged.
            return jdbcTemplate.queryForObject(DaoConstant.CLIENT_SELECT_STATEMENT, rowMapper,
                    clientId);
        } catch (EmptyResultDataAccessException e) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientId);
            LOGGER.error(msg, e);
            throw new NoSuchClientException(msg, e);
        }
    }

    @Override
    public void addClientDetails(ClientDetails clientDetails) {
        try {
            // A duplicate key from the insert becomes ClientAlreadyExistsException; other data
            // access errors propagate.
            jdbcTemplate.update(DaoConstant.CLIENT_INSERT_STATEMENT, getFields(clientDetails));
        } catch (DuplicateKeyException e) {
            String msg = MessageFormat.format("Client already exists: {0}", clientDetails.getClientId());
            LOGGER.error(msg, e);
            throw new ClientAlreadyExistsException(msg, e);
        }
    }

    @Override
    public void updateClientDetails(ClientDetails clientDetails) {
        int count = jdbcTemplate.update(DaoConstant.CLIENT_UPDATE_STATEMENT, getFieldsForUpdate(clientDetails));
        // Zero affected rows, or more than one, are both reported as a missing client.
        if (count != 1) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientDetails.getClientId());
            LOGGER.error(msg);
            throw new NoSuchClientException(msg);
        }
    }

    @Override
    public void updateClientSecret(String clientId, String secret) {
        // The new secret goes through the same generateClientSecret call used on insert, so
        // loadClientByClientId later hands it back through decryptClientSecret.
        int count = jdbcTemplate.update("UPDATE OAUTH_CLIENT_DETAILS SET CLIENT_SECRET = ? WHERE CLIENT_ID = ?",
                SecurityContext.generateClientSecret(secret), clientId);
        if (count != 1) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientId);
            LOGGER.error(msg);
            throw new NoSuchClientException(msg);
        }
    }

    /**
     * Updates only web server redirect uri and application name.
     */
    public void updateClientBasic(String clientId, String redirectUrl, String applicationName) {
        int count = jdbcTemplate.update(
                "UPDATE OAUTH_CLIENT_DETAILS SET NAME = ?, WEB_SERVER_REDIRECT_URI = ? WHERE CLIENT_ID = ?",
                applicationName, redirectUrl, clientId);
        if (count != 1) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientId);
            LOGGER.error(msg);
            throw new NoSuchClientException(msg);
        }
    }

    /**
     * Updates only client activity.
     */
    public void updateClientBasic(String clientId, boolean active) {
        // Only IS_ACTIVE changes; the row mapper reads it back with getBoolean.
        int count = jdbcTemplate.update("UPDATE OAUTH_CLIENT_DETAILS SET IS_ACTIVE = ? WHERE CLIENT_ID = ?",
                active, clientId);
        if (count != 1) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientId);
            LOGGER.error(msg);
            throw new NoSuchClientException(msg);
        }
    }

    @Override
    public void removeClientDetails(String clientId) {
        // Deleting an unknown client id affects zero rows and so throws NoSuchClientException
        // rather than passing silently.
        int count = jdbcTemplate.update("DELETE FROM OAUTH_CLIENT_DETAILS WHERE CLIENT_ID = ?", clientId);
        if (count != 1) {
            String msg = MessageFormat.format(NO_CLIENT_FOUND, clientId);
            LOGGER.error(msg);
            throw new NoSuchClientException(msg);
        }
    }

    public List<ClientDetails> getClientDetailsByUser(String userId) {
        // Returns an empty list, not an exception, when the user has no clients.
        return jdbcTemplate.query(DaoConstant.CLIENT_FIND_USER_ID_STATEMENT, rowMapper, userId);
    }

    public List<ClientDetails> getClientDetailsByUser(String userId, String query) {
        // MessageFormat wraps the query in percent signs, so "pay" becomes "%pay%" and matches any
        // value containing pay; a null query becomes "%null%".
        String keyword = MessageFormat.format("%{0}%", query); // Surrounding query string with a '%' sign for a LIKE
        return jdbcTemplate.query(DaoConstant.CLIENT_FIND_USER_ID_STATEMENT_QUERY, rowMapper, userId, keyword);
    }

    @Override
    public List<ClientDetails> listClientDetails() {
        // The empty map means CLIENT_FIND_STATEMENT must take no parameters; each row goes through
        // the same row mapper.
        return listFactory.getList(DaoConstant.CLIENT_FIND_STATEMENT, Collections.<String, Object>emptyMap(),
                rowMapper);
    }

    /**
     * Fields for an insert: the encrypted client secret followed by the fields used for an update.
     */
    private Object[] getFields(ClientDetails clientDetails) {
        // Example: for a CustomClientDetails the update array has 13 entries ending with the
        // client id, so the insert array has 14, with the secret at index 0 and the rest shifted
        // by one.
        Object[] fieldsForUpdate = getFieldsForUpdate(clientDetails);
        Object[] fields = new Object[fieldsForUpdate.length + 1];
        // ADDING CLIENT SECRET FOLLOWED BY OTHER FIELDS
        System.arraycopy(fieldsForUpdate, 0, fields, 1, fieldsForUpdate.length);
        // A null secret is stored as null without calling generateClientSecret.
        fields[0] = clientDetails.getClientSecret() != null ? SecurityContext
                .generateClientSecret(clientDetails.getClientSecret()) : null;
        return fields;

    }

    /**
     * Builds parameters in a fixed order: five collections as comma-joined strings (null when the
     * collection is null), the two validities, the additional information JSON, then the four
     * custom fields only for a CustomClientDetails, and the client id last. A plain ClientDetails
     * therefore yields 9 entries instead of 13.
     */
    private Object[] getFieldsForUpdate(ClientDetails clientDetails) {
        String json = null;
        try {
            // If serialization fails the warning is logged and json stays null, so the row is
            // written with no additional information instead of failing.
            json = mapper.writeValueAsString(clientDetails.getAdditionalInformation());
        } catch (JsonMappingException e) {
            LOGGER.warn(MessageFormat.format("Could not serialize additional information: {0}", clientDetails), e);
        } catch (JsonGenerationException e) {
            LOGGER.warn(MessageFormat.format("Could not serialize additional information: {0}", clientDetails), e);
        } catch (IOException e) {
            LOGGER.warn(MessageFormat.format("Could not serialize additional information: {0}", clientDetails), e);
        }

        List<Object> objectList = new ArrayList<Object>();
        // A scope of {read, write} becomes "read,write"; an empty collection becomes an empty
        // string.
        objectList.add(clientDetails.getResourceIds() != null ? StringUtils.collectionToCommaDelimitedString(clientDetails
                .getResourceIds()) : null);
        objectList.add(clientDetails.getScope() != null ? StringUtils.collectionToCommaDelimitedString(clientDetails
                .getScope()) : null);
        objectList.add(clientDetails.getAuthorizedGrantTypes() != null ? StringUtils
                .collectionToCommaDelimitedString(clientDetails.getAuthorizedGrantTypes()) : null);
        objectList.add(clientDetails.getRegisteredRedirectUri() != null ? StringUtils
                .collectionToCommaDelimitedString(clientDetails.getRegisteredRedirectUri()) : null);
        objectList.add(clientDetails.getAuthorities() != null ? StringUtils.collectionToCommaDelimitedString(clientDetails
                .getAuthorities()) : null);
        // These getters return Integer, so a null validity is bound as SQL NULL.
        objectList.add(clientDetails.getAccessTokenValiditySeconds());
        objectList.add(clientDetails.getRefreshTokenValiditySeconds());
        objectList.add(json);

        if (CustomClientDetails.class.isAssignableFrom(clientDetails.getClass())) {
            CustomClientDetails customClientDetails = (CustomClientDetails) clientDetails;

            // Custom value fields
            objectList.add(customClientDetails.getUserId());
            objectList.add(customClientDetails.getName());
            objectList.add(customClientDetails.getActive());
            objectList.add(customClientDetails.getId());
        }

        objectList.add(clientDetails.getClientId());
        return objectList.toArray();
    }

    /**
     * Lets subclasses run their own queries with the same mapper and template this class uses.
     */
    protected RowMapper<ClientDetails> getRowMapper() {
        return rowMapper;
    }

    protected JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
}
