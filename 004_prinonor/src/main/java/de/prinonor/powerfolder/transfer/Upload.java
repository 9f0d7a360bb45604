/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * A file going to another node.
 */
public class Upload extends Transfer {

    public Upload(FileInfo file, Member partner) {
        super(file, partner);
    }
}
