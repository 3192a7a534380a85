// Stand-in for Paper's ProfileProperty (paper-api is not served here).
package com.destroystokyo.paper.profile;

public record ProfileProperty(String getName, String getValue, String getSignature) {
}
