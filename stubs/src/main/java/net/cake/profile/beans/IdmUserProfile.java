/*
 * Stand-in for the profile service's bean (not available here): the profiles of an IDM user.
 */
package net.cake.profile.beans;

import java.util.List;
import java.util.Map;

public class IdmUserProfile {

    private List<Map<String, Object>> profiles;

    public List<Map<String, Object>> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Map<String, Object>> profiles) {
        this.profiles = profiles;
    }
}
