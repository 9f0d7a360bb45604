package de.prinonor.powerfolder.pro.register.domain;

import java.io.Serializable;
import java.math.BigDecimal;

import de.prinonor.powerfolder.pro.loader.LicenseKey;

/**
 * One position of an invoice, or one article of the catalog: what was bought, how often, for
 * how many computers, users and gigabytes, for how many days and at which price. The article
 * number names the kind: a licence (it starts with a licence type), cloud space for one user or
 * for an organization, or CMP (malware protection).
 */
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String CMP_PREFIX = "CMP";

    private String articleNo;
    private String shortText;
    private String comment;
    private BigDecimal price;
    private String currencyCode;
    private int nPurchases = 1;
    private int nComputers;
    private int nUsers;
    private int nSubDevices;
    private int storageGB;
    private int onlineStorageGB;
    private int daysValid;
    private String targetUsername;
    private String password;

    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getComment() {
        return comment;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getNPurchases() {
        return nPurchases;
    }

    public void setNPurchases(int nPurchases) {
        this.nPurchases = nPurchases;
    }

    public int getNComputers() {
        return nComputers;
    }

    public int getnUsers() {
        return nUsers;
    }

    public void setnUsers(int nUsers) {
        this.nUsers = nUsers;
    }

    public int getnSubDevices() {
        return nSubDevices;
    }

    public int getStorageGB() {
        return storageGB;
    }

    public void setStorageGB(int storageGB) {
        this.storageGB = storageGB;
    }

    public int getOnlineStorageGB() {
        return onlineStorageGB;
    }

    public int getDaysValid() {
        return daysValid;
    }

    public void setDaysValid(int daysValid) {
        this.daysValid = daysValid;
    }

    public String getTargetUsername() {
        return targetUsername;
    }

    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the licence type the article number starts with, null if it is no licence
     */
    public LicenseKey.Type getLicenseType() {
        if (articleNo == null) {
            return null;
        }
        for (LicenseKey.Type type : LicenseKey.Type.values()) {
            if (articleNo.toUpperCase().startsWith(type.name())) {
                return type;
            }
        }
        return null;
    }

    public boolean isLicense() {
        return getLicenseType() != null;
    }

    public boolean isCMP() {
        return articleNo != null && articleNo.toUpperCase().startsWith(CMP_PREFIX);
    }

    public boolean isCloudSpaceOrganization() {
        return !isLicense() && !isCMP() && nUsers > 1;
    }

    public boolean isCloudSpaceSingleUser() {
        return !isLicense() && !isCMP() && nUsers <= 1 && (storageGB > 0 || onlineStorageGB > 0);
    }

    /**
     * @return true if the item is free of charge
     */
    public boolean isTrial() {
        return price == null || price.signum() == 0;
    }

    @Override
    public String toString() {
        return "Item " + articleNo + " (" + nPurchases + "x " + shortText + ", " + price + " "
            + currencyCode + ")";
    }
}
