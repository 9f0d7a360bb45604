/*
 * Renders an organization admin's overview of their own organization and handles renaming
 * organizations. doRequest checks organization admin rights and loads the caller's organization.
 * The "rename" action returns before any statistics are gathered. Otherwise it puts user, group
 * and folder counts, names, notes and color settings into the template context, plus two JSON
 * objects built by buildUserData and buildStorageData.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Format;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class OrganizationPage extends BaseWebHandler {
  /**
   * The initializer runs after the superclass constructor, so the DAO provider is available when
   * this field is set.
   */
  OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
  private static final long pageLimit = 100;

  public OrganizationPage(Controller controller) {
    super(controller);
  }

  @Override
  public String getTemplateFilename() {
    return "components/myorg.vm";
  }

  @Override
  public void doRequest(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException,
    IOException
  {
    String action = request.getParameter("action");

    Account account = requiredOrganizationAdminPermission();

    String organizationOid = account.getOrganizationOID();
    // The overview always uses the caller's own organization, never an OID from the request.
    Organization organization = organizationDAO.findByOID(organizationOid);

    if ("rename".equalsIgnoreCase(action)) {
      renameOrganization(request, response);
      return;
    }

    GroupFilterModel groupFilterModel = new GroupFilterModel();
    groupFilterModel.setMemberOfOrganizationOID(organizationOid);

    int numOrgMembers = getDAOProvider().getGroupDAO().countGroupsWithOrganization(organization);

    int folderCount = getDAOProvider().getFolderSettingsDAO().countByOrganization(organization);

    getContext().put("nUsers", getDAOProvider().getAccountDAO().countInOrganization(organization));
    getContext().put("nGroups", numOrgMembers);
    getContext().put("nFolder", folderCount);
    getContext().put("orgName", organization.getName());
    getContext().put("orgOID", organization.getOID());
    getContext().put("orgNotes", organization.getNotes());
    getContext().put("spaceUnlimited", organization.getOSSubscription().isUnlimited());
    getContext().put("userData", buildUserData(account, organization));
    getContext().put("storageData", buildStorageData(account, organization));
    getContext().put("colorSelectorText",
      ConfigurationServerEntry.WEB_COLOR_TEXT.getValue(getController()));
    getContext().put("colorSelectorBack",
            ConfigurationServerEntry.WEB_COLOR_BACKGROUND.getValue(getController()));
  }

  private void renameOrganization(HttpServletRequest request,
                                  HttpServletResponse response)
    throws IOException
  {
    // Renaming acts on the OID given in the request, not the one loaded in doRequest.
    String organizationOid = request.getParameter("OID");
    String newName = request.getParameter("name");

    Organization organization = organizationDAO.findByOID(organizationOid);
    if (organization == null) {
      sendError(request, response, t(request, "orgranization.not_found"));
      return;
    }
    Account account = getAccount();
    // Non-admins may rename only their own organization. Another organization's OID gets the same
    // not-found message as a missing one.
    if (!account.hasPermission(AdminPermission.INSTANCE)
      && !organization.getOID().equals(account.getOrganizationOID()))
    {
      sendError(request, response, t(request, "orgranization.not_found"));
      return;
    }
    // Only a changed name is stored and confirmed; an identical name stores nothing and sends no
    // message.
    if (organization.getName() == null
      || !organization.getName().equals(newName)) {
      organization.setName(newName);
      organizationDAO.store(organization);
      sendSuccess(request, response, t(request, "organization.saved"));
      return;
    }
  }

  /**
   * Available storage is the total minus the used size, where the used size comes from
   * organizationDAO.countFolders. For example, total 100 GB and used 30 GB give 70 GB. The "raw"
   * object holds the numbers and "pretty" holds formatBytesShort strings.
   */
  private JSONObject buildStorageData(Account account, Organization organization)
    throws IOException
  {
    try {
      long totalSize = organization.getOSSubscription().getStorageSize();
      long usedSize = organizationDAO.countFolders(organization.getOID());
      long availableSize = totalSize - usedSize;

      JSONObject rawData = new JSONObject();
      rawData.put("used", usedSize);
      rawData.put("available", availableSize);
      rawData.put("total", totalSize);

      JSONObject prettyData = new JSONObject();
      prettyData.put("used", Format.formatBytesShort(usedSize));
      prettyData.put("available", Format.formatBytesShort(availableSize));
      prettyData.put("total", Format.formatBytesShort(totalSize));

      JSONObject data = new JSONObject();
      data.put("raw", rawData);
      data.put("pretty", prettyData);

      return data;
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Available users is the limit minus the current count, e.g. 50 allowed and 12 existing give 38.
   * It goes negative if the organization already exceeds its limit.
   */
  private JSONObject buildUserData(Account account, Organization organization)
    throws IOException
  {
    try {
      int totalUsers = getDAOProvider().getAccountDAO().countInOrganization(organization);
      int maxUsers = organization.getMaxUsers();
      int availableUsers = maxUsers - totalUsers;

      JSONObject data = new JSONObject();
      data.put("users_existing", totalUsers);
      data.put("users_available", availableUsers);
      data.put("users_total", maxUsers);

      return data;
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }
}
