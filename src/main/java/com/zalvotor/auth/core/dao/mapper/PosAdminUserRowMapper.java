/*
 * Turns one row of a POS admin login query into a PosAdminUserTO holding password, salt and a set
 * of role names derived from five flag columns.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.beans.to.PosAdminUserTO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * The mapper for posadmin login.
 *
 */
public final class PosAdminUserRowMapper implements RowMapper<PosAdminUserTO> {

    @Override
    public PosAdminUserTO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        PosAdminUserTO posAdminUserTO = new PosAdminUserTO();
        posAdminUserTO.setPassword(resultSet.getString("PASSWORD"));
        posAdminUserTO.setSalt(resultSet.getString("SALT"));
        // A flag adds its role only when it equals exactly 1; 0, any other value, or SQL NULL
        // (read as 0) leaves it out. Example: GRID_READ = 1 and GRID_UPDATE = 1 with the rest 0
        // give {read, update}.
        Set<String> roles = new HashSet<String>();
        if (1 == resultSet.getInt("GRID_CREATE")) {
            roles.add("create");
        }
        if (1 == resultSet.getInt("GRID_READ")) {
            roles.add("read");
        }
        if (1 == resultSet.getInt("GRID_UPDATE")) {
            roles.add("update");
        }
        if (1 == resultSet.getInt("GRID_DESTROY")) {
            roles.add("destroy");
        }
        if (1 == resultSet.getInt("SPECIAL_ACTION")) {
            roles.add("special_action");
        }
        posAdminUserTO.setUserRoles(roles);
        return posAdminUserTO;
    }
}
