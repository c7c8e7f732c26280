package com.lanbelor.odd.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * The Class CompositionAbstract.
 */
public class CompositionAbstract {

	/** The str identifier. */
	private String strIdentifier;
	
	/** The str title. */
	private String strTitle;
	
	/** The obj author institution list. */
	private ArrayList<String> objAuthorInstitutionList;
	
	/** The dat effective date. */
	private Date datEffectiveDate;
	
	/** The str author institution. */
	private String strAuthorInstitution;

	/**
	 * Instantiates a new composition abstract.
	 */
	public CompositionAbstract() {
		// All fields start as null, so every getter can return null until a setter is called.
		this.strIdentifier = null;
		this.strTitle = null;
		this.objAuthorInstitutionList = null;
		this.datEffectiveDate = null;
		this.strAuthorInstitution = null;
	}

	/**
	 * Instantiates a new composition abstract.
	 *
	 * @param strIdentifier the str identifier
	 * @param strTitle the str title
	 * @param objAuthorInstitutionList the obj author institution list
	 * @param datEffectiveDate the dat effective date
	 * @param strAuthorInstitution the str author institution
	 */
	public CompositionAbstract(String strIdentifier, String strTitle, ArrayList<String> objAuthorInstitutionList,
			Date datEffectiveDate, String strAuthorInstitution) {
		this.strIdentifier = strIdentifier;
		this.strTitle = strTitle;
		// The list is stored by reference, not copied. Later changes by the caller show up in this
		// object.
		this.objAuthorInstitutionList = objAuthorInstitutionList;
		// Date is mutable and kept by reference, so changing the caller's Date changes this
		// effective date.
		this.datEffectiveDate = datEffectiveDate;
		this.strAuthorInstitution = strAuthorInstitution;
	}

	/**
	 * Gets the identifier.
	 *
	 * @return the identifier
	 */
	public String getIdentifier() {
		return this.strIdentifier;
	}

	/**
	 * Sets the identifier.
	 *
	 * @param strIdentifier the new identifier
	 */
	public void setIdentifier(String strIdentifier) {
		this.strIdentifier = strIdentifier;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return this.strTitle;
	}

	/**
	 * Sets the title.
	 *
	 * @param strTitle the new title
	 */
	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	/**
	 * Gets the author institution list.
	 *
	 * @return the author institution list
	 */
	public ArrayList<String> getAuthorInstitutionList() {
		// This returns the stored list itself, so changes made through it alter this object.
		return this.objAuthorInstitutionList;
	}

	/**
	 * Sets the author institution list.
	 *
	 * @param objAuthorInstitutionList the new author institution list
	 */
	public void setAuthorInstitutionList(ArrayList<String> objAuthorInstitutionList) {
		this.objAuthorInstitutionList = objAuthorInstitutionList;
	}

	/**
	 * Gets the effective date.
	 *
	 * @return the effective date
	 */
	public Date getEffectiveDate() {
		return this.datEffectiveDate;
	}

	/**
	 * Sets the effective date.
	 *
	 * @param datEffectiveDate the new effective date
	 */
	public void setEffectiveDate(Date datEffectiveDate) {
		this.datEffectiveDate = datEffectiveDate;
	}

	/**
	 * Gets the author institution.
	 *
	 * @return the author institution
	 */
	public String getAuthorInstitution() {
		return this.strAuthorInstitution;
	}

	/**
	 * Sets the author institution.
	 *
	 * @param strAuthorInstitution the new author institution
	 */
	public void setAuthorInstitution(String strAuthorInstitution) {
		this.strAuthorInstitution = strAuthorInstitution;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Null fields print as "null", and the list prints through its own toString.
		return "CompositionAbstract [Identifier=" + strIdentifier + ", Title=" + strTitle + ", AuthorInstitutionList="
				+ objAuthorInstitutionList + ", EffectiveDate=" + datEffectiveDate + ", AuthorInstitution="
				+ strAuthorInstitution + "]";
	}

}
