/*
 * Decodes a binary pod frame: it finds the bytes between the start and end markers, destuffs them,
 * checks an XOR checksum and the length byte, then reads the type at index 1. Only data frames
 * carry measurements. Their sensor mask at index 16 decides which two-byte fields from index 17 on
 * are decoded by readMeasurement, which scales and pushes each one. begin() runs before any push,
 * and each failed check returns false with errorMessage set.
 */
package com.norlavio.senscore.frame;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

public final class IntelPodFrame extends SensLinkFrame
{
    protected static boolean ready                      = true;

    public IntelPodFrame (String srcId, String encryptionKey)
    {
        super(srcId, encryptionKey);
    }

    @Override
    public final boolean parseFrame ( byte [] readFrame, String linkId,
                                      String podName,    String address,    String source,
                                      String epoch,      String timestamp,  IpodUID callerIpod)
    {
        boolean result = false;

        if (SenseApi.debugMode) MyLog.e(" frame: ", Utils.display_hexa(readFrame));

        this.rawFrame = readFrame;

        begin(linkId, podName, address, source, epoch, timestamp);

        // check frame integrity
        //----------------------

        // extract the frame surrounded by sp...ep (sp = 0xA7) (ep = 0xA8)
        int beginFrame=-1;
        // The scan keeps the first start marker and the first end marker after it; bytes outside
        // that pair are dropped.
        int endFrame=-1;
        int size = this.rawFrame.length;
        for (int i=0; i<size;i++)
        {
            if (-1 == beginFrame)
            {
                if (Constant.INTEL_FRAME_SOF==this.rawFrame[i]) beginFrame=i;
            }
            else
            {
                if (Constant.INTEL_FRAME_EOF==this.rawFrame[i])
                {
                    endFrame=i;
                    break;

                }
            }
        }

        if ((-1 == beginFrame)
                ||
            ( -1 == endFrame))
         {
             errorMessage = "partial frame error (" + Utils.display_hexa(readFrame)+")";

             MyLog.e("SensLinkFrameIntelPod", errorMessage);

             return result;
         }

        // Copies only the bytes between the markers: a start at index 2 and an end at index 10
        // keep seven bytes from index 3.
        byte [] frame = new byte[endFrame-beginFrame-1];
        System.arraycopy(this.rawFrame, beginFrame+1 , frame, 0, endFrame-beginFrame-1);

        // destuff
        byte[] destuffed_frame = Utils.destuffa9(frame);


        // check checksum ( note xor = 0)
        //----------------
        if (0 != Utils.xor_byte_checksum(destuffed_frame, 0, destuffed_frame.length))
         {
             errorMessage = "CRC-8 frame error ("+Utils.display_hexa(readFrame)+")";

             // Logs the XOR of all bytes but the last, which is the value the last byte must hold
             // for the total to be zero.
             MyLog.e("SensLinkFrameIntelPod", "expected crc-8: " + Utils.xor_byte_checksum(destuffed_frame, 0, destuffed_frame.length-1));
             MyLog.e("SensLinkFrameIntelPod", errorMessage);

             return false;
         }

        // check size (a payload shorter than the length and type bytes fails it)
        //------------------------
        byte payloadLength = (destuffed_frame.length < 2) ? 0 : destuffed_frame[0];

        // payloadLength is a signed byte counting the bytes after the length and type bytes, so a
        // 33-byte destuffed frame needs 31 at index 0; values from 0x80 up read as negative and
        // never match.
        if (payloadLength != destuffed_frame.length-2)
        {
            errorMessage = "size frame error ("+Utils.display_hexa(readFrame)+")";

            MyLog.e("SensLinkFrameIntelPod", "expected size: " + (destuffed_frame.length-1) + " have: " + payloadLength);
            MyLog.e("SensLinkFrameIntelPod", errorMessage);

            return false;
        }

        // get frame type
        //---------------
        byte type = destuffed_frame[1];

        setType(String.valueOf(Utils.byte_to_unsign_int(type)));

        switch(type)
         {

            case Constant.INTEL_FRAME_DATA:
            {
                    try
                    {
                        parsed = true;

                        // battery
                        readMeasurement("batt", destuffed_frame, 14, 2, 0.01f);


                        // pos 16 : isensorMask8
                        byte isensorMask8 = destuffed_frame[16];
                        int isensorMask8_i  = Utils.byte_to_unsign_int(isensorMask8);
                        // The pod type name is the mask's decimal value, for example "160" for
                        // mask 0xA0, which enables rf (bit 7) and uvi (bit 5).
                        this.setPodTypeName(String.valueOf(isensorMask8_i));

                        // rf
                        if (0 != ((1<<7) & isensorMask8_i)) readMeasurement( "rf",     destuffed_frame, 17, 0, 1.0f);

                        // noise
                        if (0 != ((1<<6) & isensorMask8_i)) readMeasurement( "noisea", destuffed_frame, 19, 0, 1.0f);

                        // uvi
                        if (0 != ((1<<5) & isensorMask8_i)) readMeasurement( "uvi",    destuffed_frame, 21, 0, 0.03333f);

                        // lum
                        if (0 != ((1<<4) & isensorMask8_i)) readMeasurement( "lum",    destuffed_frame, 23, 0, 1.0f);

                        // voc
                        if (0 != ((1<<3) & isensorMask8_i)) readMeasurement( "voc",    destuffed_frame, 25, 0, 1.0f);

                        // pres
                        if (0 != ((1<<2) & isensorMask8_i)) readMeasurement( "pres",    destuffed_frame, 27, 0, 1.0f);

                        // temp2
                        if (0 != ((1<<1) & isensorMask8_i)) readMeasurement( "tempext", destuffed_frame, 29, 2, 0.01f);

                        // hum
                        if (0 != ((1<<0) & isensorMask8_i)) readMeasurement( "humext",  destuffed_frame, 31, 0, 0.01f);

                        // Each enabled bit maps to a fixed two-byte slot whether or not lower
                        // slots are used, so bit 0 reads offset 31 and needs a frame of at least
                        // 33 bytes.
                        hasError = false;

                    }
                    catch (Exception e)
                    {
                        errorMessage = "parsing frame error (" + Utils.display_hexa(readFrame)+")";

                        hasError = true;

                        MyLog.e("SensLinkFrameIntelPod", errorMessage);
                        MyLog.e("SensLinkFrameIntelPod", " " + e);

                        return false;
                    }

            }

            // Data frames also reach this empty branch; other types only get their type recorded,
            // and the result then comes from hasError as it stands.
            default:
            {
            }
        } // switch


        if (!hasError) result = true;

        return result;
    }


