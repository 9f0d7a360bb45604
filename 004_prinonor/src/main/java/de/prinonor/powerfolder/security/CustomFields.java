/*
 * Plain holder of three optional strings, persisted as columns of the embedding entity's table;
 * the setters store any value, null included, without checks.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Three free text fields an administrator may fill, embedded in the table of their owner.
 */
@Embeddable
public class CustomFields implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each field stays null until its setter is called.
     */
    private String custom1;
    private String custom2;
    private String custom3;

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }
}
