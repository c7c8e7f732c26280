/* Stand-in for the maker's framework class: the metadata of an XDS document entry. */
package com.lanbelor.xds.metadata;

import java.util.Calendar;
import java.util.List;

public class DocumentMetadataIntegrated {
	private List<AuthorMetadata> author;
	private IHEClassification classCode;
	private List<IHEClassification> confidentialityCode;
	private Calendar creationTime;
	private String description;
	private List<IHEClassification> eventCode;
	private IHEClassification formatCode;
	private IHEClassification healthcareFacilityCode;
	private String languageCode;
	private String legalAuthenticator;
	private MimeType mimeType;
	private String name;
	private IHEClassification practiceSettingCode;
	private IHEClassification typeCode;
	private String patientID;
	private String sourceRecordTargetID;
	private List<String> sourceRecordTargetInfo;
	private String uniqueID;
	private String repositoryUniqueID;
	private int size = -1;

	public List<AuthorMetadata> getAuthor() { return author; }
	public void setAuthor(List<AuthorMetadata> author) { this.author = author; }
	public IHEClassification getClassCode() { return classCode; }
	public void setClassCode(IHEClassification classCode) { this.classCode = classCode; }
	public List<IHEClassification> getConfidentialityCode() { return confidentialityCode; }
	public void setConfidentialityCode(List<IHEClassification> confidentialityCode) { this.confidentialityCode = confidentialityCode; }
	public Calendar getCreationTime() { return creationTime; }
	public void setCreationTime(Calendar creationTime) { this.creationTime = creationTime; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public List<IHEClassification> getEventCode() { return eventCode; }
	public void setEventCode(List<IHEClassification> eventCode) { this.eventCode = eventCode; }
	public IHEClassification getFormatCode() { return formatCode; }
	public void setFormatCode(IHEClassification formatCode) { this.formatCode = formatCode; }
	public IHEClassification getHealthcareFacilityCode() { return healthcareFacilityCode; }
	public void setHealthcareFacilityCode(IHEClassification healthcareFacilityCode) { this.healthcareFacilityCode = healthcareFacilityCode; }
	public String getLanguageCode() { return languageCode; }
	public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
	public String getLegalAuthenticator() { return legalAuthenticator; }
	public void setLegalAuthenticator(String legalAuthenticator) { this.legalAuthenticator = legalAuthenticator; }
	public MimeType getMimeType() { return mimeType; }
	public void setMimeType(MimeType mimeType) { this.mimeType = mimeType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public IHEClassification getPracticeSettingCode() { return practiceSettingCode; }
	public void setPracticeSettingCode(IHEClassification practiceSettingCode) { this.practiceSettingCode = practiceSettingCode; }
	public IHEClassification getTypeCode() { return typeCode; }
	public void setTypeCode(IHEClassification typeCode) { this.typeCode = typeCode; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getSourceRecordTargetID() { return sourceRecordTargetID; }
	public void setSourceRecordTargetID(String sourceRecordTargetID) { this.sourceRecordTargetID = sourceRecordTargetID; }
	public List<String> getSourceRecordTargetInfo() { return sourceRecordTargetInfo; }
	public void setSourceRecordTargetInfo(List<String> sourceRecordTargetInfo) { this.sourceRecordTargetInfo = sourceRecordTargetInfo; }
	public String getUniqueID() { return uniqueID; }
	public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
	public String getRepositoryUniqueID() { return repositoryUniqueID; }
	public void setRepositoryUniqueID(String repositoryUniqueID) { this.repositoryUniqueID = repositoryUniqueID; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[uniqueID=" + uniqueID + ", patientID=" + patientID + ", repositoryUniqueID=" + repositoryUniqueID
				+ ", name=" + name + ", classCode=" + classCode + ", typeCode=" + typeCode + ", formatCode=" + formatCode
				+ ", eventCode=" + eventCode + ", mimeType=" + mimeType + ", author=" + author + "]";
	}
}
