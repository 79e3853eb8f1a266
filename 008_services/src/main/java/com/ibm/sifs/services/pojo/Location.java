package com.ibm.sifs.services.pojo;

/**
 * A postal address. The parts default to "" so that the party JSON writes empty values, not
 * nulls.
 */
public class Location {

	private String street = "";

	private String city = "";

	private String state = "";

	private String country = "";

	private String zip = "";

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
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

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}
}