    /**
     * Reads two unsigned bytes at offset for every key, multiplies by factor unless it is zero,
     * passes the value through decimal_number with nbDecimals and pushes it under key; for example
     * batt raw 330 × 0.01 gives 3.3 with 2 decimals.
     */
    private void readMeasurement( String key, byte [] buffer, int offset, int nbDecimals, float factor)
    {
        Float measure = Float.NaN;

        if ("noisea".equals(key))
        {
            measure = (float) Utils.extract_unsigned_long( buffer, offset, 2);

            if (Float.NaN == measure)
            {
                if (SenseApi.debugMode) MyLog.i("SensLinkFrameIntelPod", " measurement for  " + key + ": NaN");
                return ;
            }
            else if (0.00f != measure)
            {

                // Turns the raw noise count into a logarithmic level: raw 100 gives 25 + 20 × 2 =
                // 65; zero stays 0 because log10(0) is negative infinity.
                measure = (float)(25 + (20 * (float)Math.log10(measure)));
            }
        }
        else
        {
            measure = (float) Utils.extract_unsigned_long( buffer, offset, 2);
            if (Float.NaN == measure)
            {
                if (SenseApi.debugMode) MyLog.i("SensLinkFrameIntelPod", " measurement for  " + key + ": NaN");
                return ;
            }
        }

        if (.0f!=factor) measure = measure * factor;

        if ("tempext".equals(key))
        {
            measure = measure - 6.0f;
        }

        String string_measure =  String.valueOf(Utils.decimal_number(measure, nbDecimals));

        if (SenseApi.debugMode)
        {
            MyLog.d("SensLinkFrameIntelPod", " measurement for  " + key + ":\n" + string_measure + " read 2 bytes (hexa MSB/LSB): " +
                    Utils.display_hexa(buffer, " ",offset,2));
        }

        pushMeasure(key, string_measure);
    }


}
