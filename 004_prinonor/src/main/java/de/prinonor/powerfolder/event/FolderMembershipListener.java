package de.prinonor.powerfolder.event;

/**
 * Told when nodes join or leave a folder.
 */
public interface FolderMembershipListener extends CoreListener {

    void memberJoined(FolderMembershipEvent folderEvent);

    void memberLeft(FolderMembershipEvent folderEvent);
}
