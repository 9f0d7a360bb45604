/*
 * Builds the JSON objects of accounts for the web API. write flattens an account and the storage
 * figures from its details into one object. getFolderPermissions lists only the folder permissions
 * of an account, with ids shown to server administrators alone. Both methods build and return new
 * JSON values on each call.
 */
package de.prinonor.powerfolder.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;

/**
 * Turns accounts into JSON for the web API.
 */
public class AccountJSONConverter extends PFComponent {

    public AccountJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * @return the account of the details with its storage use.
     */
    public JSONObject write(AccountDetails details) {
        Account account = details.getAccount();
        JSONObject json = new JSONObject();
        json.put("ID", account.getOID());
        json.put("username", account.getUsername());
        json.put("displayName", account.getDisplayName());
        json.put("firstname", account.getFirstname());
        json.put("surname", account.getSurname());
        // The emails collection is copied into a JSON array.
        json.put("emails", new JSONArray(account.getEmails()));
        json.put("language", account.getLanguage());
        json.put("organizationID", account.getOrganizationOID());
        // Dates go out as epoch milliseconds; a missing date is put as null, and org.json's put
        // removes the key for a null value, so clients see no such field.
        json.put("registerDate", account.getRegisterDate() != null ? account.getRegisterDate().getTime() : null);
        json.put("lastLoginDate", account.getLastLoginDate() != null ? account.getLastLoginDate().getTime() : null);
        json.put("valid", account.isValid());
        json.put("spaceUsed", details.getSpaceUsed());
        json.put("archiveSize", details.getArchiveSize());
        json.put("needsToAgreeToS", details.needsToAgreeToS());
        return json;
    }

    /**
     * @param serverAdmin
     *            the viewer is an administrator of the server and sees the folder ids too
     * @return the folder permissions of the account: folder name (and id) and access.
     */
    public JSONArray getFolderPermissions(Account account, boolean serverAdmin) {
        JSONArray array = new JSONArray();
        for (Permission permission : account.getPermissions()) {
            // Every other kind of permission is skipped.
            if (!(permission instanceof FolderPermission)) {
                continue;
            }
            FolderPermission folderPermission = (FolderPermission) permission;
            FolderInfo folder = folderPermission.getFolder();
            JSONObject json = new JSONObject();
            json.put("name", folder.getLocalizedName());
            // Ids are shown only to server administrators; other viewers get just the localized
            // name and the access mode.
            if (serverAdmin) {
                json.put("ID", folder.getId());
            }
            // The mode is written by its enum constant name.
            json.put("permission", folderPermission.getMode().name());
            array.put(json);
        }
        return array;
    }
}
