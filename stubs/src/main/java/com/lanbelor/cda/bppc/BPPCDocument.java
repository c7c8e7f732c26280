/* Stand-in for the maker's framework class: renders a BPPC consent document acknowledging a list of policies. */
package com.lanbelor.cda.bppc;

import com.lanbelor.cda.base.CdaWriter;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.List;

public class BPPCDocument extends CdaWriter {
	private static final String[] POLICY_HEAD = { "Policy", "Code", "Code system" };

	/**
	 * Writes the document at once: author is the user with its login organisation, which is also the custodian; one
	 * documentationOf/serviceEvent per policy carries the policy code. level2ConfigFile is only recorded.
	 */
	public BPPCDocument(SpiritUserClientDto author, EhrPatientClientDto patient, String countryCode, String languageCode, String typeCode,
			String title, String confidentialityCode, ArrayList<BPPCPolicy> policies, String level2ConfigFile) throws Exception {
		super(level2ConfigFile);
		header(countryCode, "1.3.6.1.4.1.19376.1.5.3.1.1.7", null, typeCode, title, null, confidentialityCode,
				locale(languageCode, countryCode), null, null);
		recordTarget(patient);
		author(author, null);
		custodian(author != null ? author.getLoginOrganisation() : null);
		List<String[]> rows = new ArrayList<>();
		for (BPPCPolicy policy : policies != null ? policies : new ArrayList<BPPCPolicy>()) {
			if (policy == null)
				continue;
			serviceEvent(policy, documentTime(), null);
			rows.add(new String[] { policy.getDisplay() != null ? policy.getDisplay() : "", policy.getCode() != null ? policy.getCode() : "",
					policy.getCodeSystem() != null ? policy.getCodeSystem() : "" });
		}
		section(null, empty(title) ? "Consent" : title, new String[0], POLICY_HEAD, rows);
	}
}
