package mpi.annex.data;

import java.io.Serializable;

//used to store media file info: media file, media from which it was extracted and time offset
public class AnnexMediaDescriptor implements Serializable {
    public String fileName;
    public String extractedFrom;
    /**
     * Parsed from TIME_ORIGIN. It is 0 when that attribute is absent.
     */
    public long offset;
    public String mimeType;    
}
