/*
 * Looks up a merchant passcode record by matching both the passcode and the merchant PIN in
 * MERCHANT_PASSCODE. The lookup builds a named-parameter query over the DataSource inherited from
 * JdbcDaoSupport, binds both values, and copies each result row into a MerchantPasscodeTO. It
 * returns the first mapped row, or null when nothing matches.
 */
package com.zalvotor.auth.core.dao.impl;

import com.zalvotor.auth.core.beans.to.MerchantPasscodeTO;
import com.zalvotor.auth.core.dao.PasscodeDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PasscodeDaoImpl extends JdbcDaoSupport implements PasscodeDao {

    /**
     * The :passcode and :pin placeholders are filled from the MapSqlParameterSource keys of the
     * same names. There is no ORDER BY, so when several rows match, the database decides which one
     * comes first.
     */
    public static final String GET_MERCHANT_PASSCODE = "SELECT MP.ID, MP.PASSCODE, MP.MERCHANT_PIN, MP.MERCHANT_ID, MP.EXPIRES_ON, MP.IS_ACTIVE, "
            + "MP.NUMBER_OF_USAGE " + "FROM MERCHANT_PASSCODE MP " + "WHERE PASSCODE = :passcode AND MERCHANT_PIN = :pin";

    private static final Logger LOGGER = LoggerFactory.getLogger(PasscodeDaoImpl.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvotor.auth.core.dao.PasscodeDao#getMerchantPasscode(java.lang. String, java.lang.String)
     */
    @Override
    public MerchantPasscodeTO getMerchantPasscode(String passcode, String pin) {
        LOGGER.debug("Get merchant passcode for given passcode and pin");
        // A new named-parameter template wraps the inherited JdbcTemplate's DataSource on every
        // call, so a DataSource must be configured on this DAO before it is used.
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate()
                .getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("passcode", passcode);
        parameters.addValue("pin", pin);
        List<MerchantPasscodeTO> merchantPasscodeTOList = namedParameterJdbcTemplate.query(GET_MERCHANT_PASSCODE,
                parameters, new RowMapper<MerchantPasscodeTO>() {

                    @Override
                    public MerchantPasscodeTO mapRow(ResultSet rs, int rowNum) throws SQLException {
                        MerchantPasscodeTO merchantPasscodeTO = new MerchantPasscodeTO();
                        merchantPasscodeTO.setId(rs.getString("ID"));
                        // getBoolean and getInt turn SQL NULL into false and 0, so a NULL
                        // IS_ACTIVE reads as inactive and a NULL usage count reads as 0.
                        merchantPasscodeTO.setActive(rs.getBoolean("IS_ACTIVE"));
                        // getLong returns 0 for SQL NULL, so wasNull is checked right after it to
                        // keep a missing expiry as null rather than 0.
                        long expiresOn = rs.getLong("EXPIRES_ON");
                        merchantPasscodeTO.setExpiresOn(rs.wasNull() ? null : expiresOn);
                        merchantPasscodeTO.setNumberOfUsage(rs.getInt("NUMBER_OF_USAGE"));
                        merchantPasscodeTO.setPin(rs.getString("MERCHANT_PIN"));
                        merchantPasscodeTO.setMerchantId(rs.getString("MERCHANT_ID"));
                        merchantPasscodeTO.setPasscode(rs.getString("PASSCODE"));
                        return merchantPasscodeTO;
                    }
                });

        // With no match the caller gets null; with several matches only the first mapped row is
        // returned.
        if (merchantPasscodeTOList != null && !merchantPasscodeTOList.isEmpty()) {
            return merchantPasscodeTOList.get(0);
        } else {
            return null;
        }
    }

}
