/*
 * Describes one observation code and how it is queried, filling every blank setting with a default
 * in the constructor. A null or whitespace-only code system, code system name, data type or FHIR
 * query parameter is replaced by the LOINC constants from CdrObservation, by "PQ", or by "code".
 * Template IDs arrive as one comma-separated string and become a list of Identifier objects, with
 * a single fixed ID used when the string is blank. Accessors are protected and final, so
 * subclasses and classes in the same package can read and change the values but cannot override
 * the accessors.
 */
package com.lanbelor.odd.data;

import com.lanbelor.cda.base.data.Identifier;

import java.util.ArrayList;

public class ObservationCodeEntry {

	private String code = null;	// observation code
	private String display = null;	// display value for the observation code
	private String codeSystem = null;	// code system of the code (e.g., 2.16.840.1.113883.6.1)
	private String codeSystemName = null;	// code system name of the code (e.g., LOINC)
	private String dataType = null;	// data type of the value (e.g., PQ)
	private String fhirQueryParameter = null;	// FHIR query parameter for the code (e.g., code)
	private ArrayList<Identifier> templateIdList = null;	// list of template ids

	public ObservationCodeEntry( String code, String display, String codeSystem, String codeSystemName, String dataType, String templateIds, String fhirQueryParameter ) {
		this.code = code;
		this.display = display;
		// The trim test only decides whether to use the default; a non-blank value is stored
		// untrimmed, so " X " is kept with its spaces.
		this.codeSystem = (codeSystem != null && codeSystem.trim().length() > 0) ? codeSystem : CdrObservation.LOINC_CODE;
		this.codeSystemName = (codeSystemName != null && codeSystemName.trim().length() > 0) ? codeSystemName : CdrObservation.LOINC_DISPLAY;
		this.dataType = (dataType != null && dataType.trim().length() > 0) ? dataType : "PQ";
		this.fhirQueryParameter = (fhirQueryParameter != null && fhirQueryParameter.trim().length() > 0) ? fhirQueryParameter : "code";
		// The constructor always leaves a non-null list with at least one element, and toString
		// relies on the list being present.
		templateIdList = new ArrayList<Identifier>();
		if (templateIds != null && templateIds.trim().length() > 0) {
		    // split drops trailing empty pieces but keeps inner ones, and the pieces are not
		    // trimmed. So "a,b" gives two IDs, "a, b" gives "a" and " b", "a,,b" adds an
		    // Identifier built from "", and "a," gives just "a".
		    String[] templateIdArray = templateIds.split(",");
		    for (String templateId : templateIdArray)
			templateIdList.add( new Identifier( templateId ) );
		} else {
		    templateIdList.add( new Identifier( "1.3.6.1.4.1.19376.1.5.3.1.4.13" ) );
		}
		    
	}
  
	protected final String getCode()
	{
		return code;
	}

	protected final String getDisplay()
	{
		return display;
	}

	protected final String getCodeSystem()
	{
		return codeSystem;
	}

	protected final String getCodeSystemName()
	{
		return codeSystemName;
	}

	protected final String getDataType()
	{
		return dataType;
	}

	protected final String getFhirQueryParameter()
	{
		return fhirQueryParameter;
	}

	protected final ArrayList<Identifier> getTemplateIdList()
	{
		return templateIdList;
	}

	protected final void setCode(String code)
	{
		this.code = code;
	}

	protected final void setDisplay(String display)
	{
		this.display = display;
	}

	protected final void setCodeSystem(String codeSystem)
	{
		this.codeSystem = codeSystem;
	}

	protected final void setCodeSystemName(String codeSystemName)
	{
		this.codeSystemName = codeSystemName;
	}

	protected final void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	protected final void setFhirQueryParameter(String fhirQueryParameter)
	{
		this.fhirQueryParameter = fhirQueryParameter;
	}

	/**
	 * Replaces the list reference outright; toString calls toString on whatever is stored here.
	 */
	protected final void setTemplateIdList(ArrayList<Identifier> templateIdList)
	{
		this.templateIdList = templateIdList;
	}

	@Override
	public String toString() {
		return "ObservationCodeEntry [code=" + code + ", display=" + display
				+ ", codeSystem=" + codeSystem + ", codeSystemName="
				+ codeSystemName + ", dataType=" + dataType
				+ ", fhirQueryParameter=" + fhirQueryParameter
				+ ", templateIdList=" + templateIdList.toString() + "]";
	}

}
