/* Stand-in for the maker's framework class: the metadata of an XDS submission set. */
package com.lanbelor.xds.metadata;

import java.util.Calendar;
import java.util.List;

public class SubmissionSetMetadata {
	private List<AuthorMetadata> author;
	private IHEClassification contentTypeCode;
	private List<IntendedRecipient> intendedRecipients;
	private String description;
	private String name;
	private String sourceID;
	private Calendar submissionTime;
	private String patientID;
	private String uniqueID;
	private String uuid;

	public List<AuthorMetadata> getAuthor() { return author; }
	public void setAuthor(List<AuthorMetadata> author) { this.author = author; }
	public IHEClassification getContentTypeCode() { return contentTypeCode; }
	public void setContentTypeCode(IHEClassification contentTypeCode) { this.contentTypeCode = contentTypeCode; }
	public List<IntendedRecipient> getIntendedRecipients() { return intendedRecipients; }
	public void setIntendedRecipients(List<IntendedRecipient> intendedRecipients) { this.intendedRecipients = intendedRecipients; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSourceID() { return sourceID; }
	public void setSourceID(String sourceID) { this.sourceID = sourceID; }
	public Calendar getSubmissionTime() { return submissionTime; }
	public void setSubmissionTime(Calendar submissionTime) { this.submissionTime = submissionTime; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getUniqueID() { return uniqueID; }
	public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
	public String getUUID() { return uuid; }
	public void setUUID(String uuid) { this.uuid = uuid; }

	@Override
	public String toString() {
		return "SubmissionSet[uuid=" + uuid + ", uniqueID=" + uniqueID + ", patientID=" + patientID + ", sourceID=" + sourceID + ", author=" + author + "]";
	}
}
