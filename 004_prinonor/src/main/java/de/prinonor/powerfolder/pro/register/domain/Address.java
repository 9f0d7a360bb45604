/*
 * Holds the postal and contact details of an invoice receiver as plain mutable fields that can be
 * serialized. Most getters return their field unchanged. First and last name, when not set, are
 * instead split from name 1 at its first space. The two street lines are joined for printing, and
 * name 2 is also returned as the company name.
 */
package de.prinonor.powerfolder.pro.register.domain;

import java.io.Serializable;

/**
 * The address an invoice goes to. Name 1 is the person, name 2 the company.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name1;
    private String name2;
    private String firstName;
    private String lastName;
    private String street;
    private String street2;
    private String zip;
    private String city;
    private String state;
    private String country;
    private String countryCode;
    private String email;
    private String phone;

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    /**
     * @return the first name, else the first word of name 1
     */
    public String getFirstName() {
        // A first name that was set always wins, even an empty one. If no first name was set and
        // name 1 is null as well, the result is null.
        if (firstName != null || name1 == null) {
            return firstName;
        }
        // The split uses the trimmed name 1. For example, "First Middle Last" gives "First", and a
        // single word is returned whole.
        int space = name1.trim().indexOf(' ');
        return space > 0 ? name1.trim().substring(0, space) : name1.trim();
    }

    /**
     * @return the last name, else what follows the first word of name 1
     */
    public String getLastName() {
        if (lastName != null || name1 == null) {
            return lastName;
        }
        // For example, "First Middle Last" gives "Middle Last". A single word gives null, because
        // that word already counts as the first name.
        int space = name1.trim().indexOf(' ');
        return space > 0 ? name1.trim().substring(space).trim() : null;
    }

    public String getCompanyName() {
        return name2;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    /**
     * @return both street lines, one per line
     */
    public String getStreetAll() {
        // A blank second line is ignored, so the result is street alone, which may be null.
        if (street2 == null || street2.isBlank()) {
            return street;
        }
        // When street is null, only street2 is returned, with no leading line break.
        return (street != null ? street + "\n" : "") + street2;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // A null name 1 or email prints as "null", while a null name 2 is left out entirely.
        return "Address " + name1 + (name2 != null ? ", " + name2 : "") + " <" + email + ">";
    }
}
