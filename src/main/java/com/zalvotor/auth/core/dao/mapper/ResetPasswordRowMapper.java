/*
 * Copies one row of a reset password query into a ResetPasswordTO by column label, one field per
 * column.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.beans.to.ResetPasswordTO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * The mapper for reset password.
 *
 */
public final class ResetPasswordRowMapper implements RowMapper<ResetPasswordTO> {

    @Override
    public ResetPasswordTO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        ResetPasswordTO resetPasswordTO = new ResetPasswordTO();
        resetPasswordTO.setId(resultSet.getString("ID"));
        // SQL NULL reads as 0 for the timestamps and EXPIRES_IN and as false for IS_COMPLETE, so a
        // missing value cannot be told apart from those defaults.
        resetPasswordTO.setCreatedOn(resultSet.getLong("CREATED_ON"));
        resetPasswordTO.setUpdatedOn(resultSet.getLong("UPDATED_ON"));
        resetPasswordTO.setComplete(resultSet.getBoolean("IS_COMPLETE"));
        resetPasswordTO.setExpiresIn(resultSet.getInt("EXPIRES_IN"));
        resetPasswordTO.setToken(resultSet.getString("TOKEN"));
        resetPasswordTO.setUserId(resultSet.getString("USER_ID"));
        resetPasswordTO.setUserName(resultSet.getString("USERNAME"));
        return resetPasswordTO;
    }
}
