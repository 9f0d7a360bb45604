package de.prinonor.powerfolder.util;

/**
 * Social networks where links can be shared.
 */
public enum SocialNetwork {
    FACEBOOK,
    TWITTER,
    LINKEDIN,
    YAMMER
}
