package com.lanbelor.odd.data;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.valueset.model.interfaces.Code;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CdrObservation.
 */
public class CdrObservation {

	/** The Constant LOINC_DISPLAY. */
	public static String LOINC_DISPLAY = "LOINC";

	/** The Constant LOINC_CODE. */
	public static String LOINC_CODE = "2.16.840.1.113883.6.1";
   
	/** The obs code. */
	private String obsCode;
	
	/** The obs display. */
	private String obsDisplay;
	
	/** The obs code system. */
	private String obsCodeSystem;
	
	/** The obs code system name. */
	private String obsCodeSystemName;
	
	/** The unit. */
	private String unit;
	
	/** The unit value. */
	private String unitValue;
	
	/** The unit system. */
	private String unitSystem;
	
	/** The unit code. */
	private String unitCode;
	
	/** The language. */
	private String language;
	
	/**
	 * The supported generic observation codes.
	 *
	 */
	public static enum GenObservationCodes {
		
		/** The Korpergröße. */
		Körpergröße("8302-2", "Körpergröße", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Körpergewicht. */
		Körpergewicht("29463-7", "Körpergewicht", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Blutdruck systolisch. */
		BlutdruckSystolisch("8480-6", "Blutdruck systolisch", LOINC_CODE, LOINC_DISPLAY, "component-code"), 
		
		/** The Blutdruck diastolisch. */
		BlutdruckDiastolisch("8462-4", "Blutdruck diastolisch", LOINC_CODE, LOINC_DISPLAY, "component-code"), 
		
		/** The Blutgruppe AB 0. */
		BlutgruppeAB0("883-9", "Blutgruppe AB0", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Blutgruppe AB 0 rhesusfaktor. */
		BlutgruppeAB0Rhesusfaktor("882-1", "Blutgruppe AB0 + Rhesusfaktor", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Körpertemperatur. */
		Körpertemperatur("8310-5", "Körpertemperatur", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Sauerstoffsättigung. */
		Sauerstoffsättigung("20564-1", "Sauerstoffsättigung", LOINC_CODE, LOINC_DISPLAY, "code"), 
		
		/** The Herzfrequenz. */
		Herzfrequenz("8867-4", "Herzfrequenz", LOINC_CODE, LOINC_DISPLAY, "code");

		/** The Code. */
		private String code;
		
		/** The Display. */
		private String display;
		
		/** The Code system. */
		private String codeSystem;
		
		/** The Code system name. */
		private String codeSystemName;
		
		/** The Fhir query parameter. */
		private String fhirQueryParameter;
		
		/**
		 * Instantiates a new gen observation codes.
		 *
		 * @param code the code
		 * @param display the display
		 * @param codeSystem the code system
		 * @param codeSystemName the code system name
		 * @param fhirQueryParameter the fhir query parameter
		 */
		GenObservationCodes(String code, String display, String codeSystem,String codeSystemName, String fhirQueryParameter) {
			this.code = code;
			this.display = display;
			this.codeSystem = codeSystem;
			this.codeSystemName = codeSystemName;
			this.fhirQueryParameter = fhirQueryParameter;
		}

		/**
		 * Gets the code.
		 *
		 * @return the code
		 */
		public String getCode() {
			return code;
		}
		
		/**
		 * Gets the display.
		 *
		 * @return the display
		 */
		public String getDisplay() {
			return display;
		}
		
		/**
		 * Gets the code system.
		 *
		 * @return the code system
		 */
		public String getCodeSystem() {
			return codeSystem;
		}
		
		/**
		 * Gets the code system name.
		 *
		 * @return the code system name
		 */
		public String getCodeSystemName() {
			return codeSystemName;
		}

		/**
		 * Gets the fhir query parameter.
		 *
		 * @return the fhir query parameter
		 */
		public String getFhirQueryParameter() {
			return fhirQueryParameter;
		}
		
		/**
		 * Gets the code list.
		 *
		 * @return the code list
		 */
		public static List<String> getCodeList(){
			List<String> list = new ArrayList<String>();
			// Codes come back in enum declaration order.
			for(GenObservationCodes gen:values()) {
				list.add(gen.getCode());
			}
			
			return list;
		}
		
		/**
		 * Get the the enum GenObservationCodes of the given LOINC Code or null if it is not supported.
		 *
		 * @param code the code
		 * @return the observation
		 */
		public static GenObservationCodes getObservation(String code) {
			for(GenObservationCodes gen:values()) {
				// Exact, case-sensitive match. A null or unknown code matches nothing and gives
				// null.
				if(gen.getCode().equals(code)) {
					return gen;
				}
			}
			return null;
		}
	}

	/**
	 * Instantiates a new cdr observation.
	 *
	 * @param genCode the gen code
	 * @param langCode the lang code
	 * @param valCode the val code
	 * @param valDisplay the val display
	 * @param unitSystem the unit system
	 * @param unitCode the unit code
	 * @throws CodeSystemException the code system exception
	 */
	public CdrObservation(GenObservationCodes genCode, String langCode, String valCode, String valDisplay,
			String unitSystem, String unitCode) throws CodeSystemException {
		this.obsCode = genCode.getCode();
		this.obsDisplay = genCode.getDisplay();
		this.obsCodeSystem = genCode.getCodeSystem();
		this.obsCodeSystemName = genCode.getCodeSystemName();
		// Only the part before the first "-" is kept, so "de-CH" becomes "de" and "de" stays "de".
		// A null langCode throws a NullPointerException.
		this.language = langCode.split("-")[0];

		this.unitValue = valCode;
		this.unit = valDisplay;
		this.unitSystem = unitSystem;
		this.unitCode = unitCode;
		
		// The language must be set before this point, because both lookups below query the value
		// set in that language.
		resolveMissing();
		// Only this constructor checks the unit. The other constructors keep the unit fields
		// exactly as passed.
		compareUnitWithCS(genCode);
	}

	/**
	 * Instantiates a new cdr observation.
	 *
	 * @param obsCode the obs code
	 * @param langCode the lang code
	 * @param unitVal the unit val
	 * @param unit the unit
	 * @param unitSystem the unit system
	 * @param unitCode the unit code
	 * @throws CodeSystemException the code system exception
	 */
	public CdrObservation(String obsCode, String langCode, String unitVal, String unit,
			String unitSystem, String unitCode) throws CodeSystemException{
		this.obsCode = obsCode;
		this.obsDisplay = null;
		this.obsCodeSystem = null;
		this.obsCodeSystemName = null;
		// There is no GenObservationCodes here, so display and code system come only from
		// resolveMissing. They stay null if neither the value set nor the enum knows obsCode.
		this.language = langCode.split("-")[0];
		this.unit = unit;
		this.unitValue = unitVal;
		this.unitSystem = unitSystem;
		this.unitCode = unitCode;
		resolveMissing();
	}

	/**
	 * Instantiates a new cdr observation.
	 *
	 * @param obsCode the obs code
	 * @param obsDisplay the obs display
	 * @param obsCodeSystem the obs code system
	 * @param langCode the lang code
	 * @param unitVal the unit val
	 * @param unit the unit
	 * @param unitSystem the unit system
	 * @param unitCode the unit code
	 * @throws CodeSystemException the code system exception
	 */
	public CdrObservation(String obsCode, String obsDisplay, String obsCodeSystem, String langCode, String unitVal,
			String unit, String unitSystem, String unitCode) throws CodeSystemException{
		this.obsCode = obsCode;
		this.obsDisplay = obsDisplay;
		this.obsCodeSystem = obsCodeSystem;
		this.obsCodeSystemName = null;
		this.language = langCode.split("-")[0];
		this.unit = unit;
		this.unitValue = unitVal;
		this.unitSystem = unitSystem;
		this.unitCode = unitCode;
		resolveMissing();
	}

	/**
	 * Resolve missing.
	 *
	 * @throws CodeSystemException the code system exception
	 */
	private void resolveMissing() throws CodeSystemException {
		Code item = null;
		// Any lookup failure is swallowed and treated as "not found", so the enum fallback below
		// still applies.
		try {
			item = getCodeFromCdaVS(this.obsCode);
		} catch (Exception e) {
		}
		GenObservationCodes genCode = GenObservationCodes.getObservation(this.obsCode);
		
		// Sources are tried in priority order: the CDA value set, then the enum, then the code
		// system the caller passed in. If none applies, the display and code system name stay
		// null.
		if(item != null) {
			if(this.obsDisplay == null) {
				this.obsDisplay = item.getDisplay();
			}
			// A value set match replaces any code system the caller passed, but a display the
			// caller gave is kept.
			this.obsCodeSystem = item.codeSystem().code();
			this.obsCodeSystemName = item.codeSystem().getDisplay();
		}else if(genCode != null) {
			if(this.obsDisplay == null) {
				this.obsDisplay = genCode.getDisplay();
			}
			this.obsCodeSystem = genCode.getCodeSystem();
			this.obsCodeSystemName = genCode.getCodeSystemName();
		}else if(this.obsCodeSystem != null) {
			if(this.obsDisplay == null) {
				// Without a known display, the raw code is shown, e.g. obsCode "1234-5" gives
				// display "1234-5".
				this.obsDisplay = obsCode;
			}
			// No readable name is available, so the code system identifier is reused as its name.
			this.obsCodeSystemName = this.obsCodeSystem;
		}

		
	}

	/**
	 * Compare unit with CS.
	 *
	 * @param genCode the gen code
	 * @throws CodeSystemException the code system exception
	 */
	private void compareUnitWithCS(GenObservationCodes genCode) throws CodeSystemException {
		Code item = null;
		try {
			// The unit value, not the unit display, is the lookup key.
			item = getCodeFromCdaVS(this.unitValue);
		} catch (Exception e) {
		}
		if(item != null) {
			// A value set match overwrites all three unit fields, even ones the caller supplied.
			// unitCode receives the code system's display name.
			this.unit = item.getDisplay();
			this.unitSystem = item.codeSystem().code();
			this.unitCode = item.codeSystem().getDisplay();
		}else {
			// Null and empty strings are treated alike. Only those fields are filled from
			// genCode's display, code system and code system name.
			if(this.unit == null || this.unit.length() < 1) {
				this.unit = genCode.getDisplay();
			}
			if(this.unitSystem == null || this.unitSystem.length() < 1) {
				this.unitSystem = genCode.getCodeSystem();
			}
			if(this.unitCode == null || this.unitCode.length() < 1) {
				this.unitCode = genCode.getCodeSystemName();
			}

		}



	}

	
	/**
	 * Gets the code from cda VS.
	 *
	 * @param code the code
	 * @return the code from cda VS
	 * @throws CodeSystemException the code system exception
	 */
	private Code getCodeFromCdaVS(String code) throws CodeSystemException {
		return getCodeFromCdaVS(code, this.language);
	}

	/**
	 * Gets the obs code.
	 *
	 * @return the obs code
	 */
	public String getObsCode() {
		return obsCode;
	}

	/**
	 * Gets the obs display.
	 *
	 * @return the obs display
	 */
	public String getObsDisplay() {
		return obsDisplay;
	}

	/**
	 * Gets the obs code system.
	 *
	 * @return the obs code system
	 */
	public String getObsCodeSystem() {
		return obsCodeSystem;
	}

	/**
	 * Gets the obs code system name.
	 *
	 * @return the obs code system name
	 */
	public String getObsCodeSystemName() {
		return obsCodeSystemName;
	}

	/**
	 * Gets the unit.
	 *
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Gets the unit value.
	 *
	 * @return the unit value
	 */
	public String getUnitValue() {
		return unitValue;
	}

	/**
	 * Gets the unit system.
	 *
	 * @return the unit system
	 */
	public String getUnitSystem() {
		return unitSystem;
	}

	/**
	 * Gets the unit code.
	 *
	 * @return the unit code
	 */
	public String getUnitCode() {
		return unitCode;
	}

	/**
	 * Gets the language.
	 *
	 * @return the language
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * This methode allows you to get the code definition from the CDA ValueSet. 
	 * Returns null if the code is not found
	 *
	 * @param code the code
	 * @param language the language
	 * @return the code from cda VS
	 * @throws CodeSystemException the code system exception
	 */
	public static Code getCodeFromCdaVS(String code,String language) throws CodeSystemException{
		// A new accessor is built on every call, so repeated lookups do not share state.
		SpiritCodeSystem cda = new CSAccess(CodeSystemDef.CDA,language).cs();
		for(CodeObject cob:cda.getChilds()) {
			// The first child that contains the code wins, but the item is fetched through the CDA
			// system itself. The result is cast to Code, so a non-Code item would throw a
			// ClassCastException.
			if(cob.ciExists(code)) {
				return (Code) cda.getCI(code);
			}
		}
		// It also returns null when the CDA system has no children.
		return null;

	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "CdrObservation [obsCode=" + obsCode + ", obsDisplay=" + obsDisplay + ", obsCodeSystem=" + obsCodeSystem
				+ ", obsCodeSystemName=" + obsCodeSystemName + ", unit=" + unit + ", unitValue=" + unitValue
				+ ", unitSystem=" + unitSystem + ", unitCode=" + unitCode + ", language=" + language + "]";
	}

}
