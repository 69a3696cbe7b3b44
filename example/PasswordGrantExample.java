/*
 * Boots the auth-core Spring context, stores a new OAuth client and a new user, then asks the
 * context's TokenGranter for a password-grant token and prints it. The client and user are written
 * through the context's own beans, CustomClientDetailsService and ProfileDao, so the grant reads
 * them back from the same store. The authorization request is built by
 * ZalvotorAuthorizationRequestManager from the parameter map a token endpoint would receive. The
 * context is closed in the finally block even when a step throws.
 */
import com.zalvotor.auth.core.authorization.ZalvotorAuthorizationRequestManager;
import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.dao.ProfileDao;
import com.zalvotor.auth.core.dao.store.CustomClientDetailsService;
import com.zalvotor.auth.core.security.SecurityContext;
import com.zalvotor.auth.core.security.oauth.client.CustomClientDetails;
import com.zalvotor.rest.client.auth.SignatureUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.TokenGranter;

/**
 * Starts auth-core's context against MariaDB, registers a client, creates a user and gets an access token for it
 * with the password grant, as the token endpoint does. See the README for the command that runs it.
 */
public class PasswordGrantExample {

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("auth-core-context.xml");
        try {
            // The first 8 characters of a random UUID make the client id and username new on each
            // run, so repeated runs do not reuse an earlier run's names.
            String suffix = UUID.randomUUID().toString().substring(0, 8);

            // Resource ids and redirect uris are null; the grant types include password, which the
            // grant call below uses.
            CustomClientDetails client = new CustomClientDetails("example-app-" + suffix, null, "read",
                    "password,refresh_token", "ROLE_CLIENT", null);
            client.setClientSecret("example-secret");
            client.setName("Example App");
            client.setActive(true);
            context.getBean(CustomClientDetailsService.class).addClientDetails(client);

            String username = "example-user-" + suffix;
            String salt = UUID.randomUUID().toString();
            // The same plain password is stored in two forms: signed with the username as the
            // user's password, and AES-encrypted under the random salt as aesPassword.
            AuthUser user = new AuthUser(username, SignatureUtil.sign("example-password", username), null, true, true,
                    true, true);
            user.setId(UUID.randomUUID().toString());
            user.setMerchantId("example-merchant");
            user.setAesSalt(salt);
            user.setAesPassword(SecurityContext.aesSignature("example-password", salt));
            context.getBean(ProfileDao.class).createNewUser(user);

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("grant_type", "password");
            parameters.put("client_id", client.getClientId());
            parameters.put("username", username);
            parameters.put("password", "example-password");
            // The grant type "password" is passed both as the grant argument and inside the
            // parameter map that builds the authorization request.
            OAuth2AccessToken token = context.getBean(TokenGranter.class).grant("password",
                    context.getBean(ZalvotorAuthorizationRequestManager.class).createAuthorizationRequest(parameters));

            System.out.println("access_token=" + token.getValue() + " refresh_token=" + token.getRefreshToken().getValue()
                    + " expires_in=" + token.getExpiresIn() + " scope=" + token.getScope());
        } finally {
            context.close();
        }
    }
}
