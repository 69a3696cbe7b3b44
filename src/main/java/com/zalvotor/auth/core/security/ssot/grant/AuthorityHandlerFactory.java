package com.zalvotor.auth.core.security.ssot.grant;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.security.ssot.GrantedAuthorityHandler;
import com.zalvotor.auth.core.security.ssot.impl.DefaultGrantedAuthorityHandler;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@Deprecated
public class AuthorityHandlerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorityHandlerFactory.class);

    private static final String PRODUCT_TYPE_IS_INVALID = "Product Type is invalid";

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * A null product type gets the DefaultGrantedAuthorityHandler bean by type. Otherwise the bean
     * is looked up by a name derived from the product type. An unknown name becomes a
     * ZalvotorAuthenticationException with code 40520.
     */
    public GrantedAuthorityHandler getGrantedAuthorityHandler(String productType) {
        if (productType == null) {
            return applicationContext.getBean(DefaultGrantedAuthorityHandler.class);
        }
        try {
            return applicationContext.getBean(this.getBeanNameForProductEnum(productType), GrantedAuthorityHandler.class);
        } catch (final NoSuchBeanDefinitionException e) {
            LOGGER.warn(PRODUCT_TYPE_IS_INVALID, e);
            throw new ZalvotorAuthenticationException("40520", PRODUCT_TYPE_IS_INVALID);
        }
    }

    /**
     * Uses the ProductType enum (productType) to determine which Granted Authority Handler should be retrieved.
     * The format of the bean name must concatenate the enum with "GrantedAuthorityHandler".
     * Example: RMP is GrantedAuthorityHandler should be "rmpGrantedAuthorityHandler"
     * @param productType
     * @return the bean name that should be retrieved from the application context.
     */
    private String getBeanNameForProductEnum(String productType) {
        // The whole product type is lowercased, for example "RMP" gives
        // "rmpGrantedAuthorityHandler" and "PosAdmin" gives "posadminGrantedAuthorityHandler".
        return MessageFormat.format("{0}GrantedAuthorityHandler", productType.toLowerCase());
    }
}
