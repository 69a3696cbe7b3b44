/*
 * Fetches an IDM user's profile from a remote profile service over REST and maps the JSON body to
 * IdmUserProfile. Each lookup formats a configured endpoint template, sends a GET with the shared
 * header map, and then checks the reply with validateRestResponse. A RestException becomes
 * ZalvotorAuthenticationException code 40330, and a bad status or a blank body becomes code 40310.
 */
package com.zalvotor.auth.core.service.impl;

import com.zalvotor.auth.core.security.ZalvotorAuthenticationException;
import com.zalvotor.auth.core.service.ProfileApiService;
import com.zalvotor.beans.util.JsonConverter;
import com.zalvotor.rest.client.exception.RestException;
import com.zalvotor.rest.client.transport.to.RestResponse;
import com.zalvotor.rest.client.util.RestClientUtil;

import java.text.MessageFormat;
import java.util.Map;

import javax.annotation.Resource;

import net.cake.profile.beans.IdmUserProfile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProfileApiServiceImpl implements ProfileApiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileApiServiceImpl.class);

    @Autowired
    @Qualifier("profileApiServiceRestClient")
    private RestClientUtil profileApiServiceRestClient;

    /**
     * MessageFormat template where {0} takes the IDM user id and {1} the account id; for example
     * users/{0}/accounts/{1} with ids u1 and a9 gives users/u1/accounts/a9.
     */
    @Value("${profile.api.get.profile.by.idm.user.and.account}")
    private String userProfileByIdmUserAndAccountEndpoint;

    /**
     * Template with a single {0} slot that is filled with the IDM user id.
     */
    @Value("${profile.api.get.profile.by.idm.user}")
    private String userProfileByIdmUserEndpoint;

    @Resource(name = "jsonHeaderMap")
    private Map<String, String> headerMap;

    /**
     * Return the user profile of the given IDM user in the given account from Profile service.
     */
    @Override
    public IdmUserProfile getProfileForIdmUser(String accountId, String idmUserId) {
        // The ids are passed user id first, then account id, which is the reverse of this method's
        // parameter order.
        String path = MessageFormat.format(userProfileByIdmUserAndAccountEndpoint, idmUserId, accountId);
        RestResponse restResponse;
        try {
            restResponse = profileApiServiceRestClient.sendGetRequest(path, headerMap);
        } catch (RestException e) {
            String error = MessageFormat.format("RestException thrown while retrieving profile of AccountId {0} and IDM User Id {1}", accountId, idmUserId);
            LOGGER.error(error, e);
            throw new ZalvotorAuthenticationException("40330", error, e);
        }
        // Only status 200 with a non-blank body passes; anything else throws before JSON
        // conversion is attempted.
        validateRestResponse(restResponse, 200);
        return JsonConverter.getObjectFromJson(restResponse.getResponse(), IdmUserProfile.class);
    }

    @Override
    public IdmUserProfile getProfileForIdmUser(String idmUserId) {
        String path = MessageFormat.format(userProfileByIdmUserEndpoint, idmUserId);
        RestResponse restResponse;
        try {
            restResponse = profileApiServiceRestClient.sendGetRequest(path, headerMap);
        } catch (RestException e) {
            String error = MessageFormat.format("RestException thrown while retrieving profile of IDM User Id {0}", idmUserId);
            LOGGER.error(error, e);
            throw new ZalvotorAuthenticationException("40330", error, e);
        }
        validateRestResponse(restResponse, 200);
        return JsonConverter.getObjectFromJson(restResponse.getResponse(), IdmUserProfile.class);
    }

    /**
     * Both conditions are checked together, so a 200 with a blank body fails just like a 500 does,
     * each with code 40310 and with the body and status in the message.
     */
    private void validateRestResponse(RestResponse restResponse, int validStatus) {
        int responseCode = restResponse.getResponseCode();
        String response = restResponse.getResponse();
        if (responseCode != validStatus || StringUtils.isBlank(response)) {
            String error = MessageFormat.format("No valid response from profile api for request - response {0} response code {1}", response, responseCode);
            throw new ZalvotorAuthenticationException("40310", error);
        }
    }

}
