/*
 * Wraps a list of Spring Security OAuth2 client details for Jackson 1.x, which leaves out null
 * properties when writing and skips unknown properties when reading.
 */
package com.zalvotor.auth.core.beans;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.security.oauth2.provider.ClientDetails;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientDetailsList {

  private List<ClientDetails> clientDetailsList;

  public List<ClientDetails> getClientDetailsList() {
    // The list is created on first call, so callers never get null and can add to the returned
    // list directly.
    if (clientDetailsList == null) {
      clientDetailsList = new ArrayList<ClientDetails>();
    }
    return clientDetailsList;
  }

}
