/* Stand-in for the maker's framework class: metadata for a new version of a stable document entry
 * (ITI-57): the entry keeps its logical id and unique id under a new entry UUID. */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.exception.SException;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;

import org.w3c.dom.Document;

public class MetadataUpdateCreator {
	public Document createUpdatePreviousVersion(DocumentItem doc, SubmissionSetMetadata ss) throws SException {
		return new MetadataCreator(doc, ss, null).create();
	}
}
