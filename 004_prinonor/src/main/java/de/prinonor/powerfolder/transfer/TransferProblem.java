/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

/**
 * Why a transfer broke.
 */
public enum TransferProblem {
    IO_EXCEPTION,
    FILE_CHANGED,
    NODE_DISCONNECTED
}
