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
        if (firstName != null || name1 == null) {
            return firstName;
        }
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
        int space = name1.trim().indexOf(' ');
        return space > 0 ? name1.trim().substring(space).trim() : null;
    }

    public String getCompanyName() {
        return name2;
    }

    /**
     * @return both street lines, one per line
     */
    public String getStreetAll() {
        if (street2 == null || street2.isBlank()) {
            return street;
        }
        return (street != null ? street + "\n" : "") + street2;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "Address " + name1 + (name2 != null ? ", " + name2 : "") + " <" + email + ">";
    }
}
