/*
 * Stand-in for the Zalvotor beans library's employee role (not available here):
 * only the members auth-core calls.
 */
package com.zalvotor.beans.employee;

import java.io.Serializable;

public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private Permissions permissions;

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }
}
