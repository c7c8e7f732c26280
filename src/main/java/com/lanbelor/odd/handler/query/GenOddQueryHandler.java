/*
 * Decides whether an on-demand document entry should be added to a query response, by first asking
 * a FHIR DSTU3 clinical data repository whether the request's patient has any Observations.
 * classLoaded stores the repository endpoint and an optional extra set of observation codes in
 * fields. hasODDInRQ searches each built-in generic code, then each extra code, and only on the
 * first hit defers to the base handler's duplicate check. When no code matches, it reports true,
 * which makes the base execute skip adding the entry.
 */
package com.lanbelor.odd.handler.query;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.client.GenericClient;
import ca.uhn.fhir.rest.client.ServerValidationModeEnum;
import ca.uhn.fhir.rest.server.EncodingEnum;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.fhir.client.CustomFhirContext;
import com.lanbelor.odd.data.CdrObservation;
import com.lanbelor.odd.data.ODDSubmitEntry;
import com.lanbelor.odd.data.ObservationCodeEntry;
import com.lanbelor.odd.util.CodeSystemCollector;
import com.lanbelor.odd.util.ObservationCollector;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.HashMap;

import org.hl7.fhir.dstu3.model.Bundle;
import org.hl7.fhir.dstu3.model.Observation;

public class GenOddQueryHandler extends ODDQueryBaseHandler 
{
	private WSE cdrUrl;
	private HashMap<String, ObservationCodeEntry> obsEntryMap = null;
	
	@Override
	public void classLoaded() throws CodeSystemException 
	{
		super.classLoaded();
		
		// The WSE held here supplies both the base URL and the client SSL configuration that
		// hasODDInRQ uses to build its FHIR client.
		cdrUrl = (WSE) this.handler().getCINotNull("cdrUrl");
		
		CodeObject cob = this.handler().resolveHierarchical("observationCodes");
		// The extra code map is built only when the observationCodes node exists and its active
		// attribute is not false, with an absent attribute counting as true; otherwise obsEntryMap
		// stays null and only the generic codes are searched.
		if (cob != null && cob.getAttrValBool("active", true))
		{
			CodeSystemCollector<ObservationCodeEntry> collector = new ObservationCollector();
			collector.extractFromIterator(cob.iteratorCI());
			this.obsEntryMap = collector.createMap();
		}
	}
	
	/**
	 * Checks if the given CDR for the given observationcodes has entries for the given patient id
	 */
	private boolean observationBundleHasEntries(String code, String patientId, GenericClient iclient)
	{
		// The search is restricted to both the patient id and the exact code, and only the entries
		// of the returned bundle page are counted, so a single match is enough to return true.
		Bundle observationBundle = iclient
				.search()
				.forResource(Observation.class)
				.where(Observation.PATIENT.hasId(patientId))
				.and(Observation.CODE.exactly().code(code))
				.returnBundle(Bundle.class)
				.execute();
		if(observationBundle.getEntry().size() > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the entry through the base handler and then overwrites the document status; the cast
	 * assumes getDoc returns a DocumentItem, otherwise a ClassCastException is thrown.
	 */
	@Override
	protected ODDSubmitEntry createODDEntry(XdsTransactionInstance trans) throws SException 
	{
		//Status auf Approved setzen
		ODDSubmitEntry entry = super.createODDEntry(trans);
		((DocumentItem) entry.getDoc()).setDocumentStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		return entry;
	}

	@Override
	protected boolean hasODDInRQ(XdsTransactionInstance trans, ODDSubmitEntry oddEntry) throws SException 
	{	
		// The log part opened here is closed in finally, so it also closes on the early returns
		// that delegate to the base check, which opens its own nested part.
		trans.stl().startPart(this.getClass(), getName());
		
		try 
		{
			// A fresh DSTU3 context and client are built on every call, and server validation is
			// switched off, so the client searches without first fetching the server's capability
			// statement.
			CustomFhirContext ctx = new CustomFhirContext(FhirVersionEnum.DSTU3);
			ctx.setSSLContext(cdrUrl.sslConfig(SSLConfigType.Client));
			ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
				
			GenericClient client = (GenericClient) ctx.newRestfulGenericClient(this.cdrUrl.url());
			client.setEncoding(EncodingEnum.XML);
			client.setPrettyPrint(true);
			client.setLogRequestAndResponse(true);
			
			String cdrQueryPatId = oddEntry.getPatientID().getID();
			
			//Allgemeine ObservationCodes abfragen ob dementsprechende Observations vorhanden sind
			for(CdrObservation.GenObservationCodes genCode: CdrObservation.GenObservationCodes.values())
			{
				// The first hit on a generic code short-circuits: the result then comes entirely
				// from the base duplicate check, where false means the entry will be added.
				if(observationBundleHasEntries(genCode.getCode(), cdrQueryPatId, client))
				{
					trans.stl().debug("Found Observations for Patient="+oddEntry.getPatientID()+
							"\nContinue with default checks...");
					return super.hasODDInRQ(trans, oddEntry);
				}
			}
			
			//Zusätzliche ObservationCodes abfragen ob dementsprechende Observations vorhanden sind
			if(obsEntryMap != null)
			{
				for(String code: obsEntryMap.keySet())
				{
					if(observationBundleHasEntries(code, cdrQueryPatId, client))
					{
						trans.stl().debug("Found Observations additional CodeSet for Patient="+oddEntry.getPatientID()+
								"\nContinue with default checks...");
						return super.hasODDInRQ(trans, oddEntry);
					}
				}
			}
			
			trans.stl().debug("No Observations found for Patient="+oddEntry.getPatientID()+
					"\nWill not add ODD to QueryRsp!");
			// True here means do not add: execute handles it like an already present entry and
			// only logs.
			return true;
		} 
		catch (Exception e) 
		{
			// Any exception raised in the try block, such as a failed repository search, is
			// rethrown as UnexpectedError with the configuration hierarchy attached.
			throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(),handler().buildCfgHierarchyInfo(),e);
		}
		finally 
		{
			trans.stl().stopActPart();
		}
	}
}
