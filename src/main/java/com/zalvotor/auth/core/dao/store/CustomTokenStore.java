/*
 * Persists OAuth2 access and refresh tokens through JDBC on top of Spring's JdbcTokenStore. Each
 * access-token row also gets USER_ID and CLIENT_ID columns, so tokens can be found by client or by
 * user. The constructor points the inherited SQL at the OAUTH_ACCESS_TOKEN and OAUTH_REFRESH_TOKEN
 * tables, while the overridden methods run their own statements through a JdbcTemplate on the same
 * DataSource. Rows are keyed by what extractTokenKey derives from the raw token value, so callers
 * pass raw values everywhere except removeToken. Reads return null instead of throwing when no row
 * matches, and a row that fails to deserialize is deleted.
 */
package com.zalvotor.auth.core.dao.store;

import com.zalvotor.auth.core.beans.to.TokenTO;
import com.zalvotor.auth.core.dao.DaoConstant;
import com.zalvotor.auth.core.dao.mapper.SafeAccessTokenRowMapper;
import com.zalvotor.auth.core.dao.mapper.UserTokensRowMapper;
import com.zalvotor.auth.core.security.ZalvotorAuthentication;
import com.zalvotor.auth.core.security.SecurityContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;
import org.springframework.security.oauth2.provider.token.DefaultAuthenticationKeyGenerator;
import org.springframework.security.oauth2.provider.token.JdbcTokenStore;

