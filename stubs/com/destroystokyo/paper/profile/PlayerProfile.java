// Stand-in for Paper's PlayerProfile (paper-api is not served here): a player's profile properties.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlayerProfile {

    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(Collection<ProfileProperty> properties) {
        properties.forEach(this::setProperty);
    }

    public Set<ProfileProperty> getProperties() {
        return new HashSet<>(properties.values());
    }

    /** Replaces the property of the same name. */
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }
}
