package de.prinonor.powerfolder.server.directory;

/**
 * DN attribute types with their LDAP codes.
 * 
 */
enum DnAttributeType {
    /**
     * Codes are the attribute keys of DN components, such as "ou".
     */
    DOMAIN_COMPONENT("dc"), ORGANIZATIONAL_UNIT(
        "ou"), ORGANIZATION("o");

    private final String code;

    DnAttributeType(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }

}
