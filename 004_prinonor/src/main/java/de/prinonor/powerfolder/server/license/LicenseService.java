package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * A license manager that works with the license service of the vendor: it logs in with the
 * credentials of the customer and reports the use of the license.
 */
public interface LicenseService {

    /**
     * @return true if the license service can be reached and accepts the
     *         credentials.
     */
    boolean checkConnection();

    /**
     * @return the error of the last call to the license service, null if it
     *         succeeded.
     */
    String getLastError();

    /**
     * @return true if these are the credentials the service uses.
     */
    boolean hasCredentials(String username, char[] password);

    void setCredentials(String username, char[] password);

    boolean isLicenseReportDue();

    boolean isUsageReportDue();

    /**
     * @return true if the report was taken.
     */
    boolean uploadLicenseReport(ServerServices database, MemberInfo node,
        ServerInfo server);

    boolean uploadUsageReport(ServerServices database, MemberInfo node,
        ServerInfo server);

    boolean uploadOnlyOfficeReport(ServerServices database, MemberInfo node);
}
