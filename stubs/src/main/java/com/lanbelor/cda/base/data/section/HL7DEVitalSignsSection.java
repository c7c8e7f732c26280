/* Stand-in for the maker's framework class: the vital signs section type (LOINC 8716-3). */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.section.base.Section;

public class HL7DEVitalSignsSection extends Section {
	public HL7DEVitalSignsSection() {
		super(new ConceptDescriptor("8716-3", "Vital signs", "2.16.840.1.113883.6.1", "LOINC"), null);
	}
}
