package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The online storage of an account or organization: how much space, valid from when till when,
 * and when it was warned about or disabled for its usage or its expiry. Embedded in the table of
 * its owner.
 */
@Embeddable
public class OnlineStorageSubscription implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final long GB = 1024L * 1024L * 1024L;
    /**
     * Storage size that stands for unlimited space.
     */
    private static final long UNLIMITED = Long.MAX_VALUE;

    private long storageSize;
    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTill;
    @Temporal(TemporalType.TIMESTAMP)
    private Date warnedUsageDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date disabledUsageDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date warnedExpirationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date disabledExpirationDate;

    /**
     * @return the space in bytes
     */
    public long getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    public int getStorageSizeGB() {
        return isUnlimited() ? Integer.MAX_VALUE : (int) (storageSize / GB);
    }

    public void setStorageSizeGB(int gb) {
        this.storageSize = gb * GB;
    }

    public void setStorageSizeUnlimited() {
        this.storageSize = UNLIMITED;
    }

    public boolean isUnlimited() {
        return storageSize == UNLIMITED;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * @return the end of the subscription, null if it never ends
     */
    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }

    public boolean isExpired() {
        return validTill != null && validTill.before(new Date());
    }

    /**
     * @return true if the subscription has started and has not expired
     */
    public boolean isValid() {
        return !isExpired() && (validFrom == null || !validFrom.after(new Date()));
    }

    /**
     * @return the days till the end, negative once expired, {@link Integer#MAX_VALUE} if it never ends
     */
    public int getDaysLeft() {
        if (validTill == null) {
            return Integer.MAX_VALUE;
        }
        long left = validTill.getTime() - System.currentTimeMillis();
        return (int) Math.floorDiv(left, TimeUnit.DAYS.toMillis(1));
    }

    /**
     * @return whether the subscription ran in any part of the month (1-12) of the year
     */
    public boolean isServicedInMonth(int month, int year) {
        LocalDate first = LocalDate.of(year, month, 1);
        Date monthStart = toDate(first);
        Date monthEnd = toDate(first.plusMonths(1));
        return (validFrom == null || validFrom.before(monthEnd))
            && (validTill == null || !validTill.before(monthStart));
    }

    /**
     * @return whether the subscription ran for more than one day
     */
    public boolean isServicedMoreThanOneDay() {
        if (validFrom == null) {
            return true;
        }
        Date end = validTill != null && validTill.before(new Date()) ? validTill : new Date();
        return end.getTime() - validFrom.getTime() > TimeUnit.DAYS.toMillis(1);
    }

    /**
     * @return the space and the end, e.g. "5 GB (till 2024-03-01)"
     */
    public String getDescription() {
        String size = isUnlimited() ? "unlimited" : getStorageSizeGB() + " GB";
        if (validTill == null) {
            return size;
        }
        return size + " (till " + toLocalDate(validTill) + ")";
    }

    public boolean isWarnedUsage() {
        return warnedUsageDate != null;
    }

    public Date getWarnedUsageDate() {
        return warnedUsageDate;
    }

    public void setWarnedUsageDate(Date warnedUsageDate) {
        this.warnedUsageDate = warnedUsageDate;
    }

    public boolean isDisabledUsage() {
        return disabledUsageDate != null;
    }

    public Date getDisabledUsageDate() {
        return disabledUsageDate;
    }

    public void setDisabledUsageDate(Date disabledUsageDate) {
        this.disabledUsageDate = disabledUsageDate;
    }

    public Date getWarnedExpirationDate() {
        return warnedExpirationDate;
    }

    public void setWarnedExpirationDate(Date warnedExpirationDate) {
        this.warnedExpirationDate = warnedExpirationDate;
    }

    public boolean isDisabledExpiration() {
        return disabledExpirationDate != null;
    }

    public Date getDisabledExpirationDate() {
        return disabledExpirationDate;
    }

    public void setDisabledExpirationDate(Date disabledExpirationDate) {
        this.disabledExpirationDate = disabledExpirationDate;
    }

    /**
     * @return true if disabled for its usage or for its expiry
     */
    public boolean isDisabled() {
        return isDisabledUsage() || isDisabledExpiration();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public String toString() {
        return "OnlineStorageSubscription " + getDescription();
    }
}
