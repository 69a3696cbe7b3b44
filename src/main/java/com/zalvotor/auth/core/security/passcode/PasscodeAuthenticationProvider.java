/*
 * Authenticates a passcode and pin pair against stored merchant passcode records. authenticate
 * looks the pair up through PasscodeDao and rejects a missing or inactive record. It then
 * completes the incoming PasscodeAuthenticationToken itself: it adds the configured authority,
 * attaches the record as details and marks the token authenticated. The DAO and the authority key
 * come from setters, and afterPropertiesSet refuses to start without the key.
 */
package com.zalvotor.auth.core.security.passcode;

import com.zalvotor.auth.core.beans.to.MerchantPasscodeTO;
import com.zalvotor.auth.core.dao.PasscodeDao;
import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;

/**
 * Zalvotor standard Authentication Provider using passcode to authenticate user.
 * <p/>
 * Supports the PasscodeAuthenticationToken
 */
public class PasscodeAuthenticationProvider implements AuthenticationProvider, InitializingBean, Ordered {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasscodeAuthenticationProvider.class);
    private PasscodeDao passcodeDao;
    private String passcodeBasedAuthoritiesKey;

    /**
     * The authentication manager routes only PasscodeAuthenticationToken and its subclasses to
     * this provider.
     */
    public boolean supports(Class<?> authentication) {
        return PasscodeAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    public void afterPropertiesSet() {
        Assert.state(passcodeBasedAuthoritiesKey != null, "Passcode based authorities key should be provided");
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        LOGGER.debug("Starting passcode based authentication");
        PasscodeAuthenticationToken passcodeAuthenticationToken = (PasscodeAuthenticationToken) authentication;

        String passcode = passcodeAuthenticationToken.getPasscode();
        String pin = passcodeAuthenticationToken.getPin();

        // The lookup uses passcode and pin together; a null result means no matching record and is
        // handled by the check below.
        MerchantPasscodeTO merchantPasscodeTO = passcodeDao.getMerchantPasscode(passcode, pin);

        verifyPasscodeIsValid(passcode, merchantPasscodeTO);

        // The caller's token object is changed and returned, so that same instance becomes the
        // authenticated one; this runs only after verification has passed.
        passcodeAuthenticationToken.addAuthority(passcodeBasedAuthoritiesKey);
        passcodeAuthenticationToken.setDetails(merchantPasscodeTO);
        passcodeAuthenticationToken.setAuthenticated(true);
        return passcodeAuthenticationToken;
    }

    private void verifyPasscodeIsValid(String passcode, MerchantPasscodeTO merchantPasscodeTO) {
        // There are two failure cases with separate codes: no record ("40090"), and a record whose
        // active flag is false ("40100"). Only the inactive case is logged before throwing.
        if (merchantPasscodeTO == null) {
            String msg = MessageFormat.format("Passcode [{0}] is not found. Contact Zalvotor Operation Team For More Information",
                                              passcode);
            throw new ZalvotorAuthenticationException("40090", msg);
        } else {
            if (!merchantPasscodeTO.getActive()) {
                String msg = MessageFormat.format(
                        "Passcode [{0}] is not active. May be passcode already used. Contact Zalvotor Operation Team For More Information",
                        passcode);
                LOGGER.warn(msg);
                throw new ZalvotorAuthenticationException("40100", msg);
            }
        }
    }

    public void setPasscodeBasedAuthoritiesKey(String passcodeBasedAuthoritiesKey) {
        this.passcodeBasedAuthoritiesKey = passcodeBasedAuthoritiesKey;
    }

    public void setPasscodeDao(PasscodeDao passcodeDao) {
        this.passcodeDao = passcodeDao;
    }
}
