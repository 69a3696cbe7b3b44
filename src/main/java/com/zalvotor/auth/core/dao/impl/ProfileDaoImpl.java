/*
 * Reads and writes user login records and password-reset tokens with named-parameter SQL against
 * the USER, ROLES and PASSWORD_RESET tables. Each method builds its own NamedParameterJdbcTemplate
 * over the DataSource held by the inherited JdbcDaoSupport, so a DataSource must be set on this
 * DAO before any call. The only state shared across calls is the pair of row mappers. The user
 * lookups all select one column list from USER left-joined to ROLES, run it through getUserList,
 * and return the first mapped row or null. The update methods keep the retry counter, active flag,
 * passwords and last-login timestamp. The reset methods insert a PASSWORD_RESET row, fetch it by
 * token, and later mark it complete by its generated ID.
 */
package com.zalvotor.auth.core.dao.impl;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.beans.to.ResetPasswordTO;
import com.zalvotor.auth.core.dao.DaoConstant;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.dao.mapper.MerchantUserRowMapper;
import com.zalvotor.auth.core.dao.mapper.ResetPasswordRowMapper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ProfileDaoImpl extends JdbcDaoSupport implements ProfileDao {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProfileDaoImpl.class);

    public static final String RESPECTIVE_IDM_USER_CANNOT_FIND_AS_LINKED_TO_GIVEN_MERCHANT_ACCOUNT = "Respective IDM user cannot find as linked to given merchant account";
    public static final String PROVIDED_IDM_USER_CANNOT_BE_FOUND_FOR_THE_GIVEN_USER_ID_IDM_AND_MERCHANT_ID = "Provided IDM User cannot be found for the given user Id(IDM) :{}  and Merchant Id :{}";
    public static final String RETRIEVAL_OF_USER_WITH_IDM_USER_ID_AND_MERCHANT_ID = "Retrieval of user with idm user Id [{}] and merchant Id";
    public static final String IDM_USER_ID = "idmUserId";
    /**
     * Keys for MapSqlParameterSource; each must spell exactly the :merchantId-style placeholder it
     * fills, or Spring cannot bind the value and the statement fails.
     */
    public static final String MERCHANT_ID = "merchantId";
    /**
     * Both mappers are created once per DAO instance and reused by every query: getUserList passes
     * merchantUserRowMapper, and getPasswordResetTOByToken passes resetPasswordRowMapper.
     */
    private MerchantUserRowMapper merchantUserRowMapper = new MerchantUserRowMapper();
    private ResetPasswordRowMapper resetPasswordRowMapper = new ResetPasswordRowMapper();

    /**
     * Adds one to the counter inside the database rather than reading it first, so two failed
     * logins in a row each count: a stored 2 becomes 3, then 4. The last-login timestamp is
     * overwritten with the caller's value. The row must match both ID and merchant; if none does,
     * zero rows change and only the debug log shows it.
     */
    @Override
    public void incrementPasswordRetryCount(String id, String merchantId, Long lastLoginDate) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        parameters.addValue(MERCHANT_ID, merchantId);
        parameters.addValue("lastLoginDate", lastLoginDate);

        int rowsAffected = namedParameterJdbcTemplate.update("UPDATE USER SET PW_RETRY_COUNT = (PW_RETRY_COUNT + 1), LAST_LOGIN_DATE_TS = :lastLoginDate WHERE ID = :id AND MERCHANT_ID = :merchantId", parameters);
        LOGGER.debug("Number of affected rows [{}]", rowsAffected);

    }

    @Override
    public MerchantUserTO getUserByUsernameAndPinNumber(String username, String pin) {
        // The log records only whether a PIN was supplied, as "yes" or "null", never the PIN
        // itself.
        LOGGER.debug("Find user with username [{}], pin [{}]", username, pin == null ? "null" : "yes");
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        String sql;
        // A null PIN switches to a query ending in PIN IS NULL, because in SQL the comparison PIN
        // = NULL is never true and would match no rows at all.
        if (pin != null) {
            parameters.addValue("pin", pin);
            // The LEFT JOIN on both role ID and merchant keeps users whose role has no ROLES row
            // for their own merchant; for them ROLE_NAME and PERMISSIONS come back null.
            sql = "SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.USERNAME = :username AND PIN = :pin;";
        } else {
            sql = "SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.USERNAME = :username AND PIN IS NULL";
        }

        List<MerchantUserTO> userList = getUserList(sql, namedParameterJdbcTemplate, parameters);

        // Several users may share a username and PIN; only the first row is returned, and with no
        // ORDER BY which one comes first follows the database's row order. Null tells the caller
        // nothing matched.
        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        } else {
            LOGGER.info("User not found for username [{}] And Pin [{}]", username, pin == null ? "null" : "yes");
        }
        return null;
    }
    
    @Override
    public MerchantUserTO getUserByProfileId(Long profileId) {
        LOGGER.debug("Find user with profileId [{}]", profileId);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("profileId", profileId);
        // Matches on PROFILE_ID, a column used only in the filter and not returned in the select
        // list.
        String sql = "SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.PROFILE_ID=:profileId ";

        List<MerchantUserTO> userList = getUserList(sql, namedParameterJdbcTemplate, parameters);

        // Same contract as the other lookups: the first row if any match, otherwise an info log
        // and null.
        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        } else {
            LOGGER.info("User not found for profileId {}", profileId);
        }
        return null;
    }
    

    @Override
    public MerchantUserTO getUserByUsername(String username) {
        LOGGER.debug("Find user with username [{}] only", username);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate()
            .getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);

        // Matches on username alone, across every merchant, so a username held by users of two
        // merchants yields whichever row the database returns first.
        List<MerchantUserTO> userList = getUserList("SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.USERNAME = :username",
            namedParameterJdbcTemplate, parameters);

        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        } else {
            LOGGER.info("User not found for username [{}]", username);
        }
        return null;
    }

    @Override
    public MerchantUserTO getUserByUsernameAndMerchantId(String username, String merchantId) {
        LOGGER.debug("Find user with username [{}] only", username);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        parameters.addValue("merchantId", merchantId);

        // Adding MERCHANT_ID to the filter narrows the match to the user with that username under
        // one merchant only.
        List<MerchantUserTO> userList = getUserList("SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.USERNAME = :username AND U.MERCHANT_ID = :merchantId",
                namedParameterJdbcTemplate, parameters);

        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        } else {
            LOGGER.info("User not found for username [{}]", username);
        }
        return null;
    }

    @Override
    public MerchantUserTO getUserByEmployeePinAndPinNumber(String employeePin, String merchantPin) {
        LOGGER.debug("Find user with employee pin and merchant pin");
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("employeePin", employeePin);
        parameters.addValue("pin", merchantPin);
        // Both PINs are compared with =, so a null for either matches no rows; unlike
        // getUserByUsernameAndPinNumber there is no IS NULL branch here.
        String sql = "SELECT   U.ID AS ID,                  U.EMAIL AS EMAIL,                   U.USERNAME AS USERNAME,      U.PASSWORD_AES AS PASSWORD,  U.IS_ACTIVE AS IS_ACTIVE,           U.MERCHANT_ID AS MERCHANT_ID,  U.ROLE AS ROLE,              R.NAME AS ROLE_NAME,                R.PERMISSIONS AS PERMISSIONS,  U.PIN AS PIN,                U.PW_RETRY_COUNT AS PW_RETRY_COUNT, U.SALT_AES AS SALT, U.LAST_LOGIN_DATE_TS AS LAST_LOGIN_DATE,  U.EMPLOYEE_PIN AS EMPLOYEE_PIN,       U.PASSWORD AS PASSWORD_MWS  FROM USER U LEFT JOIN ROLES R ON(((U.ROLE = R.ID) AND (U.MERCHANT_ID = R.MERCHANT_ID)))  WHERE U.EMPLOYEE_PIN = :employeePin AND PIN = :pin;";

        List<MerchantUserTO> userList = getUserList(sql, namedParameterJdbcTemplate, parameters);

        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        } else {
            // Neither PIN is written to the log, only whether each one was given.
            LOGGER.info("User not found for employee pin [{}] And Merchant Pin [{}]", employeePin == null ? "null" : "yes", merchantPin == null ? "null" : "yes");
        }
        return null;
    }

    /**
     * Get a MerchantUserTO list
     *
     * @param sql        {@link String}
     * @param template   {@link NamedParameterJdbcTemplate}
     * @param parameters {@link MapSqlParameterSource}
     * @return {@link List} of {@link MerchantUserTO}
     */
    private List<MerchantUserTO> getUserList(String sql, NamedParameterJdbcTemplate template, MapSqlParameterSource parameters) {
        // The template returns an empty list, never null, when no row matches; callers check it
        // with CollectionUtils.isEmpty, which treats null and empty alike.
        return template.query(sql, parameters, merchantUserRowMapper);
    }

    @Override
    public void resetPasswordCount(String id, String merchantId, Long lastLoginDate) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        parameters.addValue("merchantId", merchantId);
        parameters.addValue("date", lastLoginDate);
        // Sets the counter back to 0 and stamps the given login time, scoped to the user and
        // merchant; a stored count of 4 becomes 0 here, where incrementPasswordRetryCount would
        // make it 5.
        namedParameterJdbcTemplate.update("UPDATE USER SET PW_RETRY_COUNT = 0, LAST_LOGIN_DATE_TS = :date WHERE ID = :id and MERCHANT_ID =:merchantId ", parameters);
    }

    @Override
    public void updateLastLoginTime(String id, String merchantId, Long date) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        parameters.addValue("merchantId", merchantId);
        parameters.addValue("date", date);
        // Changes only the timestamp; the retry count and active flag stay as they are.
        namedParameterJdbcTemplate.update("UPDATE USER SET  LAST_LOGIN_DATE_TS = :date WHERE ID = :id and MERCHANT_ID =:merchantId ", parameters);
    }

    /**
     * Create a new auth user entry
     *
     * @param authUser {@link AuthUser}
     */
    @Override
    public void createNewUser(AuthUser authUser) {
        LOGGER.debug("Create new auth user request received [{}]", authUser);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue(MERCHANT_ID, authUser.getMerchantId());
        parameters.addValue("pin", authUser.getPin());
        parameters.addValue("isActive", authUser.isActive());
        parameters.addValue("empId", null);
        parameters.addValue("email", authUser.getEmail());
        parameters.addValue("roleId", authUser.getRoleId());
        parameters.addValue("username", authUser.getUsername());
        parameters.addValue("password", authUser.getPassword());
        parameters.addValue("pwAes", authUser.getAesPassword());
        parameters.addValue("saltAes", authUser.getAesSalt());
        parameters.addValue("employeePin", authUser.getEmployeePin());
        // The ID comes from the caller, since this method generates none and the INSERT writes it
        // as given.
        parameters.addValue("id", authUser.getId());

        // Columns left out of the INSERT, such as PW_RETRY_COUNT, LAST_LOGIN_DATE_TS and
        // PROFILE_ID, take whatever the table assigns on insert.
        namedParameterJdbcTemplate.update("INSERT INTO USER (ID, USERNAME, EMAIL, PASSWORD, PASSWORD_AES, SALT_AES, IS_ACTIVE, MERCHANT_ID, PIN, ROLE, EMPLOYEE_PIN) VALUES (:id, :username, :email, :password, :pwAes, :saltAes, :isActive, :merchantId, :pin, :roleId, :employeePin)", parameters);
    }

    /**
     * Update user with new retryCount and status
     *
     * @param newRetryCount {@link Integer}
     * @param userStatus    {@link Boolean}
     * @param userId        {@link String}
     */
    @Override
    public void updateRetryCount(Integer newRetryCount, boolean userStatus, String userId, String pin) {
        LOGGER.debug("Commencing updating of retry count information :: newRetryCount[{}] userStatus[{}]", newRetryCount, userStatus);
        // With a PIN the statement comes from DaoConstant and receives an extra :pin value;
        // without one the inline statement matches the row by ID alone. The retry count is set to
        // the value given rather than incremented, so the caller computes it: passing 3 stores 3
        // whatever was there.
        String sql = pin != null ? DaoConstant.SQL_UPDATE_RETRY_COUNT_BY_USERNAME_AND_PIN : "UPDATE USER SET PW_RETRY_COUNT = :retryCount, IS_ACTIVE = :isActive, LAST_LOGIN_DATE_TS = :lastLoginDate WHERE ID = :id";
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", userId);
        parameters.addValue("isActive", userStatus);
        parameters.addValue("retryCount", newRetryCount);
        if (pin != null) {
            parameters.addValue("pin", pin);
        }
        // The timestamp is the current Joda clock reading rather than a caller value, so tests can
        // fix it through DateTimeUtils.
        parameters.addValue("lastLoginDate", DateTimeUtils.currentTimeMillis());
        int count = namedParameterJdbcTemplate.update(sql, parameters);
        LOGGER.debug("After updating user information :: Rows affected :: [{}]", count);
    }

    @Override
    public void updateRetryCountByMerchantId(Integer newRetryCount, boolean userStatus, String userId, String merchantId) {
        LOGGER.debug("Commencing updating of retry count information by merchantId :: newRetryCount[{}] userStatus[{}], merchantId [{}]",
                newRetryCount, userStatus, merchantId);
        // The statement from DaoConstant is bound with id, isActive, merchantId, retryCount and
        // lastLoginDate, so its placeholders must use exactly these names.
        String sql = DaoConstant.SQL_UPDATE_RETRY_COUNT_BY_MERCHANT_ID;
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", userId);
        parameters.addValue("isActive", userStatus);
        parameters.addValue(MERCHANT_ID, merchantId);
        parameters.addValue("retryCount", newRetryCount);
        parameters.addValue("lastLoginDate", DateTimeUtils.currentTimeMillis());
        int count = namedParameterJdbcTemplate.update(sql, parameters);
        LOGGER.debug("After updating user information :: Rows affected :: [{}]", count);
    }

    /**
     * Save password reset token
     *
     * @param token                       {@link String}
     * @param resetPasswordValidityPeriod {@link Long}
     * @param userId                      {@link String}
     * @return {@link Boolean}
     */
    @Override
    public boolean savePasswordResetToken(String token, long resetPasswordValidityPeriod, String userId) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        Calendar today = new GregorianCalendar();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // Each reset row gets a fresh random UUID as its ID; updatePasswordResetTokenAsComplete
        // later finds the row by this ID, not by the token.
        parameters.addValue("id", UUID.randomUUID().toString());
        // CREATED_ON is the current time in epoch milliseconds and EXPIRES_IN stores the validity
        // period exactly as passed; no end time is computed or stored here.
        parameters.addValue("createdOn", today.getTimeInMillis());
        parameters.addValue("expiresIn", resetPasswordValidityPeriod);
        parameters.addValue("token", token);
        parameters.addValue("userId", userId);

        int rowsAffected = namedParameterJdbcTemplate.update("INSERT INTO PASSWORD_RESET (ID, CREATED_ON, EXPIRES_IN, TOKEN, USER_ID) VALUES(:id, :createdOn, :expiresIn, :token, :userId)", parameters);
        // A successful single-row INSERT affects one row and yields true; a failing insert throws
        // a Spring data-access exception instead of returning false.
        return rowsAffected >= 1;
    }

    @Override
    public ResetPasswordTO getPasswordResetTOByToken(String token) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("token", token);

        // The LEFT JOIN keeps a token whose USER_ID has no USER row, with USERNAME null. Completed
        // and old tokens are returned too, since the query filters on nothing but the token.
        List<ResetPasswordTO> resetPasswordTOList =
                namedParameterJdbcTemplate.query("SELECT PR.ID, PR.CREATED_ON, PR.UPDATED_ON, PR.IS_COMPLETE, PR.EXPIRES_IN, PR.TOKEN, PR.USER_ID, U.USERNAME FROM PASSWORD_RESET PR LEFT JOIN USER U ON U.ID = PR.USER_ID WHERE PR.TOKEN = :token",
                        parameters, resetPasswordRowMapper);
        // The first matching row is returned, or null when the token is unknown.
        if (!CollectionUtils.isEmpty(resetPasswordTOList)) {
            return resetPasswordTOList.get(0);
        }
        return null;
    }

    /**
     * Update user password
     *
     * @param id               {@link String}
     * @param mwsPassword      {@link String}
     * @param aesPassword      {@link String}
     * @param aesSalt          {@link String}
     * @param activateUser     {@link Boolean}
     * @param passwordRetryCount   {@link Integer}
     * @return {@link Boolean}
     */
    @Override
    public boolean updatePassword(String id, String mwsPassword, String aesPassword, String aesSalt, boolean activateUser, int passwordRetryCount) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        parameters.addValue("password", mwsPassword);
        parameters.addValue("pwAes", aesPassword);
        parameters.addValue("saltAes", aesSalt);
        parameters.addValue("activateUser", activateUser);
        parameters.addValue("passwordRetryCount", passwordRetryCount);
        // Writes both password forms and the salt in one statement and sets the active flag and
        // retry count to the passed values; activateUser true with passwordRetryCount 0 re-enables
        // a user and clears the counter. Returns false when no user has the ID.
        int rowsAffected = namedParameterJdbcTemplate.update("UPDATE USER SET PASSWORD = :password, PASSWORD_AES = :pwAes, SALT_AES = :saltAes, IS_ACTIVE = :activateUser, PW_RETRY_COUNT = :passwordRetryCount WHERE ID = :id ", parameters);
        return rowsAffected >= 1;
    }

    /**
     * Update password reset token as completes
     *
     * @param id {@link String}
     * @return {@link Boolean}
     */
    @Override
    public boolean updatePasswordResetTokenAsComplete(String id) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate()
                .getDataSource());
        Calendar today = new GregorianCalendar();
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        // UPDATED_ON gets the current time in epoch milliseconds at the moment of completion.
        parameters.addValue("updatedOn", today.getTimeInMillis());
        parameters.addValue("isComplete", true);
        // The id is the row ID generated in savePasswordResetToken; passing the token string
        // instead matches nothing, updates no row and returns false.
        int rowsAffected = namedParameterJdbcTemplate.update("UPDATE PASSWORD_RESET SET UPDATED_ON = :updatedOn, IS_COMPLETE = :isComplete WHERE ID = :id",
                parameters);
        return rowsAffected >= 1;
    }

}
