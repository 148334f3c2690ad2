/*
 * Encodes nullable values into a Parcel using sentinel values: Boolean objects and primitives as
 * one byte, and Dates as a long of epoch milliseconds. Each write must be read back by its
 * matching read, in the same order, because the readers consume raw bytes and longs with no type
 * tag.
 */
package com.bellazo.android.commons.utils;

import android.os.Parcel;
import android.os.ParcelFormatException;

import java.util.Date;

/**
 * Utilities to help read/write values from Parcels.
 */
public class ParcelUtil {

    /**
     * Byte codes shared by both Boolean encodings; 2 marks null and is only written by
     * writeBooleanObject.
     */
    private static final byte BOOLEAN_BYTE_FALSE = 0;
    private static final byte BOOLEAN_BYTE_TRUE = 1;
    private static final byte BOOLEAN_BYTE_NULL = 2;

    public static void writeBooleanObject(Parcel out, Boolean b) {
        if (b == null) {
            out.writeByte(BOOLEAN_BYTE_NULL);
        } else {
            out.writeByte(b.booleanValue() ? BOOLEAN_BYTE_TRUE : BOOLEAN_BYTE_FALSE);
        }
    }

    public static Boolean readBooleanObject(Parcel in) {
        byte value = in.readByte();
        Boolean result;
        switch (value) {
            case BOOLEAN_BYTE_FALSE:
                result = Boolean.FALSE;
                break;
            case BOOLEAN_BYTE_TRUE:
                result = Boolean.TRUE;
                break;
            case BOOLEAN_BYTE_NULL:
                result = null;
                break;
            default:
                throw new ParcelFormatException("Inavlid encoded Boolean object value: " + value);
        }
        return result;
    }

    public static void writeBooleanPrimitive(Parcel out, boolean b) {
        out.writeByte(b ? BOOLEAN_BYTE_TRUE : BOOLEAN_BYTE_FALSE);
    }

    public static boolean readBooleanPrimitive(Parcel in) {
        byte value = in.readByte();
        boolean result;
        switch (value) {
            case BOOLEAN_BYTE_FALSE:
                result = false;
                break;
            case BOOLEAN_BYTE_TRUE:
                result = true;
                break;
            // A byte 2, which writeBooleanObject writes for null, lands here, so the object and
            // primitive encodings cannot be mixed when the value may be null.
            default:
                throw new ParcelFormatException("Inavlid encoded boolean primitive value: " + value);
        }
        return result;
    }

    /**
     * Long.MIN_VALUE marks a null Date, so a Date whose getTime() equals it reads back as null.
     */
    private static final long DATE_NULL = Long.MIN_VALUE;

    public static Date readDate(Parcel in) {
        long value = in.readLong();
        Date result;
        if (value == DATE_NULL) {
            result = null;
        } else {
            result = new Date(value);
        }
        return result;
    }

    public static void writeDate(Parcel out, Date uploadDate) {
        if (uploadDate == null) {
            out.writeLong(DATE_NULL);
        } else {
            out.writeLong(uploadDate.getTime());
        }
    }
}
