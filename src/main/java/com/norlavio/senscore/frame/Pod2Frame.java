/*
 * Decodes a binary pod frame: the bytes between 0xA7 and 0xA8 are destuffed and checked with an
 * XOR checksum. They are then read as a leading byte, an 8-byte device id, a length byte at index
 * 9 and a type byte at index 10, followed by the payload from index 11. After the checks the
 * destuffed frame and device id are stored, and the type selects how the payload is read: 0x05 and
 * 0x07 go to a DeviceDataFormat chosen by the calling pod's server type, and the others are
 * decoded here. begin() runs before anything is pushed, and every failed check returns false with
 * errorMessage set.
 */
package com.norlavio.senscore.frame;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DeviceDataFormat;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.Utils;

public final class Pod2Frame extends SensLinkFrame
{
    protected static boolean ready                      = true;

    public Pod2Frame (String srcId, String encryptionKey)
    {
        super(srcId, encryptionKey);
    }

    @Override
    public final boolean parseFrame ( byte [] readFrame, String linkId,
                                      String podName,    String address,    String source,
                                      String epoch,      String timestamp,  IpodUID callerIpod)
    {
        boolean result = false;

        if (SenseApi.debugMode) MyLog.e("SensLinkFramePod2", Utils.display_hexa(readFrame));

        this.rawFrame = readFrame;

        begin(linkId, podName, address, source, epoch, timestamp);

        // check frame integrity
        //----------------------

        // extract the frame surrounded by sp...ep (sp = 0xA7) (ep = 0xA8)
        int beginFrame=-1;
        // The first 0xA7 opens the frame and the first 0xA8 after it closes it; anything before or
        // after is ignored.
        int endFrame=-1;
        int size = this.rawFrame.length;
        for (int i=0; i<size;i++)
        {
            if (-1 == beginFrame)
            {
                if ((byte)0xA7==this.rawFrame[i]) beginFrame=i;
            }
            else
            {
                if ((byte)0xA8==this.rawFrame[i])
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

             MyLog.e("SensLinkFramePod2", errorMessage);

             return result;
         }

        // Drops both markers: 0xA7 at index 0 and 0xA8 at index 24 leave 23 bytes.
        byte [] frame = new byte[endFrame-beginFrame-1];
        System.arraycopy(this.rawFrame, beginFrame + 1, frame, 0, endFrame - beginFrame - 1);

        // destuff
        byte[] destuffed_frame = Utils.destuffa9(frame);


        // check checksum ( note xor = 0)
        //----------------
        if (0 != Utils.xor_byte_checksum(destuffed_frame, 0, destuffed_frame.length))
         {
             errorMessage = "CRC-8 frame error ("+Utils.display_hexa(readFrame)+")";

            // Logs the XOR of every byte but the last, the value the checksum byte needs for the
            // total XOR to be zero.
            MyLog.e("SensLinkFramePod2", "expected crc-8: " + Utils.xor_byte_checksum(destuffed_frame, 0, destuffed_frame.length - 1));
            MyLog.e("SensLinkFramePod2", errorMessage);

             return false;
         }

        // source device id size : 8 bytes known (a frame shorter than its 11-byte header fails the size check)
        byte payloadLength = (destuffed_frame.length < 11) ? 0 : destuffed_frame[9];

        // check size
        if (payloadLength != destuffed_frame.length-11)
        {
            // The length byte counts every byte after the 11-byte header, so a 22-byte destuffed
            // frame needs 11 at index 9; being signed, values from 0x80 read as negative and never
            // match.
            errorMessage = "size frame error ("+Utils.display_hexa(readFrame)+")";


            MyLog.e("SensLinkFramePod2", "expected size: " + (destuffed_frame.length - 11) + " have: " + payloadLength);


            MyLog.e("SensLinkFramePod2", errorMessage);
            return false;
        }

        // keep the destuffed frame
        setDecodedFrame(destuffed_frame);

        // device id as hexa without separator
        String device_id = Utils.display_hexa(destuffed_frame, "", 1, 8);

        // Pushed before the type is read, so every frame that passes the checks carries its device
        // id, even one of an unknown type.
        pushInfo("device_MAC8_NO_SEP", device_id);

        // get frame type
        //---------------
        byte type = destuffed_frame[10];

        // Stored unsigned, so type 0xFF is recorded as "255".
        setType(String.valueOf(Utils.byte_to_unsign_int(type)));

        switch(type)
         {


            case 0x05:
            case 0x07:
            // values decoded by the DeviceDataFormat of the pod type
            {
                try
                {
                    parsed = true;

                    // A null callerIpod throws inside the try, and the frame is rejected through
                    // the catch.
                    String device_type = callerIpod.get_pod_server_type();



                    // With the template flag set, the pod's own server type is replaced by the
                    // fixed "16".
                    if (DeviceDataFormat.useTemplate) device_type = "16";

                    if (device_type == null)
                    {
                        hasError = true;
                        // This break leaves the switch, not the try, so with hasError set the
                        // method returns false.
                        break;
                    }

                    DeviceDataFormat version = PodInfo.getPodConfig(device_type);

                    if (null != version)
                    {
                        // When no format exists for the type, it is only logged, hasError keeps
                        // its earlier value and parsed stays true.
                        version.parseFrame(callerIpod.get_connector(), destuffed_frame, 11, this);
                    }
                    else
                    {
                        MyLog.e("SensLinkFramePod2", " no DeviceDataFormat for type: " + device_type);
                    }
                }
                catch (Exception e)
                {
                    errorMessage = "parsing frame error (" + Utils.display_hexa(readFrame)+")";

                    hasError = true;

                    MyLog.e("SensLinkFramePod2", errorMessage);
                    MyLog.e("SensLinkFramePod2", " " + e);

                    e.printStackTrace();

                    return false;
                }
                break;
            }

            // error
            //------
            case (byte)0xFF:
            {
                try
                {
                    parsed = true;
                    hasError = false;

                    // Error frames get the pod type name "-1"; the error code is the single
                    // unsigned byte at index 11, read by decodeValue's default branch.
                    setPodTypeName((Integer.valueOf(-1)).toString());


                    // error code
                    decodeValue( "error", destuffed_frame, 1);


                }
                catch (Exception e)
                {
                    errorMessage = "parsing frame error ("+Utils.display_hexa(readFrame)+")";

                    hasError = true;

                    MyLog.e("SensLinkFramePod2", errorMessage);
                    MyLog.e("SensLinkFramePod2", " " + e);
                    e.printStackTrace();

                    return false;
                }
                break ;
            }

            // version 0x01
            //-------------
            case 0x01:
            {
                try
                {
                    parsed = true;
                    hasError = false;

                    // Version frames read firmware as 4 bytes at index 11 and pod type as 4 bytes
                    // at 15. The battery byte at 19 is pushed with one decimal both as info and as
                    // the batt measure, and memory use is the signed byte at 20, so it lies in
                    // -128..127.
                    setPodTypeName((Integer.valueOf(1)).toString());


                    // version
                    pushInfo("firmware_version", String.valueOf(Utils.extract_long( destuffed_frame, 11, 4)));

                    // podTypeName
                    long pod_type =  Utils.extract_long( destuffed_frame, 15, 4);
                    pushInfo("pod_type", String.valueOf(pod_type));

                    // batt level
                    String batt_level10 = String.valueOf(Utils.decimal_number(Float.valueOf( Utils.extract_long( destuffed_frame, 19, 1)), 1));
                    pushInfo("batt_level", batt_level10);

                    pushMeasure("batt", batt_level10);

                    // mem_use
                    pushInfo("memory_used", String.valueOf((int)destuffed_frame[20]));

                }
                catch (Exception e)
                {
                    errorMessage = "parsing frame error ("+Utils.display_hexa(readFrame)+")";

                    hasError = true;

                    MyLog.e("SensLinkFramePod2", errorMessage);
                    MyLog.e("SensLinkFramePod2", " " + e);
                    e.printStackTrace();

                    return false;
                }
                break ;
            }

            // 0x02
            //------------------------
            case 0x02:
            {
                    try
                    {
                        parsed = true;
                        hasError = false;

                        // Types 0x02 and 0x08 only set the pod type name to the type number; no
                        // payload is read.
                        setPodTypeName((Integer.valueOf(2)).toString());

                    }
                    catch (Exception e)
                    {
                        errorMessage = "parsing frame error ("+Utils.display_hexa(readFrame)+")";

                        hasError = true;

                        MyLog.e("SensLinkFramePod2", errorMessage);
                        MyLog.e("SensLinkFramePod2", " " + e);
                        e.printStackTrace();

                        return false;
                    }
                    break ;
            }


            // frame_nb 0x06
            //-------------
            case 0x06:
            {
                try
                {
                    parsed = true;
                    hasError = false;

                    // The frame number is 4 unsigned bytes from index 11, read through
                    // decodeValue's default branch.
                    decodeValue("frame_nb", destuffed_frame, 4);
                }
                catch (Exception e)
                {
                    errorMessage = "parsing frame error ("+Utils.display_hexa(readFrame)+")";

                    hasError = true;

                    MyLog.e("SensLinkFramePod2", errorMessage);
                    MyLog.e("SensLinkFramePod2", " " + e);
                    e.printStackTrace();

                    return false;
                }
                break ;
            }

            // 0x08
            //-------------
            case 0x08:
            {
                    try
                    {
                        parsed = true;
                        hasError = false;

                        setPodTypeName((Integer.valueOf(8)).toString());

                    }
                    catch (Exception e)
                    {
                        errorMessage = "parsing frame error ("+Utils.display_hexa(readFrame)+")";

                        hasError = true;

                        MyLog.e("SensLinkFramePod2", errorMessage);
                        MyLog.e("SensLinkFramePod2", " " + e);
                        e.printStackTrace();

                        return false;
                    }
                    break ;
            }

            // Unknown types leave parsed as it was and return true unless hasError is already set.
            default:break;

         } // switch type

        if (!hasError) result = true;

        return result;
    }


    /**
     * Decodes size bytes for the given key and pushes the result rounded to an integer.
     * Conversions for hum, tempint and tempext use their own formulas at offset 3; any other key
     * (error, frame_nb) pushes the raw unsigned value of the payload, which starts at offset 11.
     */
    private void decodeValue( String key, byte [] buffer, int size)
    {
        Float     measure =  Float.NaN;
        String    string_measure;



        // humidity, take only the 14 MSB
        if ("hum".equals(key))
        {
            // Clearing the two low bits keeps 14 bits; raw 0x8000 (32768) gives -6 + 32768 × 125 /
            // 65536 = 56.5 before rounding.
            int hum_0b = 0xFFFFFFFC & (int)Utils.extract_long_reverse_unsigned(buffer, 3,size, true);

            measure = (float) (-6.0 + ( ((Float.valueOf(hum_0b)) * 125.0 / 65536.0)));
        }

        // internal temperature
        else if ("tempint".equals(key))
        {
            float  temp_0b = Float.valueOf(Utils.extract_long_reverse_unsigned(buffer, 3,size, true));

            // Raw 26000 gives -46.85 + 175.72 × 26000 / 65536 ≈ 22.86 before rounding.
            measure = (float) (-46.85 + (175.72 * temp_0b / 65536.0));
        }

        // object temperature from the raw voltage (offset 3) and the die temperature (offset 5)
        else if ("tempext".equals(key))
        {
            float  raw_voltage = Float.valueOf(Utils.extract_long_reverse_signed(buffer, 3, 2, true));
            float  raw_die     = Float.valueOf(Utils.extract_long_reverse_signed(buffer, 5, 2, true));

            // Each raw voltage step counts as 156.25 nV.
            double vobj = raw_voltage * 1.5625e-07;

            // The die reading is in 1/128 degree steps, moved to kelvin: raw 3200 gives 25 °C, or
            // 298.15 K, so A below is 0.
            double tdie = raw_die / 128.0 + 273.15;

            double A = tdie - 298.15;

            double A2 = Math.pow(A, 2.0);

            // Offset voltage as a polynomial in A; at A = 0 it is -2.94e-5 V.
            double vos = A * -5.7e-07 + -2.94e-05 + A2 * 4.63e-09;

            // Kelvin result is the fourth root of the offset-corrected voltage term, divided by a
            // sensitivity term in A, plus the die temperature to the fourth; subtracting 273.15
            // gives Celsius.
            double temperature = Math.pow((Math.pow(vobj - vos, 2.0) * 13.4 + (vobj - vos))
                    / (6.4e-14 * (1.0 + 0.00175 * A + -1.678e-05 * A2)) + Math.pow(tdie, 4.0), 0.25) - 273.15;

            measure = (float) temperature;
        }
        else
        {
            measure = (float) Utils.extract_long_reverse_unsigned(buffer, 11,size, false);
        }


        if (Float.NaN == measure)
        {
            if (SenseApi.debugMode) MyLog.i("SensLinkFramePod2", " measurement for  " + key + ": NaN");
            return ;
        }

        // Every key is pushed with 0 decimals, so the formulas above lose their fractional part.
        string_measure =  String.valueOf(Utils.decimal_number(1.0f * measure, 0));

        if (SenseApi.debugMode)
        {
            MyLog.d("SensLinkFramePod2", " measurement for  " + key + ":\n" +
                        string_measure +  " read " + size  + " byte/s : 0x" +
                        Utils.display_hexa(buffer, " ",3,size));
        }



        pushMeasure(key, string_measure);
    }


} // class
