/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

/**
 * Counts the bytes of a transfer.
 */
public class TransferCounter {

    private long bytesTransferred;

    public synchronized void bytesTransferred(long bytes) {
        bytesTransferred += bytes;
    }

    public synchronized long getBytesTransferred() {
        return bytesTransferred;
    }
}
