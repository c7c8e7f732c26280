/*
 * Extends the base entry with a list of event-code classifications.
 */
package com.lanbelor.odd.data;

import com.lanbelor.xds.metadata.IHEClassification;

import java.util.ArrayList;
import java.util.List;

public class PapOddEntry extends ODDRepEntryBase {

    private List<IHEClassification> eventCodes = null;

    public PapOddEntry() 
    {
	super();	
    }
    
    /**
     * Lazily creates an empty list on first access, so callers can add to the returned list
     * directly; after setEventCodes(null) the next call creates a fresh empty list.
     */
    public List<IHEClassification> getEventCodes() {
	if (eventCodes == null)
	    eventCodes = new ArrayList<IHEClassification>();
	return eventCodes;
    }

    public void setEventCodes(List<IHEClassification> eventCodes) {
	this.eventCodes = eventCodes;
    }

}
