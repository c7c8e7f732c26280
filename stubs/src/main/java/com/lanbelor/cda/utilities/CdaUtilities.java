/* Stand-in for the maker's framework class: FHIR to CDA code mappings read from the CDA code system of the configuration. */
package com.lanbelor.cda.utilities;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.util.List;

public final class CdaUtilities {
	private static final String OID_PREFIX = "urn:oid:";

	private CdaUtilities() {
	}

	/**
	 * A concept whose FHIR system URI is replaced by the CDA code system OID and name: "urn:oid:X" gives X,
	 * other URIs are looked up in the code list "FHIRSystems" (key URI, value OID, display name) and kept as
	 * they are when not there. Empty code and display give a concept without value. The version is not kept.
	 */
	public static ConceptDescriptor createConceptDescriptorFromFHIRSystem(String code, String display, String system, String version,
			String lang) throws CodeSystemException {
		if (isEmpty(code) && isEmpty(display))
			return new ConceptDescriptor(code, display);
		if (isEmpty(system))
			return new ConceptDescriptor(code, display);
		CodeObject systems = new CSAccess(CodeSystemDef.CDA, lang).cs().getCI("FHIRSystems");
		if (system.startsWith(OID_PREFIX)) {
			String oid = system.substring(OID_PREFIX.length());
			String name = null;
			if (systems != null)
				for (CodeObject item : systems.getChilds())
					if (name == null && oid.equals(item.getValue()))
						name = item.getDisplay();
			return new ConceptDescriptor(code, display, oid, name);
		}
		CodeItem item = systems != null ? systems.getCI(system) : null;
		return item != null ? new ConceptDescriptor(code, display, item.getValue(), item.getDisplay())
				: new ConceptDescriptor(code, display, system, null);
	}

	/** The code of the value set in the CDA code system, else in the XdsCodes one; null when absent. */
	public static Code getCode(SchemeSetDefinition def, String lang, String code) throws CodeSystemException {
		if (code == null)
			return null;
		CodeSystemException missing = null;
		int configured = 0;
		for (CodeSystemDef cs : new CodeSystemDef[] { CodeSystemDef.CDA, CodeSystemDef.XdsCodes }) {
			try {
				Code found = ((SchemeSetSystem) new SchemeSetAccess(cs, lang).cs()).code(def, code);
				configured++;
				if (found != null)
					return found;
			} catch (CodeSystemException e) {
				missing = e;
			}
		}
		if (configured == 0)
			throw missing;
		return null;
	}

	/** True when a concept of the list has this code. */
	public static boolean containsSpecificConceptDescriptor(List<ConceptDescriptor> list, String code) {
		if (list != null)
			for (ConceptDescriptor cd : list)
				if (cd != null && cd.getCode() != null && cd.getCode().equals(code))
					return true;
		return false;
	}

	/** The CDA status code of a FHIR DiagnosticReport status (code list "DiagnosticReportStatus"), or null. */
	public static String getCDALaboratoryReportItemStatusCode(String fhirStatus, String lang) throws CodeSystemException {
		return mapStatus("DiagnosticReportStatus", fhirStatus, lang);
	}

	/** The CDA status code of a FHIR Observation status (code list "ObservationStatus"), or null. */
	public static String getCDAObservationStatusCode(String fhirStatus, String lang) throws CodeSystemException {
		return mapStatus("ObservationStatus", fhirStatus, lang);
	}

	private static String mapStatus(String list, String fhirStatus, String lang) throws CodeSystemException {
		if (isEmpty(fhirStatus))
			return null;
		CodeObject map = new CSAccess(CodeSystemDef.CDA, lang).cs().getCI(list);
		CodeItem item = map != null ? map.getCI(fhirStatus) : null;
		return item != null ? item.getValue() : null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
