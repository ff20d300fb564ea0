/*
 * Parses a text reading of comma-separated numbers into pm25 and pm10 measures on the shared
 * SensLinkFrame state. begin() runs first with the link and timing data. The frame is then tagged
 * with the model name and a fixed type, and the two values are pushed.
 */
package com.norlavio.senscore.frame;

import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

public final class DylosFrame extends SensLinkFrame
{
    /**
     * Used as the pod type name of every frame this class parses.
     */
    public static String  model               = "Dylos";
    protected static String modelVersion      = "1.1";


    public DylosFrame (String srcId, String encryptionKey)
    {
        super(srcId, encryptionKey);
    }

    @Override
    public final boolean parseFrame ( String readFrame,     String linkId,
                                      String podName,       String address,
                                      String source,        String epoch,
                                      String timestamp)
    {


        boolean result = false;

        this.rawText = readFrame;

        begin(linkId, podName, address, source, epoch, timestamp);

        try {


            // Only the first two tokens are read and any further ones are ignored, so "12,8,3"
            // takes pm25 from "12" and pm10 from "8".
            String [] tokens = readFrame.split(",");

            // at least two values expected
            if (tokens == null || tokens.length < 2)
            {
                MyLog.e("SensLinkFrameSensDylos", "Not find 2 parts separated by ; . Rejected frame.");
                MyLog.e("SensLinkFrameSensDylos", " frame= " + readFrame );
                return false;
            }

            setPodTypeName(DylosFrame.model);

            // type
            setType(String.valueOf(Utils.byte_to_unsign_int((byte)0x20)));

            // pm25
            pushMeasure("pm25", Utils.decimal_number(tokens[0].trim(), 0));

            // pm10
            pushMeasure("pm10", Utils.decimal_number(tokens[1].trim(), 0));


            // Reached only when both values were converted without an exception.
            hasError = false;
            parsed = true;

        } catch (Exception e) {
            errorMessage = "Parsing error " + e;
        }


        if (!hasError) result = true;

        return result;
    }


} // class
