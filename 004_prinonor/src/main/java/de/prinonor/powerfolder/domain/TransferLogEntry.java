/*
 * Persistent row describing one file transfer: its direction, when it started and stopped, how it
 * ended, who sent and received it, which file of which folder, and how many bytes. The direction
 * is fixed at construction and has no setter; every other field is filled through setters after
 * creation. The three nested enums are stored by their names.
 */
package de.prinonor.powerfolder.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One row of the transfer log: a finished, broken or aborted up- or download of a file.
 */
@Entity
public class TransferLogEntry {
    /**
     * Direction of the transfer; fixed for the life of the entry.
     */
    public enum TransferType {
        DOWNLOAD, UPLOAD
    }

    /**
     * How the transfer ended; a failure reason may accompany BROKEN or ABORT.
     */
    public enum TransferStatus {
        SUCCESS, BROKEN, ABORT
    }

    /**
     * Whether the transferred file was new or an update of an existing one.
     */
    public enum TransferFlag {
        NEW, UPDATE
    }

    /**
     * Assigned by the persistence provider on insert, so it is null on entries that have not yet
     * been saved.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Stored as the constant's name, so existing rows keep reading correctly if constants are
     * reordered, but not if one is renamed; the same holds for the other enum columns.
     */
    @Enumerated(EnumType.STRING)
    private TransferType transferType;
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date stopDate;
    @Enumerated(EnumType.STRING)
    private TransferStatus transferStatus;
    private String transferSender;
    private String transferReceiver;
    @Enumerated(EnumType.STRING)
    private TransferFlag transferFlag;
    private String folderName;
    private String fileName;
    private String filePath;
    /**
     * A primitive long, so an entry whose size was never set records 0 rather than null.
     */
    private long transferSize;
    private String transferFailreason;

    /**
     * Needed by the persistence provider, which fills fields directly; protected so application
     * code must use the typed constructor.
     */
    protected TransferLogEntry() {
        // For hibernate
    }

    /**
     * Only the direction is set here; dates, status and file data remain null until their setters
     * are called.
     */
    public TransferLogEntry(TransferType transferType) {
        this.transferType = transferType;
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(TransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getTransferSender() {
        return transferSender;
    }

    public void setTransferSender(String transferSender) {
        this.transferSender = transferSender;
    }

    public String getTransferReceiver() {
        return transferReceiver;
    }

    public void setTransferReceiver(String transferReceiver) {
        this.transferReceiver = transferReceiver;
    }

    public TransferFlag getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(TransferFlag transferFlag) {
        this.transferFlag = transferFlag;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }

    public String getTransferFailreason() {
        return transferFailreason;
    }

    public void setTransferFailreason(String transferFailreason) {
        this.transferFailreason = transferFailreason;
    }

    @Override
    public String toString() {
        // Status prints as "null" while it is unset, as it is for a transfer still in progress.
        return "TransferLogEntry " + transferType + " " + filePath + " (" + transferStatus + ")";
    }
}
