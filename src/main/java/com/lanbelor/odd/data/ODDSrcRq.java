/*
 * Sends XDS requests built from an ODDSubmitEntry over SOAP. Each method reads the entry's
 * document and submission set, creates the request metadata, and opens an XdsB12Endpoint with the
 * entry's URL and assertions. It sends through the matching request class, stores the SOAP
 * response on the same entry and returns that entry. processODDSubmit registers an on-demand
 * entry, processSubmit makes a regular submission, and processUpd updates a previous version. Each
 * method brackets its work with startPart and stopActPart on the STL it is given.
 */
package com.lanbelor.odd.data;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.source.io.XdsOnDemandRequest;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.io.XdsUpdateRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ODDSrcRq 
{

    public ODDSubmitEntry processODDSubmit(STL stl, ODDSubmitEntry submitEntry) throws SException 
    {
        stl.startPart(getClass(), "processODDSubmit");
        
        try
        {
            try 
            {
                MetadataOnDemandCreator onDemandCreator = new MetadataOnDemandCreator(submitEntry.getDoc(), submitEntry.getSs(), null);
                Document doc = onDemandCreator.create();
                // The entry keeps the metadata Document as created, while the request sends a
                // separately parsed copy.
                submitEntry.setMetadataDocRq(doc);
                XdsOnDemandRequest rq = new XdsOnDemandRequest();
                
                // Serializes the metadata to bytes and parses them back, so the Document that is
                // sent is a new object built from those bytes.
                ByteArrayOutputStream outDoc = new ByteArrayOutputStream();
                XmlSerializer serializer = new XmlSerializer();            
                serializer.serialize(doc, outDoc);                                  
                Document docForSubmit = new XmlReader().read(outDoc.toByteArray());
                XdsB12Endpoint soapEndpoint = new XdsB12Endpoint(submitEntry.getXdsUrl(), submitEntry.getAssertions());
                // stl must be an STLSoap. Otherwise the cast fails, and that failure is wrapped
                // like any other.
                SOAPMessage resp = rq.registerOnDemandDocumentEntry(docForSubmit, soapEndpoint, (STLSoap) stl);
                submitEntry.setRspSoap(resp);                                
            } 
            catch (Exception e) 
            {
                // Every failure in the inner block, including endpoint and SOAP errors, is
                // reported as UnableToSerializeXML with this method's name and the original
                // exception as cause.
                throw new SException(SExceptionInfoXDS.UnableToSerializeXML,
                            e.getMessage(),
                            "ODDSrcRq.processODDSubmit",
                            e);
            }
        }
        finally 
        {
            // Runs after the wrapping throw too, so the logging part is closed on failure.
            stl.stopActPart();
        }
        return submitEntry;
    }
    
    public ODDSubmitEntry processSubmit(STL stl, ODDSubmitEntry submitEntry) throws SException 
    {
        stl.startPart(getClass(), "processSubmit");
        
        try
        {
            // Unlike processODDSubmit, nothing here is wrapped, so exceptions pass straight out to
            // the caller.
            MetadataCreator metacrtr = new MetadataCreator(submitEntry.getDoc(), submitEntry.getSs(), null);
            Document doc = metacrtr.create();
            submitEntry.setMetadataDocRq(doc);
            XdsSourceRequest rq = new XdsSourceRequest();
            XdsB12Endpoint soapEndpoint = new XdsB12Endpoint(submitEntry.getXdsUrl(), submitEntry.getAssertions());
            // The same source item that is logged here is passed to the request below.
            stl.info("ODDSrcRq.processSubmit - submitEntry.getSrcItem :" + submitEntry.getSrcItem());
            // stl must be an STLSoap, or this cast throws.
            SOAPMessage resp = rq.request(doc, submitEntry.getSrcItem(), soapEndpoint, (STLSoap) stl);
            submitEntry.setRspSoap(resp);
        }
        finally 
        {
            stl.stopActPart();
        }
        return submitEntry;
    }
    
    public ODDSubmitEntry processUpd(STL stl, ODDSubmitEntry submitEntry) throws SException 
    {
        stl.startPart(getClass(), "processUpd");
        
        try
        {
            
            MetadataUpdateCreator mcr = new MetadataUpdateCreator();
            
            // getDoc must be a DocumentItem or the cast throws. This path does not store metadata
            // on the entry, so getMetadataDocRq keeps whatever value it had before.
            Document xmlDoc =
                    mcr.createUpdatePreviousVersion((DocumentItem)submitEntry.getDoc(), submitEntry.getSs());

            XdsUpdateRequest rq = new XdsUpdateRequest();
            // The endpoint is built inline from the same URL and assertions as in the other
            // methods, and stl is cast to STLSoap the same way.
            SOAPMessage resp = rq.updateDocumentSet(xmlDoc, new XdsB12Endpoint(submitEntry.getXdsUrl(), submitEntry.getAssertions()), (STLSoap) stl);
            submitEntry.setRspSoap(resp);
        }
        finally 
        {
            stl.stopActPart();
        }
        return submitEntry;
    }
    
}
