/*
 * Base of the context tests: a static block makes the realm key pair and starts IdmStubServer. It
 * then publishes the server URL, the realm public key, the issuer list, the admin client secret
 * and the auto-approved client id as system properties, before any test instance exists and so
 * before the Spring context is built for it. Subclasses make their data with the helpers: client
 * registers an OAuth client, user and employee write a role row by SQL and a user through
 * ProfileDao, login puts an authenticated user in the security context, and grant takes the token
 * endpoint's path. The security context is cleared after each test.
 */
package com.zalvotor.auth.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvotor.auth.core.authorization.ZalvotorAuthorizationRequestManager;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.dao.store.CustomClientDetailsService;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;
import com.zalvotor.auth.core.token.CustomTokenServices;
import com.zalvotor.rest.client.auth.SignatureUtil;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import stub.server.IdmStubServer;

/**
 * Starts the library's own context against MariaDB, with the IDM/profile stand-in server in-process
 * and an RSA key of the tests as the IDM realm key. Fixtures are made with unique names.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:auth-core-context.xml")
public abstract class AbstractContextTest {

    /**
     * The first of the two issuers in zalvotor.idm.issuer.list below.
     */
    protected static final String ISSUER = "https://idm.test/realms/zalvotor";

    /**
     * Made once per JVM; the public half is published as zalvotor.idm.public.key, and the private
     * half stays with the tests.
     */
    protected static final KeyPair IDM_KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            IDM_KEYS = generator.generateKeyPair();
            // getResource returns null when idm-stub.json is not on the classpath, and the toURI
            // call then throws; that and any other failure in this block ends in the catch below.
            IdmStubServer idm = new IdmStubServer(new File(AbstractContextTest.class.getResource("/idm-stub.json").toURI()));
            // Port 0 is passed, and the port in use is read back with getPort after start, so the
            // URL below is built from it.
            idm.start(0);
            String url = "http://127.0.0.1:" + idm.getPort();
            System.setProperty("zalvotor.idm.url", url);
            // The IDM and the profile API share this one server URL.
            System.setProperty("profile.api.url", url);
            System.setProperty("zalvotor.idm.admin.client.secret", "test-admin-secret");
            // The key's standard encoded form, as Base64 text.
            System.setProperty("zalvotor.idm.public.key", Base64.encodeBase64String(IDM_KEYS.getPublic().getEncoded()));
            System.setProperty("zalvotor.idm.issuer.list", ISSUER + ", https://other.test/realms/zalvotor");
            // The fixed client id that the implicit-grant test registers.
            System.setProperty("zalvotor.autoapprove.clients", "trusted-app");
        } catch (Exception e) {
            // Rethrown unchecked, so class initialisation fails and every test of a subclass
            // errors instead of running with only part of the properties set.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected AuthenticationManager authenticationManager;

    @Autowired
    protected TokenGranter tokenGranter;

    @Autowired
    protected ZalvotorAuthorizationRequestManager authorizationRequestManager;

    @Autowired
    protected CustomClientDetailsService clientDetailsService;

    @Autowired
    protected CustomTokenServices tokenServices;

    @Autowired
    protected ProfileDao profileDao;

    @Autowired
    private DataSource dataSource;

    @After
    public void clearSecurityContext() {
        // login stores the authentication in the holder for the current thread; clearing it after
        // each test keeps one test's user out of the next.
        SecurityContextHolder.clearContext();
    }

    /** A call of a test that is to be refused. */
    protected interface Call {
        /**
         * Unlike Runnable it may throw checked exceptions, so lambdas can wrap calls that declare
         * them.
         */
        void run() throws Exception;
    }

    /** Asserts that the call is refused with the Zalvotor error code, and returns the refusal. */
    protected static ZalvotorAuthenticationException assertErrorCode(String code, Call call) throws Exception {
        // Only ZalvotorAuthenticationException is caught; any other exception leaves the method
        // and errors the test, and a call that returns normally reaches fail.
        try {
            call.run();
        } catch (ZalvotorAuthenticationException e) {
            // The exception message is the assertion message, so a wrong code shows what was
            // refused.
            assertEquals(e.getMessage(), code, e.getErrorCode());
            return e;
        }
        fail("expected " + code);
        // Not reached, as fail throws; the return satisfies the compiler.
        return null;
    }

    protected static String unique(String prefix) {
        // Prefix, a dash and the first eight characters of a random UUID, so rows left by earlier
        // runs on the same database do not clash.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    /** Registers an active client with the secret "secret" and the redirect uri http://app.test/cb. */
    protected CustomClientDetails client(String clientId, String grantTypes, String scopes, String resourceIds) {
        CustomClientDetails client = new CustomClientDetails(clientId, resourceIds, scopes, grantTypes, "ROLE_CLIENT",
                "http://app.test/cb");
        // Given in plain; CustomClientDetailsServiceTest shows the stored column holds another
        // value while loading returns the plain one.
        client.setClientSecret("secret");
        client.setName("App " + clientId);
        client.setActive(true);
        // getClientDetailsByUser finds clients by this owner id.
        client.setUserId("owner-" + clientId);
        clientDetailsService.addClientDetails(client);
        return client;
    }

    /** Creates a role with the permissions and an active user of it; the user's MWS password is sign(password, username). */
    protected AuthUser user(String username, String password, String pin, String merchantId, String... permissions)
            throws Exception {
        return employee(null, username, password, pin, merchantId, permissions);
    }

    /** As {@link #user}, with the employee pin by which the pin grant finds the user. */
    protected AuthUser employee(String employeePin, String username, String password, String pin, String merchantId,
            String... permissions) throws Exception {
        String roleId = unique("role");
        // Permissions become XML, one class element per name in argument order: orders.read and
        // orders.write give <permissions><class name="orders.read"/><class
        // name="orders.write"/></permissions>; no names give an empty permissions element.
        StringBuilder xml = new StringBuilder("<permissions>");
        for (String permission : permissions) {
            xml.append("<class name=\"").append(permission).append("\"/>");
        }
        // The role row is written before the user, whose ROLE_ID names it.
        jdbc().update("INSERT INTO ROLES (ID, MERCHANT_ID, NAME, PERMISSIONS) VALUES (?, ?, ?, ?)", roleId, merchantId,
                "Role " + roleId, xml.append("</permissions>").toString());
        String salt = unique("salt");
        // The MWS password is the password signed with the username; the AES signature and its
        // salt below store the same password a second way.
        AuthUser user = new AuthUser(username, SignatureUtil.sign(password, username), null, true, true, true, true);
        user.setId(unique("user"));
        user.setMerchantId(merchantId);
        user.setPin(pin);
        user.setRoleId(roleId);
        user.setEmployeePin(employeePin);
        user.setEmail(username + "@example.com");
        user.setAesSalt(salt);
        user.setAesPassword(SecurityContext.aesSignature(password, salt));
        profileDao.createNewUser(user);
        return user;
    }

    /** Authenticates the user authentication as the server's filter does and puts it in the security context. */
    protected Authentication login(Authentication userAuthentication) {
        // A refused authentication throws here and leaves the security context unchanged.
        Authentication authenticated = authenticationManager.authenticate(userAuthentication);
        SecurityContextHolder.getContext().setAuthentication(authenticated);
        return authenticated;
    }

    /** What the token endpoint does: the request from the request manager, then the composite granter. */
    protected OAuth2AccessToken grant(String grantType, String clientId, String... parameters) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("grant_type", grantType);
        map.put("client_id", clientId);
        // Parameters come as key, value pairs: grant("password", app, "username", u, "password",
        // "pw") gives grant_type=password, client_id=app, username=u, password=pw. An odd count
        // throws on the last key, and a pair can override grant_type or client_id.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return tokenGranter.grant(grantType, authorizationRequestManager.createAuthorizationRequest(map));
    }
}
