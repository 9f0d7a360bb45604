package de.prinonor.powerfolder.server.web.dtos;

/**
 * A folder of a request's JSON list ("folders"): an existing one by its ID, or a new one by its
 * name, with the permission (an access mode's name) that the account gets on it.
 */
public class FolderDto {
    private String folderID;
    private String folderName;
    private String permission;

    public String getFolderID() {
        return folderID;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getPermission() {
        return permission;
    }
}
