/*
 * Holds, as constants only, the SQL for OAuth client rows, the access-token lookup and the user
 * retry-count updates; the private constructor prevents instantiation. The client statements bind
 * positional ? parameters. The two USER updates use named :parameters, so they must run through a
 * template that binds by name rather than by position.
 */
package com.zalvotor.auth.core.dao;

/**
 * SQL shared by the DAOs and stores. The client columns are in the order of
 * {@link com.zalvotor.auth.core.dao.mapper.CustomClientDetailsRowMapper}; the insert and update parameters in the
 * order of CustomClientDetailsService.getFields and getFieldsForUpdate.
 */
public final class DaoConstant {

    /**
     * Every client select shares this 14-column list, so the row mapper reads the same columns in
     * the same order for each query.
     */
    private static final String CLIENT_FIELDS = "SELECT ID, CLIENT_ID, CLIENT_SECRET, RESOURCE_IDS, SCOPE, "
            + "AUTHORIZED_GRANT_TYPES, WEB_SERVER_REDIRECT_URI, AUTHORITIES, ACCESS_TOKEN_VALIDITY, "
            + "REFRESH_TOKEN_VALIDITY, ADDITIONAL_INFORMATION, USER_ID, NAME, IS_ACTIVE FROM OAUTH_CLIENT_DETAILS";

    public static final String CLIENT_SELECT_STATEMENT = CLIENT_FIELDS + " WHERE CLIENT_ID = ?";

    public static final String CLIENT_FIND_STATEMENT = CLIENT_FIELDS + " ORDER BY CLIENT_ID";

    public static final String CLIENT_FIND_USER_ID_STATEMENT = CLIENT_FIELDS + " WHERE USER_ID = ? ORDER BY CLIENT_ID";

    /**
     * The statement adds no wildcards, so the caller must supply the full LIKE pattern, e.g.
     * "%App%".
     */
    public static final String CLIENT_FIND_USER_ID_STATEMENT_QUERY = CLIENT_FIELDS
            + " WHERE USER_ID = ? AND NAME LIKE ? ORDER BY CLIENT_ID";

    /**
     * The 14 parameters are CLIENT_SECRET followed by exactly the 13 parameters of the update
     * statement, in the same order, ending with ID and CLIENT_ID.
     */
    public static final String CLIENT_INSERT_STATEMENT = "INSERT INTO OAUTH_CLIENT_DETAILS (CLIENT_SECRET, "
            + "RESOURCE_IDS, SCOPE, AUTHORIZED_GRANT_TYPES, WEB_SERVER_REDIRECT_URI, AUTHORITIES, ACCESS_TOKEN_VALIDITY, "
            + "REFRESH_TOKEN_VALIDITY, ADDITIONAL_INFORMATION, USER_ID, NAME, IS_ACTIVE, ID, CLIENT_ID) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * CLIENT_SECRET is not in the SET list, so an update leaves the stored secret unchanged.
     */
    public static final String CLIENT_UPDATE_STATEMENT = "UPDATE OAUTH_CLIENT_DETAILS SET RESOURCE_IDS = ?, SCOPE = ?, "
            + "AUTHORIZED_GRANT_TYPES = ?, WEB_SERVER_REDIRECT_URI = ?, AUTHORITIES = ?, ACCESS_TOKEN_VALIDITY = ?, "
            + "REFRESH_TOKEN_VALIDITY = ?, ADDITIONAL_INFORMATION = ?, USER_ID = ?, NAME = ?, IS_ACTIVE = ?, ID = ? "
            + "WHERE CLIENT_ID = ?";

    public static final String ACCESS_TOKEN_FOR_THE_CLIENT_GRANTED_BY_USER = "SELECT TOKEN_ID, TOKEN FROM "
            + "OAUTH_ACCESS_TOKEN WHERE CLIENT_ID = ? AND USER_ID = ?";

    /**
     * Sets the retry count, active flag and last login time in one statement. This update matches
     * the user by id and PIN and the next by id and merchant id, so a non-matching pin or merchant
     * changes no row.
     */
    public static final String SQL_UPDATE_RETRY_COUNT_BY_USERNAME_AND_PIN = "UPDATE USER SET PW_RETRY_COUNT = "
            + ":retryCount, IS_ACTIVE = :isActive, LAST_LOGIN_DATE_TS = :lastLoginDate WHERE ID = :id AND PIN = :pin";

    public static final String SQL_UPDATE_RETRY_COUNT_BY_MERCHANT_ID = "UPDATE USER SET PW_RETRY_COUNT = "
            + ":retryCount, IS_ACTIVE = :isActive, LAST_LOGIN_DATE_TS = :lastLoginDate "
            + "WHERE ID = :id AND MERCHANT_ID = :merchantId";

    private DaoConstant() {
    }
}
