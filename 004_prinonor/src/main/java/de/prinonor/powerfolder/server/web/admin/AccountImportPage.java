/*
 * Handles an admin page that, when a multipart upload arrives, creates user accounts in bulk from
 * semicolon-separated CSV files. doRequest first checks that the caller is an organization admin.
 * It starts an import only for multipart requests from a server admin or an admin of some
 * organization, and always puts the dynamic-mount flag into the template context. importAccounts
 * reads each uploaded CSV row into one new account. It decides the row's organization from the
 * caller's permissions, counts rejected rows, and reports a failure message for the file if any
 * row was rejected.
 */
package de.prinonor.powerfolder.server.web.admin;

import au.com.bytecode.opencsv.CSVReader;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class AccountImportPage extends  BaseWebHandler {
  public AccountImportPage(Controller controller) {
    super(controller);
  }

  @Override
  public String getTemplateFilename() {
    return "picasso/pages/intern/accounts.vm";
  }

  @Override
  public void doRequest(HttpServletRequest request,
                        HttpServletResponse response)
    throws ServletException, IOException {

    requiredOrganizationAdminPermission();

    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
    // The import runs only when the request is multipart and the caller holds server admin rights
    // or administers at least one organization; otherwise the page just renders.
    if (isMultipart && (getAccount().hasPermission(AdminPermission.INSTANCE) ||
                        getAccount().isAdminOfAnyOrganization()))
    {
      importAccounts(request,response);
    }

    // The server-admin folder access flag is exposed only on the plain page view, not in the
    // response to an upload.
    if (!isMultipart) {
      getContext().put("allowServerAdminFolderAccess",
          ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
              .getValueBoolean(getController()));
    }

    getContext().put("folders_mount_dynamic", ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()));
  }

  private void importAccounts(HttpServletRequest request,
                              HttpServletResponse response) {
    DiskFileItemFactory factory = new DiskFileItemFactory();
    ServletFileUpload upload = new ServletFileUpload(factory);
    String name = null;
    try {
      // Parsing the whole request yields form fields and files together; RequestUtils.getFileItems
      // narrows the list before rows are read.
      List<FileItem> items = upload.parseRequest(request);
      items = RequestUtils.getFileItems(items);
      Iterator<FileItem> itemsIt = items.iterator();
      AccountDAO accountDAO = getDAOProvider().getAccountDAO();
      OrganizationDAO orgaDAO = getDAOProvider().getOrganizationDAO();

      while (itemsIt.hasNext()) {
        FileItem item = itemsIt.next();
        name = item.getName();
        // The name only has to end in the three letters csv; every other upload is skipped
        // silently.
        if (name.endsWith("csv")) {
          // The arguments set ';' as separator, '"' as quote character, and skip one leading line,
          // so the first line of each file is treated as a header and never imported.
          CSVReader reader = new CSVReader(new InputStreamReader(item.getInputStream(),
            "UTF-8"), ';', '"', 1);
          List<String[]> csvData = reader.readAll();
          int failed = 0;
          // Each row must have at least eight cells, in the order username, first name, surname,
          // organization name, storage in GB, custom1, custom2, custom3. A shorter row throws
          // ArrayIndexOutOfBoundsException, which ends the whole import at the outer catch; rows
          // stored before it stay stored.
          for (String[] line : csvData) {
            String username = line[0];
            String firstname = line[1];
            String surname = line[2];
            String organizationOid = line[3];
            String storageSize = line[4];
            String custom1 = line[5];
            String custom2 = line[6];
            String custom3 = line[7];

            boolean validUsername = MailSender.isValidEmail(username);
            // An existing username rejects the row, so importing the same file twice adds no
            // duplicates; a second run rejects every row already present.
            boolean usernameExists = (accountDAO.findByUsername(username) != null);
            if (!validUsername) {
              logWarning("Importing account " + username + " failed. No valid mail address format!");
              failed++;
            }
            else if (usernameExists) {
              logWarning("Importing account " + username + " failed. Account already exists!");
              failed++;
            }
            else {
              Account account = AccountFactory.createAccountWithDefaults(getController());
              Organization organization = null;
              String organizationOID = null;

              // Server admins and organization creators may give any existing organization, or
              // none. An unknown name still creates the account, only without an organization.
              if (getAccount().hasPermission(AdminPermission.INSTANCE) || getAccount().hasPermission(OrganizationCreatePermission.INSTANCE)) {
                if (StringUtils.isNotBlank(organizationOid)) {
                  // The fourth column is matched against organization names, not OIDs.
                  organization = orgaDAO.findByName(organizationOid);

                  if (organization != null) {
                    organizationOID = organization.getOID();
                  }
                  else {
                    logWarning("Organization " + organizationOid + " for importing " +
                      "account " + username +" not found. Import done without adding an organization.");
                  }
                }
              }
              else if (getAccount().isAdminOfAnyOrganization()) {
                if (StringUtils.isNotBlank(organizationOid)) {
                  organization = orgaDAO.findByName(organizationOid);

                  if (organization == null) {
                    logWarning("Failed to import user " + username + ". Organization " +
                      organizationOid +" not found.");
                    failed++;
                    continue;
                  }

                  if (getAccount().getOrganizationOID().equals(organization.getOID())) {
                    organizationOID = organization.getOID();
                  } else {
                    logWarning("Failed to import user " + username +
                      ". No permission for adding user to organization " + organizationOid);
                    failed++;
                    continue;
                  }
                } else if (getAccount().isAdminOfOwnOrganization()) {
                  organizationOID = getAccount().getOrganizationOID();
                } else {
                  logWarning("Failed to import user " + username +
                    ". No main organization assigned.");
                  failed++;
                  continue;
                }
              }

              // Blank cells leave the defaults from createAccountWithDefaults untouched; only
              // non-empty values overwrite them.
              account.setUsername(username);
              if (firstname != null && !firstname.equals(""))
                account.setFirstname(firstname);
              if (surname != null && !surname.equals(""))
                account.setSurname(surname);
              if (organizationOID != null)
                account.setOrganizationOID(organizationOID);
              if (storageSize != null && !storageSize.equals(""))
                account.getOSSubscription().setStorageSizeGB(Integer.parseInt(storageSize));
              if (custom1 != null && !custom1.equals(""))
                account.setCustom1(custom1);
              if (custom2 != null && !custom2.equals(""))
                account.setCustom2(custom2);
              if (custom3 != null && !custom3.equals(""))
                account.setCustom3(custom3);

              accountDAO.store(account);
            }
          }
          // The summary counts per file. For example, 10 rows with 2 rejected log "Imported 8/10"
          // and send the translated import-failed error; zero rejections log success instead.
          if (failed > 0) {
            logWarning("Imported " + (csvData.size() - failed) + "/" + csvData.size() + " accounts from file '" + name + "'.");
            sendError(request, response, t(request, "admin.account_import_failed"));
          } else {
            logInfo("Successfully imported " + csvData.size() + "/" + csvData.size() + " accounts from file '" + name + "'.");
          }
          reader.close();
        }
      }
    } catch (FileUploadException | IOException e) {
      logSevere("Failed to import account CSV file '" + name + "'." + e, e);
    }
    catch (ArrayIndexOutOfBoundsException e){
      logSevere("Failed to import account CSV file '" + name + "'. Invalid CSV format. Check lines for correct number of delimiters." + e);
    }
  }
}
