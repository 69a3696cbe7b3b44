/*
 * Holds only the IDM user id; Jackson ignores unknown JSON properties when it reads this class.
 */
package com.zalvotor.auth.core.beans.idm;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IdmUser implements Serializable {

  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
