/* Stand-in for the maker's framework class: a postal address. */
package com.lanbelor.cda.base.data;

public class Addr {
	private String streetAddress;
	private String city;
	private String postalCode;
	private String state;
	private String country;

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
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

	@Override
	public String toString() {
		return "Addr[streetAddress=" + streetAddress + ", postalCode=" + postalCode + ", city=" + city + ", state=" + state
				+ ", country=" + country + "]";
	}
}
