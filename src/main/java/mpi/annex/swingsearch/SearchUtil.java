package mpi.annex.swingsearch;

import java.text.DecimalFormat;

/**
 * Utility class for the search gui's
 */
public class SearchUtil {
    /**
     * flag value returned when a time string cannot be parsed
     */
    public final static long ILLEGAL_TIME_FLAG = 98373696L;
    private final static DecimalFormat twoDigits= new DecimalFormat("00");
    private final static DecimalFormat threeFracs= new DecimalFormat("00.000");

    
    /**
     * Splits milliseconds into hours, minutes and seconds with a three-digit fraction. For
     * example, 3723500 gives "01:02:03.500". Hours above 99 simply take more digits.
     */
    public static String HHMMSSmmmFormat(long timeInMillis){
        double time = timeInMillis/1000D;
        int hours = (int) Math.floor(time/3600F);
        int minutes = (int) Math.floor((time-(3600*hours))/60F);
        double seconds = time-(3600*hours)-(60*minutes);
        return twoDigits.format(hours)+":"+twoDigits.format(minutes)+":"+threeFracs.format(seconds);
    }
    
    /**
     * Removes the leading '00:' parts, then removes a leading '0' from the seconds
     * and drops an empty fraction
     */
    public static String formatShortTimeString(long timeInMillis){
        String big = HHMMSSmmmFormat(timeInMillis);
        // The seconds part has no colon, so at most the hours and minutes are stripped.
        while(big.indexOf("00:")==0){ //As long as time starts with 00:
            big = big.substring(3); //Cut it of!
        }
        // Under ten seconds the rest is "0S.mmm", so its leading zero goes. For example, 3500
        // gives "3.500" and 5000 gives "5".
        if(timeInMillis<10000L)big = big.substring(1);
        // A whole number of seconds loses its fraction: 65000 gives "01:05".
        big = big.replace(".000", "");
        return big;
    }
    
    /**
     * Parses a HH:MM:SS.mmm string to a long of milliseconds; if neither a colon ':'
     * nor a dot '.' is present the string is parsed directly to a long
     */
    public static long parseTimeString(String timeString){
        try{
            int colonPos = timeString.indexOf(":");
            int dotPos = timeString.indexOf(".");
            // the raw time format is simply a long
            if(colonPos<0 && dotPos <0)return Long.parseLong(timeString.trim());
            //Parse clock-like time
            String[] parts = timeString.trim().split(":");
            // Only the three-part HH:MM:SS form is accepted, so "02:03" gives the flag.
            if(parts.length!=3)return ILLEGAL_TIME_FLAG;
            else{
                //Set a default fraction if none is present
                if(parts[2].indexOf(".")==-1) parts[2] = parts[2]+".000";
                //Split into second and fraction
                String[] seconds = parts[2].split("\\.");
                // A trailing dot or a second dot in the seconds gives the flag.
                if(seconds.length!=2) return ILLEGAL_TIME_FLAG;
                //Pad the fraction if necessary
                while (seconds[1].length()<3){
                    seconds[1] += "0";
                }
                //Parse all parts into ints
                long value = 3600000L*Integer.parseInt(parts[0].trim());
                value += 60000L*Integer.parseInt(parts[1].trim());
                value += 1000L*Integer.parseInt(seconds[0].trim());
                value+=Integer.parseInt(seconds[1].trim());
                return value;
            }
            
        }catch(NumberFormatException nfe){
            // Any part that isn't a number gives the flag instead of an exception.
            return ILLEGAL_TIME_FLAG;
        }
    }
}
