/*
 * Plain holder for a person's name, phone, email and postal address, split into province, city,
 * district, street and zip code, plus an int count. Values are stored exactly as passed, with no
 * validation, trimming or formatting.
 */
package com.quararex.qp.v2.model;

public final class RecordDetail {

    private String name;

    private String phone;

    /**
     * Defaults to 0 until setCount is called; the string fields stay null until they are set.
     */
    private int count;

    private String email;

    private String province;

    private String city;

    private String district;

    private String street;

    private String zipCode;

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

}
