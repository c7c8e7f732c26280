/* Stand-in for the maker's framework class: the demographics and ids of a patient. */
package com.melvitro.cldtoehr.pat;

import java.util.ArrayList;

public class EhrPatientClientDto {
	private boolean allowRemoteSubmit;
	private int subsetPatIdBehavior;
	private ArrayList<EhrPIDClientDto> pid = new ArrayList<>();
	private String birthdate;
	private String streetAddress;
	private String city;
	private String zip;
	private String country;
	private String state;
	private String sex;
	private String homePhone;
	private String businessPhone;
	private String emailHome;
	private String emailBusiness;
	private String familyName;
	private String givenName;
	private String namePrefix;
	private String nameSuffix;

	public void setAllowRemoteSubmit(boolean allowRemoteSubmit) {
		this.allowRemoteSubmit = allowRemoteSubmit;
	}

	public void setSubsetPatIdBehavior(int subsetPatIdBehavior) {
		this.subsetPatIdBehavior = subsetPatIdBehavior;
	}

	/** The ids of the patient, never null. */
	public ArrayList<EhrPIDClientDto> getPid() {
		return pid;
	}

	public void setPid(ArrayList<EhrPIDClientDto> pid) {
		this.pid = pid != null ? pid : new ArrayList<>();
	}

	/** The birth date as yyyyMMdd. */
	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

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

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/** The CDA administrative gender code (M, F, UN). */
	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getEmailHome() {
		return emailHome;
	}

	public void setEmailHome(String emailHome) {
		this.emailHome = emailHome;
	}

	public String getEmailBusiness() {
		return emailBusiness;
	}

	public void setEmailBusiness(String emailBusiness) {
		this.emailBusiness = emailBusiness;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	@Override
	public String toString() {
		return "EhrPatientClientDto[pid=" + pid + ", name=" + join(namePrefix, givenName, familyName, nameSuffix) + ", sex=" + sex
				+ ", birthdate=" + birthdate + ", address=" + join(streetAddress, zip, city, state, country) + ", homePhone="
				+ homePhone + ", businessPhone=" + businessPhone + ", emailHome=" + emailHome + ", emailBusiness=" + emailBusiness
				+ ", allowRemoteSubmit=" + allowRemoteSubmit + ", subsetPatIdBehavior=" + subsetPatIdBehavior + "]";
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			if (part != null && !part.trim().isEmpty())
				sb.append(sb.length() > 0 ? " " : "").append(part.trim());
		return sb.toString();
	}
}
