/* Stand-in for the maker's framework class: metadata for an on-demand document entry. */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

public class MetadataOnDemandCreator extends MetadataCreator {
	public static final String ON_DEMAND = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";

	public MetadataOnDemandCreator(DocumentMetadataIntegrated doc, SubmissionSetMetadata ss, String homeCommunityID) {
		super(doc, ss, homeCommunityID);
	}

	@Override
	protected String objectType() {
		return ON_DEMAND;
	}
}
