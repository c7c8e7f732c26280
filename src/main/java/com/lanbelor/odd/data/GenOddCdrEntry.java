/*
 * Turns CdrObservation measurements into CDA observation entries and collects them, grouped by
 * observation code, for one report. Callers pass measurements to addObservationEntry or
 * addObsOrganizerEntry. createObservationFromCDR builds each Observation with its type, template
 * ids, effective time and values. The Observation is then wrapped, alone or inside an
 * ObservationOrganizer, in an HL7DEVitalSign and appended to that code's list in
 * hl7deVitalSignEntryMap. Codes known to CdrObservation.GenObservationCodes are looked up first.
 * An optional map set through setObservationCodeMap adds further codes with their coding, data
 * type and FHIR query parameter, and any other code falls back to a default numeric observation.
 */
package com.lanbelor.odd.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.entry.HL7DEVitalSign;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GenOddCdrEntry  extends ODDRepEntryBase
{
    /**
     * Stays null until setObservationCodeMap is called, and every reader checks for null, so
     * leaving it unset limits lookups to the built-in codes.
     */
    private HashMap<String, ObservationCodeEntry> obsCodeEntryMap = null;
    /**
     * Created in both constructors so addEntry2Map and setEntryList can rely on a map being
     * present. Organizer entries are stored under the organizer's code, not under the codes of
     * their member observations.
     */
    private HashMap<String, List<HL7DEVitalSign>> hl7deVitalSignEntryMap;
    private String fitnessID = null;
    
    public GenOddCdrEntry() 
    {
        this.hl7deVitalSignEntryMap = new HashMap<String, List<HL7DEVitalSign>>();
    }
    
    public GenOddCdrEntry(String fitnessID) 
    {
        this.hl7deVitalSignEntryMap = new HashMap<String, List<HL7DEVitalSign>>();
        this.fitnessID = fitnessID;
    }
    
    public List<String> getObservationCodes() 
    {
        // Built-in codes come first, then the keys of the extra map are appended; the list is not
        // deduplicated, so a code present in both appears twice.
        List<String> list = CdrObservation.GenObservationCodes.getCodeList();
        
        if (obsCodeEntryMap != null)
            list.addAll(obsCodeEntryMap.keySet());
        
        return list;
    }
    public String getFhirQueryParameter(String obsCode) 
    {
        // Built-in codes take precedence; the extra map is scanned only when this lookup returns
        // null.
        CdrObservation.GenObservationCodes genCode = CdrObservation.GenObservationCodes.getObservation(obsCode);
        
        if (genCode != null)
            return genCode.getFhirQueryParameter();
        
        if (obsCodeEntryMap != null)
        {
            // Matches on each entry's own getCode() rather than on the map key, and the first hit
            // in HashMap iteration order wins.
            for (String obsCodeEntry : obsCodeEntryMap.keySet()) 
            {
                if (obsCodeEntryMap.get(obsCodeEntry).getCode().equals(obsCode))
                    return obsCodeEntryMap.get(obsCodeEntry).getFhirQueryParameter();
            }
        }
        // Default returned when neither source knows obsCode, including when no extra map was set.
        return "code";
    }
    
    public String getFitnessID() 
    {
        return fitnessID;
    }
    public void setFitnessID(String fitnessID) 
    {
        this.fitnessID = fitnessID;
    }
    /**
     * Returns the live map, so changes made by the caller show up in this entry.
     */
    public HashMap<String, List<HL7DEVitalSign>> getObservationMap() 
    {
        return hl7deVitalSignEntryMap;
    }
    public ArrayList<HL7DEVitalSign> getHL7DEVitalSignAsArrayList() 
    {
        ArrayList<HL7DEVitalSign> list = new ArrayList<HL7DEVitalSign>();
        
        // Entries stay grouped by code, but the codes follow HashMap iteration order, which is not
        // the order in which they were added.
        for (String key : hl7deVitalSignEntryMap.keySet())
        {
            list.addAll(hl7deVitalSignEntryMap.get(key));
        }
        
        return list;
    }
    
    public void setHL7DEVitalSignMap(HashMap<String, List<HL7DEVitalSign>> observationMap) 
    {
        // Replaces the whole map, so later additions go into the caller's map object.
        this.hl7deVitalSignEntryMap = observationMap;
    }
    public void setObservationCodeMap(HashMap<String, ObservationCodeEntry> obsCodeEntryMap) 
    {
        this.obsCodeEntryMap = obsCodeEntryMap;
    }
    public void setEntryList(String code, List<HL7DEVitalSign> observationList) 
    {
        // A null, empty or whitespace-only code is ignored without error.
        if (code == null || code.trim().length() == 0)
            return;
        
        // A non-null list replaces any existing list for the code. A null list only makes sure an
        // empty list exists and leaves a present list untouched; for example, two calls with
        // ("8480-6", null) leave one empty list.
        if (observationList != null)
            hl7deVitalSignEntryMap.put(code, observationList);
        else if (!hl7deVitalSignEntryMap.containsKey(code))
            hl7deVitalSignEntryMap.put(code, new ArrayList<HL7DEVitalSign>());
        
    }
    /**
     * Creates the list on first use and appends afterwards, so entries for one code accumulate in
     * call order.
     */
    private void addEntry2Map(String code, HL7DEVitalSign entry) 
    {
        if (hl7deVitalSignEntryMap.containsKey(code)) 
        {
            hl7deVitalSignEntryMap.get(code).add(entry);
        } 
        else
        {
            List<HL7DEVitalSign> list = new ArrayList<HL7DEVitalSign>();
            list.add(entry);
            hl7deVitalSignEntryMap.put(code, list);
        }
    }
    /**
     * "PQ" builds a Value from two ConceptDescriptors: one made from getUnitValue twice, and one
     * from the unit code and unit. "CD" builds one four-part descriptor from value, unit, unit
     * system and unit code. Any other data type, including null, returns an empty list, so the
     * observation gets no value.
     */
    private ArrayList<Value> createValue(String dataType, CdrObservation values) 
    {
        ArrayList<Value> valList = new ArrayList<Value>();
        
        if ("PQ".equals(dataType)) 
        {
            Value amount = new Value(dataType, new ConceptDescriptor(values.getUnitValue(), values.getUnitValue()),
                    new ConceptDescriptor(values.getUnitCode(), values.getUnit()));
            
            valList.add(amount);
        } 
        else if ("CD".equals(dataType))
        {
            Value blood = new Value(dataType,
                    new ConceptDescriptor(values.getUnitValue(), values.getUnit(), values.getUnitSystem(),
                            values.getUnitCode()));
            
            valList.add(blood);
        }
        return valList;
    }
    
    public void addObservationEntry(STL stl, Date effectiveDate, CdrObservation values) throws Exception 
    {
        // Wraps the single measurement in a one-element list so it takes the size-1 branch, keyed
        // by the measurement's own observation code.
        addObsOrganizerEntry(stl, values.getObsCode(), effectiveDate, Arrays.asList(values));
    }
    
    public void addObsOrganizerEntry(STL stl, String code, Date effectiveDate, List<CdrObservation> values) throws Exception 
    {
        // A null or empty list is treated as a caller error, because there would be nothing to
        // store.
        if (values == null || values.size() == 0)
            throw new Exception("Unable to create Observations for HL7DEVitalSign Entry CdrObservation=" + values);
        
        if (values.size() == 1)
        {
            // A single measurement becomes a standalone observation built and stored under the
            // code argument, not under values.get(0).getObsCode().
            Observation obs = createObservationFromCDR(stl,code,effectiveDate,values.get(0));
            if (obs != null)
                addEntry2Map(code, new HL7DEVitalSign(obs));
        }
        else
        {
            ObservationOrganizer organizer = new ObservationOrganizer();            
            // The organizer gets the same effective time as each of its members.
            organizer.setEffectiveTime(effectiveDate);
            
            CdrObservation.GenObservationCodes genCode = CdrObservation.GenObservationCodes.getObservation(code);
            if (genCode != null)
            {
                // Only the two blood-pressure codes give the organizer a type. Other built-in
                // codes only log a debug line, and codes that are not built in leave the type
                // unset without logging.
                if (genCode.equals(CdrObservation.GenObservationCodes.BlutdruckSystolisch) || genCode.equals(CdrObservation.GenObservationCodes.BlutdruckDiastolisch))
                {
                    stl.debug("Found Observation = " + genCode +", setting Code='55284-4' for ObservationOrganizer.");
                    // code is set this way for blutdruck organizer
                    organizer.setType(new ConceptDescriptor("55284-4","Blutdruck systolisch and diastolisch", CdrObservation.LOINC_CODE, CdrObservation.LOINC_DISPLAY));
                }
                else 
                {
                    stl.debug("Found Observation Observation that is currently not covered for an ObservationOrganizer = " + genCode);
                }
            }
            
            for (CdrObservation cdrObs : values)
            {
                // Each member is built from its own observation code, so measurements grouped
                // under one code still get their individual types and templates.
                Observation obs = createObservationFromCDR(stl,cdrObs.getObsCode(),effectiveDate,cdrObs);
                if (obs != null)
                    organizer.getObservationList().add(obs);
            }
            
            // If every member came back null, nothing is stored for this code.
            if (organizer.getObservationList().size() > 0) // only add if there are observations for organizer
                addEntry2Map(code, new HL7DEVitalSign(organizer));
        }
    }
    
    /**
     * Returns null only from the switch's default branch, that is, for a built-in code without a
     * case here. Codes that are not built in always produce an observation.
     */
    public Observation createObservationFromCDR(STL stl, String code, Date effectiveDate,CdrObservation values) throws Exception 
    {
        // Paired with stopActPart in the finally block, so the logging part closes on every return
        // and on exceptions.
        stl.startPart(getClass(), "addObservationEntry");
        CdrObservation.GenObservationCodes genCode = CdrObservation.GenObservationCodes.getObservation(code);
        ArrayList<Identifier> templates = null;
        
        stl.debug("Adding entry for code=" + code 
                                           + " with EffectiveDate=" + effectiveDate 
                                           + " with Observation=" + values.toString());
        try 
        {
            Observation entry = new Observation();
            
            if (genCode == null)
            {
                // The extra code list supplies the type, template ids and data type, and its data
                // type decides between a "PQ" value, a "CD" value or no value.
                if (obsCodeEntryMap != null && obsCodeEntryMap.containsKey(code))
                {
                    stl.info("Code=" + code+" found in added CodeList - " + obsCodeEntryMap.get(code));
                    entry.setObservationType(new ConceptDescriptor(obsCodeEntryMap.get(code).getCode(), 
                                                                   obsCodeEntryMap.get(code).getDisplay(), 
                                                                   obsCodeEntryMap.get(code).getCodeSystem(), 
                                                                   obsCodeEntryMap.get(code).getCodeSystemName()));
                    entry.setTemplateIdList(obsCodeEntryMap.get(code).getTemplateIdList());
                    entry.setEffectiveTime(effectiveDate);
                    entry.setObservationValueList(createValue(obsCodeEntryMap.get(code).getDataType(), values));
                }
                else
                {
                    // Fallback: the coding is taken from the measurement itself, a single template
                    // id is used, and the value is forced to "PQ".
                    stl.warn("Unknown Observationdata from CDR, Code='" + code + "' - Trying to add as SimpleObservation - using default Numeric...");
                    
                    entry.setObservationType(new ConceptDescriptor(code, 
                                                                   values.getObsDisplay(), 
                                                                   values.getObsCodeSystem(), 
                                                                   values.getObsCodeSystemName()));
                    
                    templates = new ArrayList<Identifier>();
                    templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                    
                    entry.setTemplateIdList(templates);
                    entry.setEffectiveTime(effectiveDate);
                    entry.setObservationValueList(createValue("PQ", values));
                }
                return entry;
            } 
            else 
            {
                
                // All cases take code, display and code system from the enum constant and differ
                // only in template ids and data type. The two Blutgruppe cases use "CD"; the
                // others use "PQ".
                switch (genCode)
                {
                    case Körpergröße:
                    {
                        stl.debug("Found Observation '8302-2 Körpergröße'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13.2"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case Körpergewicht:
                    {
                        stl.debug("Found Observation '29463-7 Körpergewicht'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case BlutdruckSystolisch:
                    {
                        stl.debug("Found Observation '8480-6 Blutdruck systolisch'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.2.276.0.76.10.4032"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13.2"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case BlutdruckDiastolisch:
                    {
                        stl.debug("Found Observation '8462-4 Blutdruck diastolisch'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13.2"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case BlutgruppeAB0:
                    {
                        stl.debug("Found Observation '883-9 Blutgruppe AB0'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("CD", values));
                        return entry;
                    }
                    case BlutgruppeAB0Rhesusfaktor:
                    {
                        stl.debug("Found Observation '882-1 Blutgruppe AB0 + Rhesusfaktor'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("CD", values));
                        return entry;
                    }
                    case Körpertemperatur:
                    {
                        stl.debug("Found Observation '8310-5 Körpertemperatur'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13.2"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case Sauerstoffsättigung:
                    {
                        stl.debug("Found Observation '20564-1 Sauerstoffsättigung'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.2.276.0.76.10.4031"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    case Herzfrequenz:
                    {
                        stl.debug("Found Observation '8867-4 Herzfrequenz'");
                        
                        entry.setObservationType(new ConceptDescriptor(genCode.getCode(), genCode.getDisplay(),genCode.getCodeSystem(),genCode.getCodeSystemName()));
                        templates = new ArrayList<Identifier>();
                        templates.add(new Identifier("1.2.276.0.76.10.4033"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13"));
                        templates.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.4.13.2"));
                        
                        entry.setTemplateIdList(templates);
                        entry.setEffectiveTime(effectiveDate);
                        entry.setObservationValueList(createValue("PQ", values));
                        return entry;
                    }
                    // Reached for built-in constants that have no case above; nothing is added for
                    // them.
                    default:
                        stl.warn("Unknown Observationdata from CDR, Code='" + code + "' - unable to pase...");
                        return null;
                }
            }
        }
        finally 
        {
            stl.stopActPart();
        }
    }
}
