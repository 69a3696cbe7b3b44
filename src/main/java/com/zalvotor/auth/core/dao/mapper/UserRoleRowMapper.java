/*
 * Builds a RoleTO from the ROLE, ROLE_NAME and PERMISSIONS columns of one row, the same role
 * mapping MerchantUserRowMapper applies inline.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.beans.to.RoleTO;
import com.zalvotor.beans.employee.Permissions;
import com.zalvotor.beans.util.XmlConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * The mapper for Role.
 *
 */
public class UserRoleRowMapper implements RowMapper<RoleTO> {


    @Override
    public RoleTO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        RoleTO roleTO = new RoleTO();
        roleTO.setId(resultSet.getString("ROLE"));
        roleTO.setName(resultSet.getString("ROLE_NAME"));
        // Only a non-blank PERMISSIONS value is parsed as XML into Permissions; a null or
        // whitespace-only value leaves the permissions unset.
        if (StringUtils.isNotBlank(resultSet.getString("PERMISSIONS"))) {
            String permissions = resultSet.getString("PERMISSIONS");
            Permissions permissionsType = XmlConverter.getObjectFromXml(permissions, Permissions.class);
            roleTO.setPermissions(permissionsType);
        }
        return roleTO;
    }
}
