/*
 * Describes a sellable product with online storage size, pro license count, monthly and yearly
 * prices and a currency, and applies it to an account. Instances sort by orderIndex. apply raises
 * the account's storage subscription and license validity, then has the license grantor store the
 * account and remove expiring keys. migrateDescription rebuilds the description text from the
 * license count and the storage size.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.logging.Logger;

/**
 * A product that can be applied to an account.
 * 
 */
public class Product implements Serializable, Comparable<Product> {
    private static final long serialVersionUID = 100L;

    private static final Logger LOG = Logger.getLogger(Product.class.getName());

    private String oid;
    private boolean visible;
    private int orderIndex;

    private String articleNo;
    private String name;
    private String description;
    private long osSize;

    private int proLicenses;

    private BigDecimal price1M;
    private BigDecimal price12M;
    private String currencyCode;

    /**
     * Creates a product with a newly generated id.
     */
    public Product() {
        this(IdGenerator.makeId());
    }

    public Product(String id) {
        this.oid = id;
    }

    public String getOID() {
        return oid;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /**
     * The article no
     */
    public String getArticleNo() {
        return articleNo;
    }

    public void setArticleNo(String articleNo) {
        this.articleNo = articleNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * E.g. 5 licenses and a limited size give "Install on up to 5 computers.<br/>Includes <size>
     * online space."; the newline is always appended, and trim drops it when either part is
     * missing, so no stray <br/> remains and an empty product yields "".
     */
    public void migrateDescription() {
        String desc = "";
        if (getProLicenses() > 0) {
            desc += "Install on up to " + getProLicenses() + " computers.";
        }
        desc += '\n';
        if (containsOS()) {
            if (containsOSUnlimited()) {
                desc += "Includes unlimited online space.";
            } else {
                desc += "Includes " + Format.formatBytesShort(getOSSize())
                    + " online space.";
            }
        }
        desc = desc.trim().replace("\n", "<br/>");
        setDescription(desc);
    }

    public long getOSSize() {
        return osSize;
    }

    public void setOSSize(long osSize) {
        this.osSize = osSize;
    }

    public boolean containsOS() {
        // Any positive size counts as including storage.
        return osSize > 0;
    }

    public boolean containsOSUnlimited() {
        // Only an exact match with this fixed size counts as unlimited; every other positive size
        // is shown as a concrete amount.
        return osSize == 10736344498176L;
    }

    /**
     * @return the price for 1 month
     */
    public BigDecimal getPrice1M() {
        return price1M;
    }

    public void setPrice1M(BigDecimal price1M) {
        this.price1M = price1M;
    }

    /**
     * @return the price for one year
     */
    public BigDecimal getPrice12M() {
        return price12M;
    }

    public void setPrice12M(BigDecimal price12M) {
        this.price12M = price12M;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String renderPrice(BigDecimal price) {
        // The currency code is compared ignoring case; price 9.99 renders as "$9.99" for USD,
        // "9.99 €" for EUR and "9.99" for any other code.
        if ("USD".equalsIgnoreCase(currencyCode)) {
            return "$" + price;
        }
        if ("EUR".equalsIgnoreCase(currencyCode)) {
            return price + " \u20ac";
        }
        return String.valueOf(price);
    }

    /**
     * @return number of pro licenses.
     */
    public int getProLicenses() {
        return proLicenses;
    }

    public void setProLicenses(int proLicenses) {
        this.proLicenses = proLicenses;
    }

    public boolean isLargerThan(long otherOsSize) {
        // Strict comparison: an equal size is not larger.
        return osSize > otherOsSize;
    }

    // Main logic ******************************************************

    /**
     * Applies this product to the account.
     * 
     * @param account
     * @param licenseGrantor
     * @param termMonths
     * @param description
     */
    public void apply(Account account, LicenseGrantor licenseGrantor,
        int termMonths, String description)
    {
        // Adds (termMonths + 12) times one day in milliseconds to now; e.g. termMonths 12 gives a
        // date 24 days ahead.
        long validTill = System.currentTimeMillis()
            + (86400000L * (termMonths + 10 + 2));
        Date validTillDate = new Date(validTill);
        OnlineStorageSubscription os = account.getOSSubscription();
        // The current storage is kept only if the subscription is enabled and strictly larger; an
        // equal size is overwritten, which also renews its valid-till date.
        boolean existingOSbetter = !os.isDisabled()
            && os.getStorageSize() > getOSSize();
        if (existingOSbetter) {
            LOG.info("NOT upgraded storage of " + account
                + ". Existing subscription is better than " + this);
        } else {
            os.setStorageSize(getOSSize());
            os.setValidTill(validTillDate);
        }
        // Only products with licenses touch the license settings; storage-only products leave them
        // unchanged.
        if (getProLicenses() > 0) {
            account.setAutoRenew(getProLicenses(), validTillDate, true);
        }

        // The account is stored before expiring keys are removed.
        licenseGrantor.storeAccount(account);
        licenseGrantor.removeExpiringKeys(account, 14, null);
    }

    @Override
    public int compareTo(Product other) {
        // Products with equal orderIndex compare as equal, so a sorted set keeps only one of them.
        return Integer.valueOf(orderIndex).compareTo(
            Integer.valueOf(other.orderIndex));
    }

    @Override
    public String toString() {
        return "Product [" + articleNo + ", " + name + ", osSize="
            + Format.formatBytesShort(osSize) + ", price12M=" + price12M
            + ", price1M=" + price1M + " " + currencyCode + "]";
    }
}
