/*
 * Event saying a node joined or left a folder; it holds the folder as its source and the node.
 */
package de.prinonor.powerfolder.event;

import java.util.EventObject;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;

/**
 * A node joined or left a folder.
 */
public class FolderMembershipEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the node is null after the event is serialized and read back.
     */
    private final transient Member member;

    public FolderMembershipEvent(Folder source, Member member) {
        super(source);
        this.member = member;
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    public Member getMember() {
        return member;
    }
}
