/*
 * Stand-in for the Zalvotor beans library's user preferences (not available here):
 * an empty serializable bean, as auth-core only hands it on.
 */
package com.zalvotor.beans.user;

import java.io.Serializable;

public class Preferences implements Serializable {

    private static final long serialVersionUID = 1L;
}
