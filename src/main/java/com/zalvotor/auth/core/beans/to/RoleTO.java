/*
 * Holds a role's id, name and permissions and turns them into a Role bean through role(); id and
 * name have setters only, so role() is how they are read back out.
 */
package com.zalvotor.auth.core.beans.to;

import com.zalvotor.beans.employee.Permissions;
import com.zalvotor.beans.employee.Role;

/**
 * Role TO object.
 */
public class RoleTO {

  private String id;

  private String name;

  private Permissions permissions;

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  public void setPermissions(Permissions permissions) {
    this.permissions = permissions;
  }

  /**
   * Builds a new Role on each call from the three fields as they stand at that moment.
   */
  public Role role() {
    Role role = new Role();
    role.setId(id);
    role.setName(name);
    role.setPermissions(getPermissions());
    return role;
  }
}