public class CustomTokenStore extends JdbcTokenStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomTokenStore.class);

	private final JdbcTemplate jdbcTemplate;

	/**
	 * A copy is kept here so storeAccessToken can compute AUTHENTICATION_ID. It must match the
	 * superclass's generator, or inherited lookups by authentication would miss rows written here.
	 */
	private AuthenticationKeyGenerator authenticationKeyGenerator = new DefaultAuthenticationKeyGenerator();

	private SafeAccessTokenRowMapper safeAccessTokenRowMapper;

	private UserTokensRowMapper userTokensRowMapper;

	public CustomTokenStore(final DataSource dataSource) {

		super(dataSource);
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		// Replacing the inherited statements makes inherited operations, such as removeAccessToken
		// and lookup by authentication, use these table and column names.
		super.setInsertAccessTokenSql("INSERT INTO OAUTH_ACCESS_TOKEN (TOKEN_ID, TOKEN, AUTHENTICATION_ID, USERNAME, USER_ID, CLIENT_ID, AUTHENTICATION, REFRESH_TOKEN) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		super.setSelectAccessTokenSql("SELECT TOKEN_ID, TOKEN FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?");
		super.setDeleteAccessTokenSql("DELETE FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?");
		super.setInsertRefreshTokenSql("INSERT INTO OAUTH_REFRESH_TOKEN (TOKEN_ID, TOKEN, AUTHENTICATION) VALUES (?, ?, ?)");
		super.setSelectRefreshTokenSql("SELECT TOKEN_ID, TOKEN FROM OAUTH_REFRESH_TOKEN WHERE TOKEN_ID = ?");
		super.setDeleteRefreshTokenSql("DELETE FROM OAUTH_REFRESH_TOKEN WHERE TOKEN_ID = ?");
		super.setSelectAccessTokenAuthenticationSql("SELECT TOKEN_ID, AUTHENTICATION FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?");
		super.setSelectRefreshTokenAuthenticationSql("SELECT TOKEN_ID, AUTHENTICATION FROM OAUTH_REFRESH_TOKEN WHERE TOKEN_ID = ?");
		super.setSelectAccessTokenFromAuthenticationSql(
				"SELECT TOKEN_ID, TOKEN FROM OAUTH_ACCESS_TOKEN WHERE AUTHENTICATION_ID = ?");
		super.setDeleteAccessTokenFromRefreshTokenSql(
				"DELETE FROM OAUTH_ACCESS_TOKEN WHERE REFRESH_TOKEN = ?");
		this.safeAccessTokenRowMapper = new SafeAccessTokenRowMapper(jdbcTemplate);
		this.userTokensRowMapper = new UserTokensRowMapper();
	}

	/**
	 * Sets the generator on both the superclass and this class so both derive the same
	 * AUTHENTICATION_ID; setting only the superclass would leave storeAccessToken on the default
	 * generator.
	 */
	@Override
	public void setAuthenticationKeyGenerator(AuthenticationKeyGenerator authenticationKeyGenerator) {

		super.setAuthenticationKeyGenerator(authenticationKeyGenerator);
		this.authenticationKeyGenerator = authenticationKeyGenerator;
	}

	/**
	 * Binds eight parameters in column order: the token and the authentication as BLOBs through
	 * SqlLobValue, and the rest as VARCHAR. USERNAME is null for client-only authentications. When
	 * there is no refresh token, REFRESH_TOKEN gets extractTokenKey(null).
	 */
	@Override
	public void storeAccessToken(final OAuth2AccessToken token, final OAuth2Authentication authentication) {

		String refreshToken = null;
		if (token.getRefreshToken() != null) {
			refreshToken = token.getRefreshToken().getValue();
		}
		jdbcTemplate.update("INSERT INTO OAUTH_ACCESS_TOKEN (TOKEN_ID, TOKEN, AUTHENTICATION_ID, USERNAME, USER_ID, CLIENT_ID, AUTHENTICATION, REFRESH_TOKEN) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { extractTokenKey(token.getValue()), new SqlLobValue(serializeAccessToken(token)),
						authenticationKeyGenerator.extractKey(authentication),
						authentication.isClientOnly() ? null : authentication.getName(),
						getUserFromOAuthContext(authentication), authentication.getAuthorizationRequest().getClientId(),
						new SqlLobValue(serializeAuthentication(authentication)), extractTokenKey(refreshToken) },
				new int[] { Types.VARCHAR, Types.BLOB, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.BLOB, Types.VARCHAR });
	}

	/**
	 * A ZalvotorAuthentication supplies its own id. Any other case falls back to
	 * SecurityContext.userId(), including a client-only grant, where the user authentication is
	 * absent and instanceof is false.
	 */
	private String getUserFromOAuthContext(final OAuth2Authentication oAuth2Authentication) {

		final Authentication authentication = oAuth2Authentication.getUserAuthentication();
		if (authentication instanceof ZalvotorAuthentication) {
			return ((ZalvotorAuthentication) authentication).getId();
		}
		return SecurityContext.userId();
	}

	/**
	 * Deserializes column 2 (TOKEN) of the row keyed by the derived token id. If no row matches,
	 * it logs and returns null. If deserialization throws IllegalArgumentException, it deletes the
	 * row with the inherited removeAccessToken, passing the raw value, and also returns null.
	 */
	@Override
	public OAuth2AccessToken readAccessToken(final String tokenValue) {
		final String encryptedTokenId = extractTokenKey(tokenValue);
		LOGGER.debug("Reading access token for [{}]", encryptedTokenId);
		OAuth2AccessToken accessToken = null;
		try {
			accessToken = jdbcTemplate.queryForObject("SELECT TOKEN_ID, TOKEN FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?",
					new RowMapper<OAuth2AccessToken>() {
						@Override
						public OAuth2AccessToken mapRow(final ResultSet rs, final int rowNum) throws SQLException {
							return deserializeAccessToken(rs.getBytes(2));
						}
					}, encryptedTokenId);
		} catch (EmptyResultDataAccessException e) {
			final String msg = MessageFormat.format("Failed to find access token for token {0}", encryptedTokenId);
			LOGGER.error(msg, e);
		} catch (IllegalArgumentException e) {
			final String msg = MessageFormat.format("Failed to de-serialize access token for {0}", encryptedTokenId);
			LOGGER.error(msg, e);
			removeAccessToken(tokenValue);
		}
		return accessToken;
	}

	/**
	 * Rewrites only the TOKEN blob; the authentication, user and client columns keep their stored
	 * values, and an unknown key updates nothing.
	 */
	public void updateAccessToken(final OAuth2AccessToken token) {
		final String tokenId = extractTokenKey(token.getValue());
		LOGGER.debug("Updating oauth2 access token with token id [{}]", tokenId);
		jdbcTemplate.update("UPDATE OAUTH_ACCESS_TOKEN SET TOKEN = ? WHERE TOKEN_ID = ?",
				new Object[] { new SqlLobValue(serializeAccessToken(token)), tokenId },
				new int[] { Types.BLOB, Types.VARCHAR });

	}

	/**
	 * Uses the same lookup and failure handling as readAccessToken, but deserializes the
	 * AUTHENTICATION column; a corrupt row is still removed from OAUTH_ACCESS_TOKEN.
	 */
	@Override
	public OAuth2Authentication readAuthentication(final String token) {
		final String encryptedTokenId = extractTokenKey(token);
		LOGGER.debug("Reading oauth2 authentication object for [{}]", encryptedTokenId);
		OAuth2Authentication authentication = null;
		try {
			authentication = jdbcTemplate.queryForObject(
					"SELECT TOKEN_ID, AUTHENTICATION FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?",
					new RowMapper<OAuth2Authentication>() {
						@Override
						public OAuth2Authentication mapRow(final ResultSet rs, final int rowNum) throws SQLException {
							return deserializeAuthentication(rs.getBytes(2));
						}
					}, encryptedTokenId);
		} catch (EmptyResultDataAccessException e) {
			final String msg = MessageFormat.format("Failed to find oauth2 authentication for token {0}", encryptedTokenId);
			LOGGER.error(msg, e);
		} catch (IllegalArgumentException e) {
			final String msg = MessageFormat.format("Failed to de-serialize oauth2 authentication for {0}", encryptedTokenId);
			LOGGER.error(msg, e);
			removeAccessToken(token);
		}
		return authentication;
	}

	/**
	 * Always throws, so tokens have to be found by client id or by user id instead.
	 */
	@Override
	public Collection<OAuth2AccessToken> findTokensByUserName(final String userName) {

		throw new UnsupportedOperationException("Fetching tokens by username is invalid, since username alone is not constitute an identity");
	}

	/**
	 * Returns every access token stored for clientId, in an empty list when none exist;
	 * safeAccessTokenRowMapper builds each entry.
	 */
	@Override
	public Collection<OAuth2AccessToken> findTokensByClientId(final String clientId) {
		List<OAuth2AccessToken> accessTokens = new ArrayList<OAuth2AccessToken>();
		try {
			accessTokens = jdbcTemplate.query("SELECT TOKEN_ID, TOKEN FROM OAUTH_ACCESS_TOKEN WHERE CLIENT_ID = ?",
					safeAccessTokenRowMapper, clientId);
		} catch (EmptyResultDataAccessException e) {
			LOGGER.info("Failed to find access token for clientId [{}]", clientId, e);
		}
		// Need to ensure that null objects are not returned
		accessTokens = removeNulls(accessTokens);
		return accessTokens;
	}

	/**
	 * Binds clientId and then userId into the shared query. No match returns null; more than one
	 * matching row makes queryForObject throw IncorrectResultSizeDataAccessException, which is not
	 * caught here.
	 */
	public OAuth2AccessToken findToken(final String clientId, final String userId) {

		LOGGER.debug("Fetch oauth2 access token object granted for client Id [{}] by user [{}]", clientId, userId);
		OAuth2AccessToken accessToken = null;
		try {
			accessToken = jdbcTemplate.queryForObject(DaoConstant.ACCESS_TOKEN_FOR_THE_CLIENT_GRANTED_BY_USER,
					safeAccessTokenRowMapper, clientId, userId);
		} catch (EmptyResultDataAccessException e) {
			LOGGER.warn("Failed to find access token for clientId [{}]", clientId, e);
		}
		return accessToken;
	}

	/**
	 * Copies the non-null entries into a new list in their original order, for example [a, null,
	 * b] becomes [a, b]. The argument itself must not be null.
	 */
	public List<OAuth2AccessToken> removeNulls(final List<OAuth2AccessToken> accessTokens) {

		List<OAuth2AccessToken> oAuth2AccessTokens = new ArrayList<OAuth2AccessToken>();
		for (OAuth2AccessToken accessToken : accessTokens) {
			if (accessToken != null) {
				oAuth2AccessTokens.add(accessToken);
			}
		}
		return oAuth2AccessTokens;
	}

	/**
	 * The inner join on CLIENT_ID leaves out any token whose client has no OAUTH_CLIENT_DETAILS
	 * row. Each result carries the stored token key as ID, plus the client's NAME and SCOPE.
	 */
	public List<TokenTO> getAccessTokensOfUser(final String userId) {

		LOGGER.info("Get access tokens for user with id [{}]", userId);
		return jdbcTemplate.query("SELECT T.TOKEN_ID AS ID, C.NAME, C.SCOPE FROM OAUTH_ACCESS_TOKEN T, OAUTH_CLIENT_DETAILS C WHERE T.CLIENT_ID = C.CLIENT_ID AND T.USER_ID = ?",
				userTokensRowMapper, userId);
	}

	/**
	 * Unlike removeAccessToken, this takes the already derived key, such as an ID from
	 * getAccessTokensOfUser, and binds it as given; an unknown key deletes nothing.
	 */
	public void removeToken(final String hashedTokenId) {

		jdbcTemplate.update("DELETE FROM OAUTH_ACCESS_TOKEN WHERE TOKEN_ID = ?", new Object[] { hashedTokenId });

	}

}
