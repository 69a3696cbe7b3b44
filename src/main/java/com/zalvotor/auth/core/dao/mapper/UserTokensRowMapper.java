/*
 * Maps one row of a user token listing into a TokenTO with its ID and SCOPE, taking the client
 * name from the NAME column.
 */
package com.zalvotor.auth.core.dao.mapper;

import com.zalvotor.auth.core.beans.to.TokenTO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * The mapper for user tokens.
 *
 */
public final class UserTokensRowMapper implements RowMapper<TokenTO> {

    @Override
    public TokenTO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        TokenTO tokenTO = new TokenTO();
        tokenTO.setId(resultSet.getString("ID"));
        tokenTO.setClientName(resultSet.getString("NAME"));
        tokenTO.setScope(resultSet.getString("SCOPE"));
        return tokenTO;
    }
}
