/*
 * Reads an EAF-style annotation XML document through SAX callbacks and fills the transcription's
 * tier list and media descriptor list. While parsing, startElement records time slots, tiers,
 * annotations, references and previous-annotation links in maps keyed by ids, and keeps the
 * current tier and annotation in fields. A TIER element must come before its annotations, because
 * each annotation is added to the current tier. Once the whole document has been read, endDocument
 * resolves times: slots with no time are interpolated per tier, times are copied from each
 * annotation's aligned root, references and parent tiers are linked, and referring annotations
 * split their parent's time span.
 */
package mpi.annex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnexEAFHandler extends DefaultHandler {
    /**
     * Same list object as the transcription's, so tiers added here appear in the transcription.
     */
    private ArrayList tiers;
    /**
     * Tier from the most recent TIER start; every following annotation element is added to it.
     */
    private AnnexTier tier;
    /**
     * Most recent ALIGNABLE_ANNOTATION or REF_ANNOTATION; endElement writes the collected
     * ANNOTATION_VALUE text into it.
     */
    private AnnexAnnotation annotation;
    /**
     * Slot id to Long time, or to null when the value was missing or not numeric; endDocument
     * overwrites the nulls with interpolated times.
     */
    private HashMap timeSlots;
    private HashMap beginTimeHash; //ANNOTATION_ID -> TIME_SLOT_ID
    private HashMap endTimeHash; //ANNOTATION_ID -> TIME_SLOT_ID
    private HashMap refHash; //ANNOTATION_ID -> ANNOTATION_REF
    private HashMap refererHash; //ANNOTATION_REF -> ArrayList of referers
    private HashMap prevHash; //ANNOTATION_ID -> PREVIOUS_REF
    private HashMap idToAnn; //ANNOTATION_ID -> AnnexAnnotation;
    private String id;
    private StringBuilder textBuffer;
    /**
     * Cleared at every element start, so text is only collected after an ANNOTATION_VALUE start.
     */
    private boolean isAnnotationValue;
    private String beginTimeRef, endTimeRef;
    /**
     * Largest parsed slot time, or -1 if none parsed; endDocument uses it as the target for
     * trailing slots that have no time.
     */
    private long maxTime;
    private ArrayList mediaDescriptors;
    private HashMap parentTierHash; //TIER_ID -> PARENT_REF
    
    public AnnexEAFHandler(AnnexTranscription transcription) {
        this.tiers = transcription.getTiers();
        this.mediaDescriptors = transcription.getMediaDescriptors();

        this.timeSlots = new HashMap(12000,0.5f);
        this.beginTimeHash = new HashMap(6000,0.5f);
        this.endTimeHash = new HashMap(6000,0.5f);
        this.refHash = new HashMap(16000,0.5f);
        this.refererHash = new HashMap(400,0.75f);
        this.prevHash = new HashMap(10000,0.5f);
        this.idToAnn = new HashMap(12000,0.5f);
        this.maxTime = -1;
        this.parentTierHash = new HashMap(30, 0.5f);
    }
    
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
        isAnnotationValue = false;
    if (qName.equals("TIME_SLOT")) {
        String id = attrs.getValue("TIME_SLOT_ID");
        String valueString = attrs.getValue("TIME_VALUE");
        Long value = null;
        // An empty or non-numeric TIME_VALUE leaves value null, which later marks the slot as
        // unaligned; "1500" gives 1500 and raises maxTime if larger.
        if (valueString != null && valueString.length() > 0) {
            try {
                value = new Long(valueString);
                if (value  > maxTime)
                    maxTime = value;
            } catch (NumberFormatException nfe) {
            }
        }
        // Stored even when null, so the slot is known but counted as missing.
        timeSlots.put(id, value);
    } else if (qName.equals("ANNOTATION")) {
        //do nothing
    } else if (qName.equals("ANNOTATION_VALUE")) {
        isAnnotationValue = true;
        //reset the buffer
        textBuffer = new StringBuilder();
    } else if (qName.equals("ALIGNABLE_ANNOTATION")) {
        id = attrs.getValue("ANNOTATION_ID");    
        // The -42 times are placeholders; endDocument assigns begin and end times to every
        // annotation in each tier.
        annotation = new AnnexAnnotation(null, -42, -42, true, id);
        //the annotations should already be  instantiated  
        tier.annotations.add(annotation);
        beginTimeRef = attrs.getValue("TIME_SLOT_REF1");
        if (timeSlots.get(beginTimeRef) == null)
            annotation.interpolatedTime = true;
        endTimeRef = attrs.getValue("TIME_SLOT_REF2");
        if (timeSlots.get(endTimeRef) == null)
            annotation.interpolatedTime = true;
        beginTimeHash.put(id, beginTimeRef);
        endTimeHash.put(id, endTimeRef);
        // A null entry ends a reference chain, which is where getAlignedAnnotationID stops.
        refHash.put(id, null);
        idToAnn.put(id, annotation);
    } else if (qName.equals("REF_ANNOTATION")) {
        id = attrs.getValue("ANNOTATION_ID");
        annotation = new AnnexAnnotation(null, -42, -42, false, id);
        //the annotations should be already instanciated        
        tier.annotations.add(annotation);
        String annotationRef = attrs.getValue("ANNOTATION_REF");
        refHash.put(id, annotationRef);
        ArrayList referers;
        // Referers are kept in document order, and alignReferersFor depends on that order when it
        // groups them.
        if (!refererHash.containsKey(annotationRef)) {
            referers = new ArrayList();
            refererHash.put(annotationRef, referers);
        }
        referers = (ArrayList) refererHash.get(annotationRef);
        referers.add(id);
        // Without PREVIOUS_ANNOTATION, the annotation starts a new group under its parent; with
        // it, the annotation continues the group before it.
        String previousRef = attrs.getValue("PREVIOUS_ANNOTATION");
        if (previousRef != null)
            prevHash.put(id, previousRef);
        idToAnn.put(id, annotation);
    } else if (qName.equals("TIER")) {
        tier = new AnnexTier(attrs.getValue("TIER_ID"), attrs.getValue("LINGUISTIC_TYPE_REF"));
        tier.defaultLocale = attrs.getValue("DEFAULT_LOCALE");
        tier.participant = attrs.getValue("PARTICIPANT");
        if (tier.participant == null)
            tier.participant = "unknown"; //$NON-NLS-1$
        tiers.add(tier);
        // Stored by name and resolved in endDocument, once every tier exists.
        parentTierHash.put(tier.name, attrs.getValue("PARENT_REF")); 
    } else if (qName.equals("HEADER")) {
        String mediaFileName = attrs.getValue("MEDIA_FILE");
        // Media names shorter than two characters are ignored.
        if ( (mediaFileName == null) || (mediaFileName.length() < 2) ) 
            return;
        // Keeps the text after the last slash or backslash; "C:\data/rec.mpg" gives "rec.mpg", and
        // a name with no separator stays whole because pos is -1.
        int lastRs = mediaFileName.lastIndexOf('/');
        int lastLs = mediaFileName.lastIndexOf('\\');
        int pos = lastRs > lastLs ? lastRs : lastLs;
        mediaFileName = mediaFileName.substring(pos + 1);
        AnnexMediaDescriptor mediaDescriptor = new AnnexMediaDescriptor();
        mediaDescriptor.fileName = mediaFileName;
        mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaFileName);
        mediaDescriptors.add(mediaDescriptor);
        // For non-audio media, a second wav descriptor is added with the same base name, for
        // example "rec.mpg" gives "rec.wav"; a name with no dot gives just "wav".
        if (mediaDescriptor.mimeType.indexOf("audio") < 0) { //$NON-NLS-1$
            //audio extracted from the video
            pos = mediaFileName.lastIndexOf('.');
            String wavFileName = mediaFileName.subSequence(0, pos + 1) + "wav"; //$NON-NLS-1$
            mediaDescriptor = new AnnexMediaDescriptor();
            mediaDescriptor.fileName = wavFileName;
            mediaDescriptor.extractedFrom = mediaFileName;

            mediaDescriptor.mimeType = "audio/x-wav"; //$NON-NLS-1$
            mediaDescriptors.add(mediaDescriptor);
        }
    } else if (qName.equals("MEDIA_DESCRIPTOR")) { //$NON-NLS-1$
        String mediaFileName = attrs.getValue("MEDIA_URL");
        String extractedFileName = attrs.getValue("EXTRACTED_FROM");
        String offset = attrs.getValue("TIME_ORIGIN");
        
        if (mediaFileName == null) 
            return;
        AnnexMediaDescriptor mediaDescriptor = new AnnexMediaDescriptor();
        int lastRs = mediaFileName.lastIndexOf('/');
        int lastLs = mediaFileName.lastIndexOf('\\');
        int pos = lastRs > lastLs ? lastRs : lastLs;
        mediaFileName = mediaFileName.substring(pos + 1);
        mediaDescriptor.fileName = mediaFileName;
        mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaFileName);
        if (extractedFileName != null) {
            lastRs = extractedFileName.lastIndexOf('/');
            lastLs = extractedFileName.lastIndexOf('\\');
            pos = lastRs > lastLs ? lastRs : lastLs;
            extractedFileName = extractedFileName.substring(pos + 1);
            mediaDescriptor.extractedFrom = extractedFileName; 
        }
        // parseLong throws NumberFormatException on a non-numeric TIME_ORIGIN, and that exception
        // leaves this handler.
        if (offset != null) {
            mediaDescriptor.offset = Long.parseLong(offset);
        }

        mediaDescriptors.add(mediaDescriptor);
    }
    }

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
        if (qName.equals("ANNOTATION_VALUE")) { //$NON-NLS-1$
            // textBuffer joins every chunk that characters received since the ANNOTATION_VALUE
            // start.
            annotation.value =  textBuffer.toString(); 
        }
    }

    /**
     * SAX may deliver one text node in several chunks, so each chunk is appended rather than
     * assigned.
     */
    public void characters(char[] buf, int offset, int len) throws SAXException {
        if (isAnnotationValue) {
            textBuffer.append(buf,offset,len);
        }
    }    
    
    public void endDocument() throws SAXException {
        //fix annotation begin and end times
        String id;
        // Holds the begin and end slot ids of each annotation on the tier, in annotation order, so
        // interpolation runs along the tier's timeline.
        ArrayList tierTimeSlots = new ArrayList();
        for (int i=0; i<tiers.size(); i++) {
            AnnexTier tier = (AnnexTier) tiers.get(i);
            ArrayList annotations = tier.annotations;
            tierTimeSlots.clear();
            boolean allAligned = true;
            for (int j=0; j<annotations.size(); j++) {
                AnnexAnnotation annotation = (AnnexAnnotation) annotations.get(j);
                // A referring annotation uses the slots of the aligned annotation at the end of
                // its chain; alignReferersFor refines those times later.
                id = getAlignedAnnotationID(annotation.id);
                String timeRef = (String) beginTimeHash.get(id);
                tierTimeSlots.add(timeRef);
            if (timeSlots.get(timeRef) == null) {
                allAligned = false;
                annotation.interpolatedTime = true;
                }
                timeRef = (String) endTimeHash.get(id);
                tierTimeSlots.add(timeRef);
                if (timeSlots.get(timeRef) == null) {
                    allAligned = false;
                    annotation.interpolatedTime = true;
                }
            }
            //interpolate missing times (if there are any missing)
            if (allAligned == false) {
                // Each missing slot gets the last known time plus an equal share of the gap to the
                // next known time; leading gaps start from 0. For slot times 100, null, null, 400,
                // the first gap takes (400-100)/2 = 150, giving 250, and the second takes
                // (400-250)/1, giving 400.
                long previousValidTime = 0;
                for (int j=0; j<tierTimeSlots.size(); j++) {
                    Long t = (Long) timeSlots.get(tierTimeSlots.get(j));
                    if (t == null) {
                        //look for the next valid time
                        int steps = 0;
                        Long nextT = null;
                        for (int k=j+1; k<tierTimeSlots.size(); k++) {
                           steps++;
                            nextT = (Long) timeSlots.get(tierTimeSlots.get(k));
                            if (nextT != null)
                                break;
                        }
                        // When no later slot has a time, maxTime is the target; steps is 0 only
                        // for the final slot, and it is raised to 1 to keep the division defined.
                        if (nextT == null) { //the last unaligned ones
                            nextT = new Long(maxTime);
                            if (steps == 0) //the very last slot
                                steps = 1;
                        }
                        long timeStep = (nextT.longValue() - previousValidTime) / steps;
                        previousValidTime = previousValidTime + timeStep;
                        // timeSlots is shared by all tiers, so a time written here is also seen
                        // wherever the same slot id appears later.
                        timeSlots.put(tierTimeSlots.get(j), new Long(previousValidTime));
                    } else {
                        previousValidTime = t.longValue();
                    }
                }
            }
            //fill the times
            for (int j=0; j<annotations.size(); j++) {
                AnnexAnnotation annotation = (AnnexAnnotation) annotations.get(j);                
                id = getAlignedAnnotationID(annotation.id);
                String timeRef = (String) beginTimeHash.get(id);
                annotation.beginTime = ((Long) timeSlots.get(timeRef)).longValue();
                timeRef = (String) endTimeHash.get(id);
                annotation.endTime = ((Long) timeSlots.get(timeRef)).longValue();
                //fill the reference annotations
                String refId = (String) refHash.get(annotation.id);                
                annotation.refAnnotation = (AnnexAnnotation) idToAnn.get(refId);
            }
            
            // A PARENT_REF with no matching tier name leaves parentTier unset.
            String parentName = (String) parentTierHash.get(tier.name);
            for (int j=0; j<tiers.size(); j++) {
                AnnexTier parent = (AnnexTier) tiers.get(j);
                if (parent.name.equals(parentName)) {
                    tier.parentTier = parent;
                    break;
                }                
            }
                        
        }

        //fix times of referred annotations
        Iterator iter = refererHash.keySet().iterator();
        while (iter.hasNext()) {
            id = (String) iter.next();
            AnnexAnnotation ann = (AnnexAnnotation) idToAnn.get(id);
            ArrayList referers = (ArrayList) refererHash.get(id);
            if (ann.isTimeAligned && referers != null && referers.size() > 0) { //only now time aligned annotations can have referred fragments; no referers -> nothing to do
                alignReferersFor(id, refererHash);
            }                
        }
        
   
    }

    /**
     * Starts a fresh visited set for each root, so a reference cycle stops the recursion instead
     * of looping forever.
     */
    private void alignReferersFor(String id, HashMap refererHash) {
        alignReferersFor(id, refererHash, new HashSet());
    }

    /**
     * A referer without a previous link starts a group, and the referers after it that have one
     * join that group. Each group divides the parent's whole span evenly. Referers with a previous
     * link that appear before any group start are skipped.
     */
    private void alignReferersFor(String id, HashMap refererHash, HashSet visited) {
        if (!visited.add(id))
            return;
        ArrayList referers = (ArrayList) refererHash.get(id);
        AnnexAnnotation ann = (AnnexAnnotation) idToAnn.get(id);
        long duration = ann.endTime - ann.beginTime;
        int i, j, k;
        for (i=0; i<referers.size(); i++) {
            if ( prevHash.get(referers.get(i)) == null ) {
                //look for the subsequent annotations
                for (j=i+1; j<referers.size(); j++) {
                    if (prevHash.get(referers.get(j)) == null)
                        break;
                }
                //j has now the value of the first annotation of the next group 
                //i of the first of the current group
                //distribute the time
                long step = duration / (j - i);
                AnnexAnnotation refAnn;
                for (k=i; k<j; k++) {
                    refAnn = (AnnexAnnotation) idToAnn.get(referers.get(k)); 
                    refAnn.beginTime = ann.beginTime + (k-i)*step;
                    refAnn.endTime = refAnn.beginTime + step;                        
                }
                // The last member ends exactly at the parent's end, which absorbs the rounding
                // left by integer division; for a parent spanning 0 to 1000 and three members, the
                // times are 0-333, 333-666 and 666-1000.
                refAnn = (AnnexAnnotation) idToAnn.get(referers.get(j-1)); 
                refAnn.endTime = ann.endTime;
                
                //recursively align the referers of these annotations
                for (k=i; k<j; k++) {
                    ArrayList refReferers = (ArrayList) refererHash.get(referers.get(k));
                    if (refReferers != null && refReferers.size() > 0) {
                        alignReferersFor((String) referers.get(k), refererHash, visited);
                    }
                }
                // The loop's i++ then moves to the start of the next group.
                i = j-1;
            }
        }
    }

    /**
     * Follows the refHash links until an id with no reference is reached; for C to B to A, the
     * result is A. An id with no entry is returned unchanged, and on a cycle the walk stops at the
     * first repeated id.
     */
    private String getAlignedAnnotationID(String annotationID) {
        String id = annotationID; 
        HashSet visited = new HashSet();
        while(refHash.get(id) != null && visited.add(id)) {
            id = (String) refHash.get(id);
        }                        
        
        return id;
    }
}
