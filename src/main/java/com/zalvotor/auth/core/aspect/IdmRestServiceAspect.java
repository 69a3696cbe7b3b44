package com.zalvotor.auth.core.aspect;

import com.zalvotor.auth.core.util.IDMTokenContainer;
import com.zalvotor.rest.client.transport.to.RestResponse;

import javax.annotation.PostConstruct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Aspect to handle IDM rest service response when it stops with 401.
 * 
 * Upon the occurrence of such behavior, the aspect will be removing the access
 * token from the token store.
 * 
 */
@Component
@Aspect
public class IdmRestServiceAspect {

	private static final Logger LOGGER = LoggerFactory.getLogger(IdmRestServiceAspect.class);

	@Autowired
	private IDMTokenContainer tokenStore;

	/**
	 * For notification purpose, let us log that the aspect has started.
	 */
	@PostConstruct
	public void init() {
		LOGGER.info("IdmRestServiceAspect has started");
	}

	/**
	 * Aspect to handle rest client util responses
	 * 
	 * Each rest client send call is logged with its method name and arguments,
	 * and a 401 response clears the access token from the token store.
	 */
	@AfterReturning(pointcut = "execution(com.zalvotor.rest.client.transport.to.RestResponse com.zalvotor.rest.client.util.RestClientUtil.send*(..)  )", returning = "result")
	public void invalidateTokenStore(JoinPoint joinPoint, Object result) {
		// Null results are skipped, so a null return never reaches the cast or the status check.
		if (result != null) {
			// The pointcut matches only send* methods declared to return RestResponse, so this
			// cast matches the declared type.
			RestResponse idmServiceResponse = (RestResponse) result;
			LOGGER.debug("Rest client utilization {} with params {}", joinPoint.getSignature().getName(),
					joinPoint.getArgs());
			// Only a 401 clears the token. Other status codes, and exceptions thrown by send*,
			// leave the stored token as it is, since @AfterReturning runs only on a normal return.
			if (401 == idmServiceResponse.getResponseCode()) {
				LOGGER.debug("Will be removing access token from the token store since response code is 401, {}",
						tokenStore);
				// The stored access token is set to null, so the token store no longer holds the
				// token the IDM service just refused.
				tokenStore.setAccessToken(null);
			}

		}
	}

}
