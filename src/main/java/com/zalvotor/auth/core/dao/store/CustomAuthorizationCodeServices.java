/*
 * Keeps the superclass's authorization code handling but points its select, insert and delete at
 * the OAUTH_CODE table with CODE and AUTHENTICATION columns.
 */
package com.zalvotor.auth.core.dao.store;

import javax.sql.DataSource;

import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;

/**
 * Overrides the default SQL's to use custom queries.
 */
public class CustomAuthorizationCodeServices extends JdbcAuthorizationCodeServices {

    public CustomAuthorizationCodeServices(DataSource dataSource) {
        super(dataSource);

        // Each setter replaces the superclass default for that statement.
        setSelectAuthenticationSql("SELECT CODE, AUTHENTICATION FROM OAUTH_CODE WHERE CODE = ?");
        setInsertAuthenticationSql("INSERT INTO OAUTH_CODE (CODE, AUTHENTICATION) VALUES (?, ?)");
        setDeleteAuthenticationSql("DELETE FROM OAUTH_CODE WHERE CODE = ?");
    }
}
