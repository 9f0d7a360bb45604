/*
 * Holds an immutable amount paired with an ISO currency and does arithmetic, comparison and
 * formatting on it. When add, subtract or compareTo gets an operand in another currency, they
 * first convert it to this object's currency through convertTo. convertTo fetches an exchange rate
 * over the network and builds a new instance rounded to two decimals. Each operation returns a new
 * instance and leaves both operands unchanged.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.server.core.JsonUrlFetcher;
import de.prinonor.powerfolder.util.Reject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

public class Money implements Comparable<Money> {

    private final BigDecimal amount;
    private final Currency currency;

    /**
     * Every other constructor and factory ends here, so each instance passes the two null checks
     * through Reject.
     */
    public Money(BigDecimal amount, Currency currency) {
        Reject.ifNull(amount, "amount");
        Reject.ifNull(currency, "currency");

        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Fails with NumberFormatException when the amount text is not a decimal, and with
     * IllegalArgumentException when the code is not a known ISO 4217 currency.
     */
    public Money(String amount, String currency) {
        this(new BigDecimal(amount), Currency.getInstance(currency));
    }
    
    public Money(BigDecimal amount, String currency) {
        this(amount, Currency.getInstance(currency));
    }

    public static Money euro(String amount) {
        return euro(new BigDecimal(amount));
    }

    public static Money euro(BigDecimal bigDecimal) {
        return new Money(bigDecimal, Currency.getInstance("EUR"));
    }

    public static Money usd(String amount) {
        return usd(new BigDecimal(amount));
    }

    public static Money usd(BigDecimal bigDecimal) {
        return new Money(bigDecimal, Currency.getInstance("USD"));
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }
    
    public String getCurrencyCode() {
        return currency.getCurrencyCode();
    }

    /**
     * Zero is not positive: "0.00" gives compareTo 0, so the result is false.
     */
    public boolean isPositive() {
        return amount.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * The result always has this object's currency. Subtracting 2 USD from 5 EUR converts the 2
     * USD to EUR before subtracting.
     */
    public Money subtract(Money obusedprice) {
        if (!obusedprice.currency.equals(currency)) {
            obusedprice = obusedprice.convertTo(currency.getCurrencyCode());
        }
        return new Money(amount.subtract(obusedprice.amount), currency);
    }

    /**
     * Same conversion rule as subtract: the operand is converted to this currency before adding.
     */
    public Money add(Money obusedprice) {
        if (!obusedprice.currency.equals(currency)) {
            obusedprice = obusedprice.convertTo(currency.getCurrencyCode());
        }
        return new Money(amount.add(obusedprice.amount), currency);
    }

    /**
     * Despite the parameter name, the amount is read in the currency given by from. It is
     * converted to to, and only the bare amount is returned.
     */
    public static BigDecimal convertAmount(BigDecimal amountUSD, String from,
                                           String to)
    {
        return new Money(amountUSD, from).convertTo(to).getAmount();
    }

    public Money toCurrency(String to) {
        return convertTo(to);
    }

    /**
     * A null or same-code target, compared ignoring case, returns this without a network call. Any
     * other target builds a quote query from the source and target codes joined together.
     */
    public Money convertTo(String to) {
        if (to == null) {
            return this;
        }
        if (to.equalsIgnoreCase(currency.getCurrencyCode())) {
            return this;
        }
        String url = "https://finance.yahoo.com/d/quotes.csv?&f=l1&s="
            + currency.getCurrencyCode() + to + "=X";
        JsonUrlFetcher gf = new JsonUrlFetcher(url);
        double price = 0;
        try {
            // The fetched body must be a bare number. With amount 10 and rate 0.9, the price is
            // 9.0, stored as 9.00 with HALF_UP at scale 2. The result uses scale 2 whatever the
            // target currency's own fraction digits are.
            double rate = Double.parseDouble(gf.fetchContent());
            price = Double.parseDouble(amount.toString()) * rate;
            return new Money(new BigDecimal(price).setScale(2,
                BigDecimal.ROUND_HALF_UP), Currency.getInstance(to));
        } catch (Exception e) {
            // Any failure, including an unknown target code, becomes an unchecked exception. Its
            // message begins with the price, which is still 0 when parsing the rate failed.
            throw new RuntimeException(price + "." + e, e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((amount == null) ? 0 : amount.hashCode());
        result = prime * result
            + ((currency == null) ? 0 : currency.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Money other = (Money) obj;
        if (amount == null) {
            if (other.amount != null) {
                return false;
            }
        } else if (amount.compareTo(other.amount) != 0) {
            return false;
        }
        if (currency == null) {
            if (other.currency != null) {
                return false;
            }
        } else if (!currency.equals(other.currency)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Rounds to the currency's default fraction digits. 3.456 USD prints as "$3.46", the same
        // amount in EUR as "3.46€", and other currencies put their symbol after the number.
        int digits = currency.getDefaultFractionDigits();
        BigDecimal us = amount.setScale(digits, RoundingMode.HALF_UP);
        if (currency.getCurrencyCode().equalsIgnoreCase("USD")) {
            return "$" + us;
        }
        if (currency.getCurrencyCode().equalsIgnoreCase("EUR")) {
            return us + "\u20AC";
        }
        return us + currency.getSymbol();
    }

    /**
     * When the currencies differ, the argument is converted first, which can make a network call
     * and throw RuntimeException.
     */
    @Override
    public int compareTo(Money o) {
        if (currency.equals(o.currency)) {
            return amount.compareTo(o.amount);
        }
        o = o.convertTo(currency.getCurrencyCode());
        return amount.compareTo(o.amount);
    }

}
