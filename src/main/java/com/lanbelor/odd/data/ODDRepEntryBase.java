/*
 * Holds the fields shared by on-demand repository entries: patient ids and source patient info,
 * the document's repository and document ids, its MIME type and raw bytes, an hcId, and the parsed
 * retrieve request. It is plain state with getters and setters and no validation, and every field
 * starts as null.
 */
package com.lanbelor.odd.data;

import com.lanbelor.xds.parser.XdsRetrieveRqParser;

public class ODDRepEntryBase
{
    
    protected String patID = null;
    protected String srcPatID = null;
    protected String[] srcPatInfo = null;
    protected String mimeType = null;
    /**
     * The setter stores the reference it is given and the getter returns that same array.
     */
    protected byte[] binaryDoc = null;
    protected String repositoryUniqueId = null;
    protected String documentUniqueId = null;
    protected String documentUUID = null;
    protected String newDocumentUniqueId = null;
    protected String hcId = null;    
    protected XdsRetrieveRqParser requestedDoc = null;
    
    public String getMimeType() 
    {
        return mimeType;
    }
    public void setMimeType(String mimeType) 
    {
        this.mimeType = mimeType;
    }
    public byte[] getBinaryDoc() 
    {
        return binaryDoc;
    }
    public void setBinaryDoc(byte[] binaryDoc) 
    {
        this.binaryDoc = binaryDoc;
    }
    public String getRepositoryUniqueId() 
    {
        return repositoryUniqueId;
    }
    public void setRepositoryUniqueId(String repositoryUniqueId) 
    {
        this.repositoryUniqueId = repositoryUniqueId;
    }
    public String getDocumentUniqueId() 
    {
        return documentUniqueId;
    }
    public void setDocumentUniqueId(String documentUniqueId) 
    {
        this.documentUniqueId = documentUniqueId;
    }
    public String getHcId() 
    {
        return hcId;
    }
    public void setHcId(String hcId) 
    {
        this.hcId = hcId;
    }
    public String getPatID() 
    {
        return patID;
    }
    public void setPatID(String patID) 
    {
        this.patID = patID;
    }
    public String getNewDocumentUniqueId() 
    {
        return newDocumentUniqueId;
    }
    public void setNewDocumentUniqueId(String newDocumentUniqueId) 
    {
        this.newDocumentUniqueId = newDocumentUniqueId;
    }
    public String getDocumentUUID() 
    {
        return documentUUID;
    }
    public void setDocumentUUID(String documentUUID) 
    {
        this.documentUUID = documentUUID;
    }
    public String getSrcPatID() 
    {
        return srcPatID;
    }
    public void setSrcPatID(String srcPatID) 
    {
        this.srcPatID = srcPatID;
    }
    public String[] getSrcPatInfo() 
    {
        return srcPatInfo;
    }
    public void setSrcPatInfo(String[] srcPatInfo) 
    {
        this.srcPatInfo = srcPatInfo;
    }
    public XdsRetrieveRqParser getRequestedDoc() 
    {
        return requestedDoc;
    }
    public void setRequestedDoc(XdsRetrieveRqParser requestedDoc) 
    {
        this.requestedDoc = requestedDoc;
    }
    /**
     * Prints the document's byte count instead of its content ("0" when null); srcPatID,
     * srcPatInfo and requestedDoc are not included.
     */
    @Override
    public String toString() 
    {
        return "ODDRepEntryBase :" +
                           "\n\t\t\t\t patID :" + patID +
                           "\n\t\t\t\t documentUUID :" + documentUUID +
                           "\n\t\t\t\t documentUniqueId :" + documentUniqueId +
                           "\n\t\t\t\t newDocumentUniqueId :" + newDocumentUniqueId +
                           "\n\t\t\t\t repositoryUniqueId :" + repositoryUniqueId +
                           "\n\t\t\t\t hcId :" + hcId +
                           "\n\t\t\t\t mimeType :" + mimeType +
                           "\n\t\t\t\t binaryDocSize :" + (binaryDoc == null ? "0" : binaryDoc.length);
    }
    
    
}
