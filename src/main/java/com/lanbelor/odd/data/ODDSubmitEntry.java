/*
 * Holds one document submission: the submission set and document metadata, the target endpoint,
 * the assertion elements and the patient ID given to the constructor, plus the request metadata
 * DOM, the SOAP response and the source item, which stay null until their setters are called. It
 * is a plain mutable holder with no validation or copying.
 */
package com.lanbelor.odd.data;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ODDSubmitEntry {

	// Document Metadata and Submission Set, which will be submitted
	private SubmissionSetMetadata ss = null;
	private DocumentMetadataIntegrated doc = null;

	// URL of the Xds Registry, the Document will be submitted
	private WSE xdsUrl = null;
	/**
	 * Stores the caller's array reference itself, so later changes to that array's elements show
	 * up here.
	 */
	private Element[] assertions = null;

	// Request metadata document and SOAP response
	private Document metadataDocRq = null;
	private SOAPMessage rspSoap = null;

	// SourceDocumentItem
	private SourceDocumentItem srcItem = null;
	
	// ID of the Patient this document belongs to
	private PatID patientId = null;

	/**
	 * Any argument may be null; metadataDocRq, rspSoap and srcItem are left null here and must be
	 * set separately before anything reads them.
	 */
	public ODDSubmitEntry( SubmissionSetMetadata ss, DocumentMetadataIntegrated doc, WSE xdsRegistryUrl, Element[] assertions, PatID patID )
	{
		this.ss = ss;
		this.doc = doc;
		this.xdsUrl = xdsRegistryUrl;
		this.assertions = assertions;
		this.patientId = patID;
	}

	public SubmissionSetMetadata getSs() {
		return ss;
	}

	public void setSs( SubmissionSetMetadata ss ) {
		this.ss = ss;
	}

	public DocumentMetadataIntegrated getDoc() {
		return doc;
	}

	public void setDoc( DocumentMetadataIntegrated doc ) {
		this.doc = doc;
	}

	public WSE getXdsUrl() {
		return xdsUrl;
	}

	public Element[] getAssertions() {
		return assertions;
	}

	public Document getMetadataDocRq() {
		return metadataDocRq;
	}
	
	public PatID getPatientID() {
		return patientId;
	}

	public void setMetadataDocRq( Document metadataDocRq ) {
		this.metadataDocRq = metadataDocRq;
	}

	public SOAPMessage getRspSoap() {
		return rspSoap;
	}

	public void setRspSoap( SOAPMessage rspSoap ) {
		this.rspSoap = rspSoap;
	}

	/**
	 * Writes the same field as setXdsUrl, so the two setters can be used interchangeably and the
	 * last call wins.
	 */
	public void setXdsRegistryUrl( WSE xdsRegistryUrl ) {
		this.xdsUrl = xdsRegistryUrl;
	}

	public SourceDocumentItem getSrcItem() {
		return srcItem;
	}

	public void setSrcItem( SourceDocumentItem srcItem ) {
		this.srcItem = srcItem;
	}

	public void setXdsUrl( WSE xdsUrl ) {
		this.xdsUrl = xdsUrl;
	}

	public void setAssertions( Element[] assertions ) {
		this.assertions = assertions;
	}
	
	public void setPatientID( PatID patientId ) {
		this.patientId = patientId;
	}

}
