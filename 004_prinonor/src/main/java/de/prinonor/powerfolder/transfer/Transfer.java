/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

import java.util.Date;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * A transfer of a file with another node (the partner).
 */
public abstract class Transfer {

    private final FileInfo file;
    private final Member partner;
    private final Date startTime = new Date();
    private final TransferCounter counter = new TransferCounter();
    private Date completedDate;
    private TransferProblem transferProblem;
    private String problemInformation;

    protected Transfer(FileInfo file, Member partner) {
        this.file = file;
        this.partner = partner;
    }

    public FileInfo getFile() {
        return file;
    }

    public Member getPartner() {
        return partner;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public boolean isCompleted() {
        return completedDate != null;
    }

    public TransferCounter getCounter() {
        return counter;
    }

    public TransferProblem getTransferProblem() {
        return transferProblem;
    }

    public String getProblemInformation() {
        return problemInformation;
    }

    public boolean isBroken() {
        return transferProblem != null;
    }

    void setCompleted() {
        completedDate = new Date();
    }

    void setBroken(TransferProblem problem, String information) {
        transferProblem = problem;
        problemInformation = information;
    }
}
