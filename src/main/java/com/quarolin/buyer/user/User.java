/*
 * Holds a user's account and profile data, with every value kept as a string. A User is either
 * built by Gson from a JSON object or filled field by field through setters. Gson matches JSON
 * keys to field names by default, so the field names, including their capital letters, decide
 * which keys are read and written. Only the contact and identity fields have setters; the account
 * figures such as credits, downloads and earnings can only be filled by deserialization.
 */
package com.quarolin.buyer.user;

import com.google.gson.Gson;

import org.json.JSONObject;

public class User {

	/**
	 * Renaming any of these fields changes the JSON key Gson maps it to, which breaks both parsing
	 * of incoming JSON and any profile JSON already stored.
	 */
	private String Username;
	/**
	 * Lower-case unlike the others, so it maps to the key "password" rather than a capitalized
	 * one.
	 */
	private String password;
	private String FirstName;
    private String LastName;
    private String ZipCode;
    private String Country;
    private String CountryId;
    private String State;
    private String Address;
    private String Phone;
    private String City;
    private String Company;
    private String ClientId;
    private String Message;
    private String Email;
    private String Credits;
    private String Face;
    private String Sales;
    /**
     * Converts the org.json object back to text and lets Gson map it onto a new User. Keys with no
     * matching field are skipped, and fields with no key stay null. A null jObject throws
     * NullPointerException.
     */
    public static User buildFromJson(JSONObject jObject) {
		return new Gson().fromJson(jObject.toString(), User.class);
	}
    /**
     * These fields sit after the factory method but still belong to each instance and are filled
     * by Gson like the rest.
     */
    private String Subscriptions;
    private String Downloads;
    private String Uploads;
    private String Earnings;
    private String SubscriptionsReset;
    private String SubscriptionsEnd;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getCountryId() {
        return CountryId;
    }

    public void setCountryId(String countryId) {
        CountryId = countryId;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String company) {
        Company = company;
    }

    public String getClientId() {
        return ClientId;
    }

    public void setClientId(String clientId) {
        ClientId = clientId;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    /**
     * Email and every field read below have no setter, so code outside Gson cannot change them.
     */
    public String getEmail() { return Email; }

    public String getFace() { return Face; }

    public String getSubscriptions() { return Subscriptions; }

    public String getSubscriptionsReset() { return SubscriptionsReset; }

    public String getSubscriptionsEnd() { return SubscriptionsEnd; }

    public String getCredits() { return Credits; }

    public String getDownloads() { return Downloads; }

    public String getUploads() { return Uploads; }

    public String getEarnings() { return Earnings; }

    public String getSales() { return Sales; }
}
