/*
 * Builds a MerchantUserTO from one row of a user query by column label, so the query must expose
 * columns with these names, and attaches a RoleTO built from the same row. The PERMISSIONS column
 * holds XML that XmlConverter turns into a Permissions object; a null, empty or whitespace-only
 * value leaves the role without permissions.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.beans.to.RoleTO;
import com.zalvotor.beans.employee.Permissions;
import com.zalvotor.beans.util.XmlConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * The mapper for MerchantUser.
 *
 */
public final class MerchantUserRowMapper implements RowMapper<MerchantUserTO> {

    @Override
    public MerchantUserTO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        MerchantUserTO userTO = new MerchantUserTO();
        userTO.setUserId(resultSet.getString("ID"));
        userTO.setUsername(resultSet.getString("USERNAME"));
        userTO.setEmail(resultSet.getString("EMAIL"));
        userTO.setPassword(resultSet.getString("PASSWORD"));
        userTO.setActive(resultSet.getBoolean("IS_ACTIVE"));
        userTO.setMerchantId(resultSet.getString("MERCHANT_ID"));
        userTO.setSalt(resultSet.getString("SALT"));
        // Numeric getters return 0 for SQL NULL, so a missing retry count or last login date reads
        // as 0.
        userTO.setPwRetryCount(resultSet.getInt("PW_RETRY_COUNT"));
        userTO.setEncryptedPassword(resultSet.getString("PASSWORD_MWS"));
        RoleTO roleTO = new RoleTO();
        roleTO.setId(resultSet.getString("ROLE"));
        roleTO.setName(resultSet.getString("ROLE_NAME"));
        if (StringUtils.isNotBlank(resultSet.getString("PERMISSIONS"))) {
            String permissions = resultSet.getString("PERMISSIONS");
            Permissions permissionsType = XmlConverter.getObjectFromXml(permissions, Permissions.class);
            roleTO.setPermissions(permissionsType);
        }
        // The role is always attached, even when ROLE and ROLE_NAME are null.
        userTO.setRoleTO(roleTO);
        userTO.setLastLoginDate(resultSet.getLong("LAST_LOGIN_DATE"));
        userTO.setPin(resultSet.getString("PIN"));
        return userTO;
    }
}
