/*
 * Extends Spring's BaseClientDetails, which turns the comma-separated constructor arguments into
 * sets, and adds four plain fields that Spring does not know about.
 */
package com.zalvotor.auth.core.security.oauth.client;

import org.springframework.security.oauth2.provider.BaseClientDetails;

/**
 * Client details with the Zalvotor fields: the owning user, the application name, the active flag and the row id.
 */
public class CustomClientDetails extends BaseClientDetails {

    private String userId;

    private String name;

    /**
     * A Boolean, so it is null until set; the example sets it to true before storing the client.
     */
    private Boolean active;

    /**
     * The row id is separate from clientId; the client insert writes both the ID and CLIENT_ID
     * columns.
     */
    private String id;

    public CustomClientDetails(String clientId, String resourceIds, String scopes, String grantTypes,
            String authorities, String redirectUris) {
        super(clientId, resourceIds, scopes, grantTypes, authorities, redirectUris);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
