/*
 * Fetches a POS admin user's salt and password together with the create, read, update, destroy and
 * special-action flags of the user's roles, given a username. One query joins USER, USER_ROLE and
 * ROLES, runs through a named-parameter template over the inherited DataSource, and is mapped by a
 * single shared row mapper.
 */
package com.zalvotor.auth.core.dao.impl;

import com.zalvotor.auth.core.beans.to.PosAdminUserTO;
import com.zalvotor.auth.core.dao.PosAdminDao;
import com.zalvotor.auth.core.dao.mapper.PosAdminUserRowMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PosAdminDaoImpl extends JdbcDaoSupport implements PosAdminDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(PosAdminDaoImpl.class);

    private static final String FIND_USER_WITH_USERNAME_ONLY = "Find user with username [{}] only";

    /**
     * The inner join yields one row per role linked to the user, so a user with no USER_ROLE entry
     * produces no row at all.
     */
    private static final String FETCH_USER_AND_ROLES = "SELECT U.SALT, U.PASSWORD, R.GRID_CREATE, R.GRID_READ,"
            + " R.GRID_UPDATE, R.GRID_DESTROY, R.SPECIAL_ACTION " + "FROM USER U, ROLES R, USER_ROLE UR  "
            + "WHERE U.USERNAME = :username AND U.ID = UR.USER_ID AND UR.ROLE_ID = R.ID";

    /**
     * A single mapper instance is reused by every call to this DAO.
     */
    private PosAdminUserRowMapper rowMapper = new PosAdminUserRowMapper();


    /*
     * (non-Javadoc)
     * 
     * @see com.zalvotor.auth.core.dao.PosAdminDao#getUserByUsername(java.lang.String)
     */
    @Override
    public PosAdminUserTO getUserByUsername(String username) {
        LOGGER.debug(FIND_USER_WITH_USERNAME_ONLY, username);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate()
                .getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        // queryForObject requires exactly one row. An unknown username or a user without any role
        // throws EmptyResultDataAccessException, and a user with two or more roles throws
        // IncorrectResultSizeDataAccessException; it never returns null.
        return namedParameterJdbcTemplate.queryForObject(FETCH_USER_AND_ROLES, parameters, rowMapper);
    }
}
