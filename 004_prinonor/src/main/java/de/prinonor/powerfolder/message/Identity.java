package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.MemberInfo;

/**
 * What a node tells about itself when it connects: who it is, its program and protocol version,
 * its operating system and the URL of the configuration it loaded.
 */
public class Identity extends Message {

    private static final long serialVersionUID = 100L;

    private final MemberInfo memberInfo;
    private final String programVersion;
    private final int protocolVersion;
    private final String operatingSystem;
    private final String configURL;

    public Identity(MemberInfo memberInfo, String programVersion,
        int protocolVersion, String operatingSystem, String configURL)
    {
        this.memberInfo = memberInfo;
        this.programVersion = programVersion;
        this.protocolVersion = protocolVersion;
        this.operatingSystem = operatingSystem;
        this.configURL = configURL;
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public String getProgramVersion() {
        return programVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    /**
     * @return the URL of the configuration the node loaded, null if none
     */
    public String getConfigURL() {
        return configURL;
    }

    @Override
    public String toString() {
        return "Identity of " + memberInfo + " (" + programVersion + ", protocol "
            + protocolVersion + ")";
    }
}
