package de.prinonor.powerfolder.server.license;

import java.util.Arrays;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Stand-in for the client of the maker's licence service, which cannot be reached from this
 * build: it keeps the credentials it is given, but the service always refuses - the connection
 * check fails, no report is taken, and every report stays due. Like {@link LicenseKeyManager}, it
 * verifies no key.
 */
public class LicenseServiceClient extends LicenseKeyManager implements LicenseService {

    private static final String REFUSED = "The licence service is not available";

    private String username;
    private char[] password;
    private String lastError;

    public LicenseServiceClient(String username, char[] password) {
        setCredentials(username, password);
    }

    @Override
    public boolean checkConnection() {
        lastError = REFUSED;
        return false;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public boolean hasCredentials(String username, char[] password) {
        return this.username != null && this.username.equals(username)
            && Arrays.equals(this.password, password);
    }

    @Override
    public void setCredentials(String username, char[] password) {
        this.username = username;
        this.password = password != null ? password.clone() : null;
    }

    @Override
    public boolean isLicenseReportDue() {
        return true;
    }

    @Override
    public boolean isUsageReportDue() {
        return true;
    }

    @Override
    public boolean uploadLicenseReport(ServerServices database, MemberInfo node,
        ServerInfo server)
    {
        lastError = REFUSED;
        return false;
    }

    @Override
    public boolean uploadUsageReport(ServerServices database, MemberInfo node,
        ServerInfo server)
    {
        lastError = REFUSED;
        return false;
    }

    @Override
    public boolean uploadOnlyOfficeReport(ServerServices database, MemberInfo node) {
        lastError = REFUSED;
        return false;
    }
}
