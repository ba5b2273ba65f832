/*
 * Holds one multichannel seismic event in a fixed layout: 80-column text header lines plus
 * per-channel integer sample arrays. It reads and writes these as binary files in which each
 * record is framed by a four-byte length marker before and after. loadStyle must run first. It
 * reads a template whose event and channel header lines become the working header text, registers
 * named fields (line, column, width, type) in a shared list, applies deferred .set commands, then
 * stamps time, counts and rates from the constructor values. Named getters and setters cut from or
 * splice fixed-width text into those lines, so header values live only in the header text. write
 * emits event lines, channel headers and scaled samples, and readFile fills the same template
 * lines and arrays from a file and checks them for consistency.
 */
package kmi.seismic;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * Call order is construct, then loadStyle, then either setData per channel and write, or readFile;
 * the header accessors throw until loadStyle has registered fields.
 */
public class SEISANDataHolder {

    /**
     * Last error message set by presetVars, write or loadStyle; readFile leaves it untouched on
     * failure, and it stays null until some failure sets it.
     */
    String errorVal;

    // Working Variables
    ArrayList _eventHeader = null;
    /**
     * One list of header lines per channel slot, allocated by loadStyle on the first
     * .channelheader directive with (event lines - 2) * 3 slots; null until then.
     */
    ArrayList[] _channelHeader = null;
    /**
     * Every registered field definition in registration order; lookups scan it front to back, so
     * for a name registered twice the earlier entry answers getters while setters update all
     * entries.
     */
    ArrayList _hdrVars = null;
    /**
     * Sample arrays per channel slot, supplied by setData or built by readFile; released and
     * nulled by cleanupBeforeExit.
     */
    FileBasedTempDataArray[] _data = null;
    /**
     * Per-channel multiplier applied only when write emits samples; starts at 1.0 and changes
     * through a .set C#nSCALING command.
     */
    double[] _dataScale = null;
    /**
     * _ctime is seconds since the epoch and is multiplied by 1000 for Date; _samplecount is
     * samples per channel, _channelcount the channels actually written or read, _sps whole samples
     * per second.
     */
    int _ctime, _samplecount, _channelcount, _sps;       // Quick handles
    /**
     * Slot capacity fixed at the first .channelheader; zero means the per-channel arrays are not
     * allocated yet.
     */
    int _maxChannels = 0;
    /**
     * Number of .channelheader sections parsed, which is also how many C#n field groups
     * defineChannelVars registers.
     */
    int _channelHdrsSeen = 0;

    // Internally used Constants
    final int HDR_UNKNOWN = 0, HDR_EVENT = 1, HDR_CHANNEL = 2;         // Header Types
    final int VAL_INTEGER = 3, VAL_REAL = 4, TYPE_UNKNOWN = -1;        // Value Types
    /**
     * Field value types; getString and getInteger answer only for their own type, getReal for any
     * of the four real types.
     */
    final int TYPE_STRING = 0, TYPE_INTEGER = 1;                       // SEISAN Types
    /**
     * REAL1 to REAL4 set how many decimals setReal writes, 1 to 4.
     */
    final int TYPE_REAL1=2, TYPE_REAL2=3, TYPE_REAL3=4, TYPE_REAL4=5;  //  ""
    /**
     * DATA_SIZE is bytes per sample in a data record, LINE_SIZE the fixed width of every header
     * line and event record.
     */
    final int DATA_SIZE = 4, LINE_SIZE = 80;
    /**
     * Passed as the second argument to each FileBasedTempDataArray that readFile creates.
     */
    static final int RAMSAMPLES = 40000;

    /**
     * Leaves all counts at zero; readFile fills them from a file.
     */
    public SEISANDataHolder() {                                    // Constructor
        _ctime = _samplecount = _channelcount = _sps = 0;
        _eventHeader = new ArrayList();
        _hdrVars = new ArrayList();
        _channelHeader = null;
        _maxChannels = _channelHdrsSeen = 0;
    }

    /**
     * Takes the start time in epoch seconds, samples per channel, channel count and rate, which
     * loadStyle later writes into the header through initializeVars.
     */
    public SEISANDataHolder(int ctime, int samplecount, int channelcount, int sps) {
        _ctime = ctime;
        _samplecount = samplecount;
        _channelcount = channelcount;
        _sps = sps;
        _eventHeader = new ArrayList();
        _hdrVars = new ArrayList();
        _channelHeader = null;
        _maxChannels = _channelHdrsSeen = 0;
    }

    /**
     * Same as cleanupBeforeExit: releases every channel sample array.
     */
    public void cleanup() {
        cleanupBeforeExit();
    }

    public String error() {
        return errorVal;
    }

    private void defineEventVars() {
        defineHeaderVar("NETWORKNAME", HDR_EVENT, TYPE_STRING, 1, 2, 29);
        defineHeaderVar("NETSTATIONS", HDR_EVENT, TYPE_INTEGER, 1, 31, 3);
        defineHeaderVar("NETYEAROFFSET", HDR_EVENT, TYPE_INTEGER, 1, 34, 3);
        defineHeaderVar("NETDAYOFYEAR", HDR_EVENT, TYPE_INTEGER, 1, 38, 3);
        defineHeaderVar("NETMONTH", HDR_EVENT, TYPE_INTEGER, 1, 42, 2);
        defineHeaderVar("NETDAY", HDR_EVENT, TYPE_INTEGER, 1, 45, 2);
        defineHeaderVar("NETHOUR", HDR_EVENT, TYPE_INTEGER, 1, 48, 2);
        defineHeaderVar("NETMINUTE", HDR_EVENT, TYPE_INTEGER, 1, 51, 2);
        defineHeaderVar("NETSECOND", HDR_EVENT, TYPE_REAL3, 1, 54, 6);
        defineHeaderVar("NETDURATION", HDR_EVENT, TYPE_REAL3, 1, 61, 9);
    }

    private void defineChannelVars() {
        String typeN;
        int hdr1line, hdr1ix;
        for (int chnl = 0; chnl < _channelHdrsSeen; chnl++) {
            hdr1line = 3 + (chnl / 3);
            hdr1ix = (chnl % 3) * 26;
            // Every per-channel name carries this prefix; getHeaderByType later reads the channel
            // number back from the characters after C#.
            typeN = "C#" + Integer.toString(chnl + 1);

            // Channel entry within the event header (three channels per line)
            defineHeaderVar(typeN + "STATIONCODE", HDR_EVENT, TYPE_STRING, hdr1line, hdr1ix + 2, 4);
            defineHeaderVar(typeN + "COMPONENT", HDR_EVENT, TYPE_STRING, hdr1line, hdr1ix + 6, 4);
            defineHeaderVar(typeN + "STATIONEXTEND", HDR_EVENT, TYPE_STRING, hdr1line, hdr1ix + 10, 1);
            defineHeaderVar(typeN + "STARTOFFSET", HDR_EVENT, TYPE_REAL2, hdr1line, hdr1ix + 11, 7);
            defineHeaderVar(typeN + "DATAINTERVAL", HDR_EVENT, TYPE_REAL2, hdr1line, hdr1ix + 19, 8);

            // Line 1 of the channel header
            defineHeaderVar(typeN + "STATIONCODE", HDR_CHANNEL, TYPE_STRING, 1, 1, 5);
            // STATIONCODE and COMPONENT are registered twice, in the event header and here.
            // getString returns the event-header copy because it was registered first, and
            // setString writes both, each padded or cut to its own width (4 there, 5 here for the
            // station code).
            defineHeaderVar(typeN + "COMPONENT", HDR_CHANNEL, TYPE_STRING, 1, 6, 4);
            defineHeaderVar(typeN + "YEAROFFSET", HDR_CHANNEL, TYPE_INTEGER, 1, 10, 3);
            defineHeaderVar(typeN + "DAYOFYEAR", HDR_CHANNEL, TYPE_INTEGER, 1, 14, 3);
            defineHeaderVar(typeN + "MONTH", HDR_CHANNEL, TYPE_INTEGER, 1, 18, 2);
            defineHeaderVar(typeN + "DAY", HDR_CHANNEL, TYPE_INTEGER, 1, 21, 2);
            defineHeaderVar(typeN + "HOUR", HDR_CHANNEL, TYPE_INTEGER, 1, 24, 2);
            defineHeaderVar(typeN + "MINUTE", HDR_CHANNEL, TYPE_INTEGER, 1, 27, 2);
            defineHeaderVar(typeN + "SECOND", HDR_CHANNEL, TYPE_REAL3, 1, 30, 6);
            defineHeaderVar(typeN + "SAMPLERATE", HDR_CHANNEL, TYPE_REAL2, 1, 37, 7);
            defineHeaderVar(typeN + "SAMPLECOUNT", HDR_CHANNEL, TYPE_INTEGER, 1, 45, 6);
            defineHeaderVar(typeN + "LATITUDE", HDR_CHANNEL, TYPE_REAL4, 1, 52, 8);
            defineHeaderVar(typeN + "LONGITUDE", HDR_CHANNEL, TYPE_REAL4, 1, 61, 9);
            defineHeaderVar(typeN + "ELEVATION", HDR_CHANNEL, TYPE_INTEGER, 1, 71, 5);
            defineHeaderVar(typeN + "GAINFAC", HDR_CHANNEL, TYPE_STRING, 1, 76, 1);
            defineHeaderVar(typeN + "DATASIZE", HDR_CHANNEL, TYPE_INTEGER, 1, 77, 1);
            defineHeaderVar(typeN + "RESPONSEINFO", HDR_CHANNEL, TYPE_STRING, 1, 78, 2);

            // Line 2 of the channel header
            defineHeaderVar(typeN + "COMMENT", HDR_CHANNEL, TYPE_STRING, 2, 1, 80);

            // Lines 3 onward of the channel header
            defineHeaderVar(typeN + "SEISMOMETERPERIOD", HDR_CHANNEL, TYPE_STRING, 3, 1, 8);
            defineHeaderVar(typeN + "DAMPING", HDR_CHANNEL, TYPE_STRING, 3, 9, 8);
            defineHeaderVar(typeN + "SENSITIVITY", HDR_CHANNEL, TYPE_STRING, 3, 17, 8);
            // SENSITIVITY and GENERATORCONSTANT share exactly the same span, so the two names read
            // and write one value.
            defineHeaderVar(typeN + "GENERATORCONSTANT", HDR_CHANNEL, TYPE_STRING, 3, 17, 8);
            defineHeaderVar(typeN + "AMPLIFIERGAIN", HDR_CHANNEL, TYPE_STRING, 3, 25, 8);
            defineHeaderVar(typeN + "MEDIAGAIN", HDR_CHANNEL, TYPE_STRING, 3, 33, 8);
            defineHeaderVar(typeN + "GAINAT1HZ", HDR_CHANNEL, TYPE_STRING, 3, 41, 8);
            defineHeaderVar(typeN + "F1CUTOFF", HDR_CHANNEL, TYPE_STRING, 3, 49, 8);
            defineHeaderVar(typeN + "F1POLES", HDR_CHANNEL, TYPE_STRING, 3, 57, 8);
            defineHeaderVar(typeN + "F2CUTOFF", HDR_CHANNEL, TYPE_STRING, 3, 65, 8);
            defineHeaderVar(typeN + "F2POLES", HDR_CHANNEL, TYPE_STRING, 3, 73, 8);
            defineHeaderVar(typeN + "F3CUTOFF", HDR_CHANNEL, TYPE_STRING, 4, 1, 8);
            defineHeaderVar(typeN + "F3POLES", HDR_CHANNEL, TYPE_STRING, 4, 9, 8);
            defineHeaderVar(typeN + "F4CUTOFF", HDR_CHANNEL, TYPE_STRING, 4, 17, 8);
            defineHeaderVar(typeN + "F4POLES", HDR_CHANNEL, TYPE_STRING, 4, 25, 8);
            defineHeaderVar(typeN + "F5CUTOFF", HDR_CHANNEL, TYPE_STRING, 4, 33, 8);
            defineHeaderVar(typeN + "F5POLES", HDR_CHANNEL, TYPE_STRING, 4, 41, 8);
            defineHeaderVar(typeN + "F6CUTOFF", HDR_CHANNEL, TYPE_STRING, 4, 49, 8);
            defineHeaderVar(typeN + "F6POLES", HDR_CHANNEL, TYPE_STRING, 4, 57, 8);
            defineHeaderVar(typeN + "F7CUTOFF", HDR_CHANNEL, TYPE_STRING, 4, 65, 8);
            defineHeaderVar(typeN + "F7POLES", HDR_CHANNEL, TYPE_STRING, 4, 73, 8);
            defineHeaderVar(typeN + "RESP1", HDR_CHANNEL, TYPE_STRING, 5, 1, 8);
            defineHeaderVar(typeN + "RESP2", HDR_CHANNEL, TYPE_STRING, 5, 9, 8);
            defineHeaderVar(typeN + "RESP3", HDR_CHANNEL, TYPE_STRING, 5, 17, 8);
            defineHeaderVar(typeN + "RESP4", HDR_CHANNEL, TYPE_STRING, 5, 25, 8);
            defineHeaderVar(typeN + "RESP5", HDR_CHANNEL, TYPE_STRING, 5, 33, 8);
            defineHeaderVar(typeN + "RESP6", HDR_CHANNEL, TYPE_STRING, 5, 41, 8);
            defineHeaderVar(typeN + "RESP7", HDR_CHANNEL, TYPE_STRING, 5, 49, 8);
            defineHeaderVar(typeN + "RESP8", HDR_CHANNEL, TYPE_STRING, 5, 57, 8);
            defineHeaderVar(typeN + "RESP9", HDR_CHANNEL, TYPE_STRING, 5, 65, 8);
            defineHeaderVar(typeN + "RESP10", HDR_CHANNEL, TYPE_STRING, 5, 73, 8);
            defineHeaderVar(typeN + "RESP11", HDR_CHANNEL, TYPE_STRING, 6, 1, 8);
            defineHeaderVar(typeN + "RESP12", HDR_CHANNEL, TYPE_STRING, 6, 9, 8);
            defineHeaderVar(typeN + "RESP13", HDR_CHANNEL, TYPE_STRING, 6, 17, 8);
            defineHeaderVar(typeN + "RESP14", HDR_CHANNEL, TYPE_STRING, 6, 25, 8);
            defineHeaderVar(typeN + "RESP15", HDR_CHANNEL, TYPE_STRING, 6, 33, 8);
            defineHeaderVar(typeN + "RESP16", HDR_CHANNEL, TYPE_STRING, 6, 41, 8);
            defineHeaderVar(typeN + "RESP17", HDR_CHANNEL, TYPE_STRING, 6, 49, 8);
            defineHeaderVar(typeN + "RESP18", HDR_CHANNEL, TYPE_STRING, 6, 57, 8);
            defineHeaderVar(typeN + "RESP19", HDR_CHANNEL, TYPE_STRING, 6, 65, 8);
            defineHeaderVar(typeN + "RESP20", HDR_CHANNEL, TYPE_STRING, 6, 73, 8);
            defineHeaderVar(typeN + "RESP21", HDR_CHANNEL, TYPE_STRING, 7, 1, 8);
            defineHeaderVar(typeN + "RESP22", HDR_CHANNEL, TYPE_STRING, 7, 9, 8);
            defineHeaderVar(typeN + "RESP23", HDR_CHANNEL, TYPE_STRING, 7, 17, 8);
            defineHeaderVar(typeN + "RESP24", HDR_CHANNEL, TYPE_STRING, 7, 25, 8);
            defineHeaderVar(typeN + "RESP25", HDR_CHANNEL, TYPE_STRING, 7, 33, 8);
            defineHeaderVar(typeN + "RESP26", HDR_CHANNEL, TYPE_STRING, 7, 41, 8);
            defineHeaderVar(typeN + "RESP27", HDR_CHANNEL, TYPE_STRING, 7, 49, 8);
            defineHeaderVar(typeN + "RESP28", HDR_CHANNEL, TYPE_STRING, 7, 57, 8);
            defineHeaderVar(typeN + "RESP29", HDR_CHANNEL, TYPE_STRING, 7, 65, 8);
            defineHeaderVar(typeN + "RESP30", HDR_CHANNEL, TYPE_STRING, 7, 73, 8);
            defineHeaderVar(typeN + "RESP31", HDR_CHANNEL, TYPE_STRING, 8, 1, 8);
            defineHeaderVar(typeN + "RESP32", HDR_CHANNEL, TYPE_STRING, 8, 9, 8);
            defineHeaderVar(typeN + "RESP33", HDR_CHANNEL, TYPE_STRING, 8, 17, 8);
            defineHeaderVar(typeN + "RESP34", HDR_CHANNEL, TYPE_STRING, 8, 25, 8);
            defineHeaderVar(typeN + "RESP35", HDR_CHANNEL, TYPE_STRING, 8, 33, 8);
            defineHeaderVar(typeN + "RESP36", HDR_CHANNEL, TYPE_STRING, 8, 41, 8);
            defineHeaderVar(typeN + "RESP37", HDR_CHANNEL, TYPE_STRING, 8, 49, 8);
            defineHeaderVar(typeN + "RESP38", HDR_CHANNEL, TYPE_STRING, 8, 57, 8);
            defineHeaderVar(typeN + "RESP39", HDR_CHANNEL, TYPE_STRING, 8, 65, 8);
            defineHeaderVar(typeN + "RESP40", HDR_CHANNEL, TYPE_STRING, 8, 73, 8);
            defineHeaderVar(typeN + "RESP41", HDR_CHANNEL, TYPE_STRING, 9, 1, 8);
            defineHeaderVar(typeN + "RESP42", HDR_CHANNEL, TYPE_STRING, 9, 9, 8);
            defineHeaderVar(typeN + "RESP43", HDR_CHANNEL, TYPE_STRING, 9, 17, 8);
            defineHeaderVar(typeN + "RESP44", HDR_CHANNEL, TYPE_STRING, 9, 25, 8);
            defineHeaderVar(typeN + "RESP45", HDR_CHANNEL, TYPE_STRING, 9, 33, 8);
            defineHeaderVar(typeN + "RESP46", HDR_CHANNEL, TYPE_STRING, 9, 41, 8);
            defineHeaderVar(typeN + "RESP47", HDR_CHANNEL, TYPE_STRING, 9, 49, 8);
            defineHeaderVar(typeN + "RESP48", HDR_CHANNEL, TYPE_STRING, 9, 57, 8);
            defineHeaderVar(typeN + "RESP49", HDR_CHANNEL, TYPE_STRING, 9, 65, 8);
            defineHeaderVar(typeN + "RESP50", HDR_CHANNEL, TYPE_STRING, 9, 73, 8);
            defineHeaderVar(typeN + "RESP51", HDR_CHANNEL, TYPE_STRING, 10, 1, 8);
            defineHeaderVar(typeN + "RESP52", HDR_CHANNEL, TYPE_STRING, 10, 9, 8);
            defineHeaderVar(typeN + "RESP53", HDR_CHANNEL, TYPE_STRING, 10, 17, 8);
            defineHeaderVar(typeN + "RESP54", HDR_CHANNEL, TYPE_STRING, 10, 25, 8);
            defineHeaderVar(typeN + "RESP55", HDR_CHANNEL, TYPE_STRING, 10, 33, 8);
            defineHeaderVar(typeN + "RESP56", HDR_CHANNEL, TYPE_STRING, 10, 41, 8);
            defineHeaderVar(typeN + "RESP57", HDR_CHANNEL, TYPE_STRING, 10, 49, 8);
            defineHeaderVar(typeN + "RESP58", HDR_CHANNEL, TYPE_STRING, 10, 57, 8);
            defineHeaderVar(typeN + "RESP59", HDR_CHANNEL, TYPE_STRING, 10, 65, 8);
            defineHeaderVar(typeN + "RESP60", HDR_CHANNEL, TYPE_STRING, 10, 73, 8);
            defineHeaderVar(typeN + "RESP61", HDR_CHANNEL, TYPE_STRING, 11, 1, 8);
            defineHeaderVar(typeN + "RESP62", HDR_CHANNEL, TYPE_STRING, 11, 9, 8);
            defineHeaderVar(typeN + "RESP63", HDR_CHANNEL, TYPE_STRING, 11, 17, 8);
            defineHeaderVar(typeN + "RESP64", HDR_CHANNEL, TYPE_STRING, 11, 25, 8);
            defineHeaderVar(typeN + "RESP65", HDR_CHANNEL, TYPE_STRING, 11, 33, 8);
            defineHeaderVar(typeN + "RESP66", HDR_CHANNEL, TYPE_STRING, 11, 41, 8);
            defineHeaderVar(typeN + "RESP67", HDR_CHANNEL, TYPE_STRING, 11, 49, 8);
            defineHeaderVar(typeN + "RESP68", HDR_CHANNEL, TYPE_STRING, 11, 57, 8);
            defineHeaderVar(typeN + "RESP69", HDR_CHANNEL, TYPE_STRING, 11, 65, 8);
            defineHeaderVar(typeN + "RESP70", HDR_CHANNEL, TYPE_STRING, 11, 73, 8);
            defineHeaderVar(typeN + "RESP71", HDR_CHANNEL, TYPE_STRING, 12, 1, 8);
            defineHeaderVar(typeN + "RESP72", HDR_CHANNEL, TYPE_STRING, 12, 9, 8);
            defineHeaderVar(typeN + "RESP73", HDR_CHANNEL, TYPE_STRING, 12, 17, 8);
            defineHeaderVar(typeN + "RESP74", HDR_CHANNEL, TYPE_STRING, 12, 25, 8);
            defineHeaderVar(typeN + "RESP75", HDR_CHANNEL, TYPE_STRING, 12, 33, 8);
            defineHeaderVar(typeN + "RESP76", HDR_CHANNEL, TYPE_STRING, 12, 41, 8);
            defineHeaderVar(typeN + "RESP77", HDR_CHANNEL, TYPE_STRING, 12, 49, 8);
            defineHeaderVar(typeN + "RESP78", HDR_CHANNEL, TYPE_STRING, 12, 57, 8);
            defineHeaderVar(typeN + "RESP79", HDR_CHANNEL, TYPE_STRING, 12, 65, 8);
            defineHeaderVar(typeN + "RESP80", HDR_CHANNEL, TYPE_STRING, 12, 73, 8);
            defineHeaderVar(typeN + "RESP81", HDR_CHANNEL, TYPE_STRING, 13, 1, 8);
            defineHeaderVar(typeN + "RESP82", HDR_CHANNEL, TYPE_STRING, 13, 9, 8);
            defineHeaderVar(typeN + "RESP83", HDR_CHANNEL, TYPE_STRING, 13, 17, 8);
            defineHeaderVar(typeN + "RESP84", HDR_CHANNEL, TYPE_STRING, 13, 25, 8);
            defineHeaderVar(typeN + "RESP85", HDR_CHANNEL, TYPE_STRING, 13, 33, 8);
            defineHeaderVar(typeN + "RESP86", HDR_CHANNEL, TYPE_STRING, 13, 41, 8);
            defineHeaderVar(typeN + "RESP87", HDR_CHANNEL, TYPE_STRING, 13, 49, 8);
            defineHeaderVar(typeN + "RESP88", HDR_CHANNEL, TYPE_STRING, 13, 57, 8);
            defineHeaderVar(typeN + "RESP89", HDR_CHANNEL, TYPE_STRING, 13, 65, 8);
            defineHeaderVar(typeN + "RESP90", HDR_CHANNEL, TYPE_STRING, 13, 73, 8);
            defineHeaderVar(typeN + "NUMBERPOLES", HDR_CHANNEL, TYPE_INTEGER, 3, 1, 5);
            defineHeaderVar(typeN + "NUMBERZEROS", HDR_CHANNEL, TYPE_INTEGER, 3, 6, 5);
            defineHeaderVar(typeN + "NORMALIZATION", HDR_CHANNEL, TYPE_STRING, 3, 12, 11);
            defineHeaderVar(typeN + "PNZ1", HDR_CHANNEL, TYPE_STRING, 3, 23, 11);
            defineHeaderVar(typeN + "PNZ2", HDR_CHANNEL, TYPE_STRING, 3, 34, 11);
            defineHeaderVar(typeN + "PNZ3", HDR_CHANNEL, TYPE_STRING, 3, 45, 11);
            defineHeaderVar(typeN + "PNZ4", HDR_CHANNEL, TYPE_STRING, 3, 56, 11);
            defineHeaderVar(typeN + "PNZ5", HDR_CHANNEL, TYPE_STRING, 3, 67, 11);
            defineHeaderVar(typeN + "PNZ6", HDR_CHANNEL, TYPE_STRING, 4, 1, 11);
            defineHeaderVar(typeN + "PNZ7", HDR_CHANNEL, TYPE_STRING, 4, 12, 11);
            defineHeaderVar(typeN + "PNZ8", HDR_CHANNEL, TYPE_STRING, 4, 23, 11);
            defineHeaderVar(typeN + "PNZ9", HDR_CHANNEL, TYPE_STRING, 4, 34, 11);
            defineHeaderVar(typeN + "PNZ10", HDR_CHANNEL, TYPE_STRING, 4, 45, 11);
            defineHeaderVar(typeN + "PNZ11", HDR_CHANNEL, TYPE_STRING, 4, 56, 11);
            defineHeaderVar(typeN + "PNZ12", HDR_CHANNEL, TYPE_STRING, 4, 67, 11);
            defineHeaderVar(typeN + "PNZ13", HDR_CHANNEL, TYPE_STRING, 5, 1, 11);
            defineHeaderVar(typeN + "PNZ14", HDR_CHANNEL, TYPE_STRING, 5, 12, 11);
            defineHeaderVar(typeN + "PNZ15", HDR_CHANNEL, TYPE_STRING, 5, 23, 11);
            defineHeaderVar(typeN + "PNZ16", HDR_CHANNEL, TYPE_STRING, 5, 34, 11);
            defineHeaderVar(typeN + "PNZ17", HDR_CHANNEL, TYPE_STRING, 5, 45, 11);
            defineHeaderVar(typeN + "PNZ18", HDR_CHANNEL, TYPE_STRING, 5, 56, 11);
            defineHeaderVar(typeN + "PNZ19", HDR_CHANNEL, TYPE_STRING, 5, 67, 11);
            defineHeaderVar(typeN + "PNZ20", HDR_CHANNEL, TYPE_STRING, 6, 1, 11);
            defineHeaderVar(typeN + "PNZ21", HDR_CHANNEL, TYPE_STRING, 6, 12, 11);
            defineHeaderVar(typeN + "PNZ22", HDR_CHANNEL, TYPE_STRING, 6, 23, 11);
            defineHeaderVar(typeN + "PNZ23", HDR_CHANNEL, TYPE_STRING, 6, 34, 11);
            defineHeaderVar(typeN + "PNZ24", HDR_CHANNEL, TYPE_STRING, 6, 45, 11);
            defineHeaderVar(typeN + "PNZ25", HDR_CHANNEL, TYPE_STRING, 6, 56, 11);
            defineHeaderVar(typeN + "PNZ26", HDR_CHANNEL, TYPE_STRING, 6, 67, 11);
            defineHeaderVar(typeN + "PNZ27", HDR_CHANNEL, TYPE_STRING, 7, 1, 11);
            defineHeaderVar(typeN + "PNZ28", HDR_CHANNEL, TYPE_STRING, 7, 12, 11);
            defineHeaderVar(typeN + "PNZ29", HDR_CHANNEL, TYPE_STRING, 7, 23, 11);
            defineHeaderVar(typeN + "PNZ30", HDR_CHANNEL, TYPE_STRING, 7, 34, 11);
            defineHeaderVar(typeN + "PNZ31", HDR_CHANNEL, TYPE_STRING, 7, 45, 11);
            defineHeaderVar(typeN + "PNZ32", HDR_CHANNEL, TYPE_STRING, 7, 56, 11);
            defineHeaderVar(typeN + "PNZ33", HDR_CHANNEL, TYPE_STRING, 7, 67, 11);
            defineHeaderVar(typeN + "PNZ34", HDR_CHANNEL, TYPE_STRING, 8, 1, 11);
            defineHeaderVar(typeN + "PNZ35", HDR_CHANNEL, TYPE_STRING, 8, 12, 11);
            defineHeaderVar(typeN + "PNZ36", HDR_CHANNEL, TYPE_STRING, 8, 23, 11);
            defineHeaderVar(typeN + "PNZ37", HDR_CHANNEL, TYPE_STRING, 8, 34, 11);
            defineHeaderVar(typeN + "PNZ38", HDR_CHANNEL, TYPE_STRING, 8, 45, 11);
            defineHeaderVar(typeN + "PNZ39", HDR_CHANNEL, TYPE_STRING, 8, 56, 11);
            defineHeaderVar(typeN + "PNZ40", HDR_CHANNEL, TYPE_STRING, 8, 67, 11);
            defineHeaderVar(typeN + "PNZ41", HDR_CHANNEL, TYPE_STRING, 9, 1, 11);
            defineHeaderVar(typeN + "PNZ42", HDR_CHANNEL, TYPE_STRING, 9, 12, 11);
            defineHeaderVar(typeN + "PNZ43", HDR_CHANNEL, TYPE_STRING, 9, 23, 11);
            defineHeaderVar(typeN + "PNZ44", HDR_CHANNEL, TYPE_STRING, 9, 34, 11);
            defineHeaderVar(typeN + "PNZ45", HDR_CHANNEL, TYPE_STRING, 9, 45, 11);
            defineHeaderVar(typeN + "PNZ46", HDR_CHANNEL, TYPE_STRING, 9, 56, 11);
            defineHeaderVar(typeN + "PNZ47", HDR_CHANNEL, TYPE_STRING, 9, 67, 11);
            defineHeaderVar(typeN + "PNZ48", HDR_CHANNEL, TYPE_STRING, 10, 1, 11);
            defineHeaderVar(typeN + "PNZ49", HDR_CHANNEL, TYPE_STRING, 10, 12, 11);
            defineHeaderVar(typeN + "PNZ50", HDR_CHANNEL, TYPE_STRING, 10, 23, 11);
            defineHeaderVar(typeN + "PNZ51", HDR_CHANNEL, TYPE_STRING, 10, 34, 11);
            defineHeaderVar(typeN + "PNZ52", HDR_CHANNEL, TYPE_STRING, 10, 45, 11);
            defineHeaderVar(typeN + "PNZ53", HDR_CHANNEL, TYPE_STRING, 10, 56, 11);
            defineHeaderVar(typeN + "PNZ54", HDR_CHANNEL, TYPE_STRING, 10, 67, 11);
            defineHeaderVar(typeN + "PNZ55", HDR_CHANNEL, TYPE_STRING, 11, 1, 11);
            defineHeaderVar(typeN + "PNZ56", HDR_CHANNEL, TYPE_STRING, 11, 12, 11);
            defineHeaderVar(typeN + "PNZ57", HDR_CHANNEL, TYPE_STRING, 11, 23, 11);
            defineHeaderVar(typeN + "PNZ58", HDR_CHANNEL, TYPE_STRING, 11, 34, 11);
            defineHeaderVar(typeN + "PNZ59", HDR_CHANNEL, TYPE_STRING, 11, 45, 11);
            defineHeaderVar(typeN + "PNZ60", HDR_CHANNEL, TYPE_STRING, 11, 56, 11);
            defineHeaderVar(typeN + "PNZ61", HDR_CHANNEL, TYPE_STRING, 11, 67, 11);
            defineHeaderVar(typeN + "PNZ62", HDR_CHANNEL, TYPE_STRING, 12, 1, 11);
            defineHeaderVar(typeN + "PNZ63", HDR_CHANNEL, TYPE_STRING, 12, 12, 11);
            defineHeaderVar(typeN + "PNZ64", HDR_CHANNEL, TYPE_STRING, 12, 23, 11);
            defineHeaderVar(typeN + "PNZ65", HDR_CHANNEL, TYPE_STRING, 12, 34, 11);
            defineHeaderVar(typeN + "PNZ66", HDR_CHANNEL, TYPE_STRING, 12, 45, 11);
            defineHeaderVar(typeN + "PNZ67", HDR_CHANNEL, TYPE_STRING, 12, 56, 11);
            defineHeaderVar(typeN + "PNZ68", HDR_CHANNEL, TYPE_STRING, 12, 67, 11);
            defineHeaderVar(typeN + "PNZ69", HDR_CHANNEL, TYPE_STRING, 13, 1, 11);
            defineHeaderVar(typeN + "PNZ70", HDR_CHANNEL, TYPE_STRING, 13, 12, 11);
            defineHeaderVar(typeN + "PNZ71", HDR_CHANNEL, TYPE_STRING, 13, 23, 11);
            defineHeaderVar(typeN + "PNZ72", HDR_CHANNEL, TYPE_STRING, 13, 34, 11);
            defineHeaderVar(typeN + "PNZ73", HDR_CHANNEL, TYPE_STRING, 13, 45, 11);
            defineHeaderVar(typeN + "PNZ74", HDR_CHANNEL, TYPE_STRING, 13, 56, 11);
            defineHeaderVar(typeN + "PNZ75", HDR_CHANNEL, TYPE_STRING, 13, 67, 11);

        }
    }

    /**
     * Checks that the template has room for the run: at least 12 event lines, a channel header for
     * every requested channel, and enough event lines for the per-channel entries. It runs before
     * any .set, so .set commands on event fields find their lines.
     */
    private boolean presetVars() {
        int npv;
        if (_eventHeader.size() < 12) {
            errorVal = "Must define at least 12 Event Header lines";
            return false;
        }
        if (_channelcount > _channelHdrsSeen) {
            errorVal = "Not enough channel headers defined";
            return false;
        }
        npv = ((_channelHdrsSeen + 2) / 3) + 2;
        if (_eventHeader.size() < npv) {
            errorVal = "Must define enough Event Header lines for channels";
            return false;
        }

        return true;
    }

    /**
     * Overwrites header fields with values derived from the constructor arguments. It runs after
     * the .set commands, so a .set on NETSTATIONS, the time fields, NETDURATION, DATASIZE or the
     * per-channel start, interval, rate and count is replaced here.
     */
    private boolean initializeVars() {
        String stn, ext, typeN;
        boolean foundIt;
        ArrayList uniqueStations = new ArrayList();

        // How many unique stations do we actually have?
        for (int chnl = 0; chnl < _channelHdrsSeen; chnl++) {
            typeN = "C#" + Integer.toString(chnl + 1);
            stn = getHeaderString(typeN + "STATIONCODE");
            ext = getHeaderString(typeN + "STATIONEXTEND");
            // A channel whose station code or extension lookup yields null ends this scan early,
            // and later channels keep their template DATASIZE.
            if ((stn == null) || (ext == null)) {
                break;
            }
            stn = stn + ext;
            stn = stn.trim();
            foundIt = false;
            for (int us = 0; us < uniqueStations.size(); us++) {
                if (stn.equalsIgnoreCase((String) uniqueStations.get(us))) {
                    foundIt = true;
                    break;
                }
            }
            if (!foundIt) {
                uniqueStations.add(stn);
            }
            // Stamps the 4-byte sample size that write uses into every channel header seen, not
            // only the first _channelcount.
            setHeaderInteger(typeN + "DATASIZE", DATA_SIZE);
        }

        // The event header advertises _channelcount, which readFile later trusts as the number of
        // channel records.
        setHeaderInteger("NETSTATIONS", _channelcount);

        // The cast to long comes before the multiply; in int, any time past about 2,147,483
        // seconds times 1000 would overflow.
        setTime((long) _ctime * 1000);

        // Division is in double, so 6000 samples at 100 sps give 60.0; an _sps of zero gives
        // infinity or NaN instead of throwing.
        setHeaderReal("NETDURATION", (double) _samplecount / _sps);

        for (int chnl = 0; chnl < _channelHdrsSeen; chnl++) {
            typeN = "C#" + Integer.toString(chnl + 1);
            setHeaderReal(typeN + "STARTOFFSET", 0.0);
            // DATAINTERVAL is REAL2 and 8 wide, so 60.0 becomes "   60.00".
            setHeaderReal(typeN + "DATAINTERVAL", (double) _samplecount / _sps);
            // The int rate is widened to double; in the 7-wide REAL2 field 100 becomes " 100.00",
            // which readFile truncates back to int.
            setHeaderReal(typeN + "SAMPLERATE", _sps);
            setHeaderInteger(typeN + "SAMPLECOUNT", _samplecount);
        }

        return true;
    }

    // Add a header item compatible with SEISAN Header types
    private void defineHeaderVar(String var, int hType, int vType, int hLine, int hIx, int hLength) {
        // The layout gives 1-based line and column numbers; storing them 0-based lets the
        // accessors use them directly as List and substring indexes. The headerVar constructor
        // adds itself to _hdrVars, so no reference needs keeping.
        new headerVar(var, hType, vType, hLine - 1, hIx - 1, hLength);
    }

    /**
     * Any headerVar can answer because every lookup scans the whole shared list. Element 0 is
     * used, so these accessors throw IndexOutOfBoundsException until loadStyle has registered the
     * event fields.
     */
    private int getVarType(String var) {
        return ((headerVar) _hdrVars.get(0)).getVarType(var);
    }

    /**
     * Returns null for an unknown name or one not registered as TYPE_STRING. Names must be upper
     * case: stored names are upper-cased, lookups are not.
     */
    public String getHeaderString(String var) {
        return ((headerVar) _hdrVars.get(0)).getString(var);
    }

    /**
     * Returns 0 when no TYPE_INTEGER field has this name, which a caller cannot tell apart from a
     * stored 0.
     */
    public int getHeaderInteger(String var) {
        return ((headerVar) _hdrVars.get(0)).getInteger(var);
    }

    /**
     * Returns 0.0 when the name has no REAL1 to REAL4 registration.
     */
    public double getHeaderReal(String var) {
        return ((headerVar) _hdrVars.get(0)).getReal(var);
    }

    /**
     * Writes every TYPE_INTEGER field of this name, right-aligned.
     */
    public void setHeaderInteger(String var, int value) {
        ((headerVar) _hdrVars.get(0)).setInteger(var, value);
    }

    public void setHeaderReal(String var, double value) {
        ((headerVar) _hdrVars.get(0)).setReal(var, value);
    }

    /**
     * Left-aligned, and cut or space-filled to each field's width.
     */
    public void setHeaderString(String var, String value) {
        ((headerVar) _hdrVars.get(0)).setString(var, value);
    }

    /**
     * Indexes at or beyond _channelcount are ignored silently; a negative index, or a call before
     * loadStyle allocated _data, throws.
     */
    public void setData(int channel, FileBasedTempDataArray data) {
        if (channel < _channelcount) {
            _data[channel] = data;
        }
    }

    /**
     * Returns 0 for a channel or scan out of range or a channel with no array, so missing data
     * reads as zero.
     */
    public int getSample(int channel, int scan) {
        if ((channel < _channelcount) && (_data[channel] != null) && (scan < _samplecount)) {
            return _data[channel].get(scan);
        }
        return 0;
    }

    public int getChannelCount() {
        return _channelcount;
    }

    public int getScanCount() {
        return _samplecount;
    }

    public int getSPS() {
        return _sps;
    }

    public String getStationName() {
        return getHeaderString("NETWORKNAME");
    }

    /**
     * chan is 0-based and becomes the 1-based C#n prefix. The result is the 4-wide event-header
     * copy of the code, since that registration comes before the channel-header one.
     */
    public String getChannelName(int chan) {
        String typeN = "C#" + Integer.toString(chan + 1);
        return getHeaderString(typeN + "STATIONCODE");
    }

    public String getComment(int chan) {
        String typeN = "C#" + Integer.toString(chan + 1);
        return getHeaderString(typeN + "COMMENT");
    }

    public double getLatitude(int chan) {
        String typeN = "C#" + Integer.toString(chan + 1);
        return getHeaderReal(typeN + "LATITUDE");
    }

    public double getLongitude(int chan) {
        String typeN = "C#" + Integer.toString(chan + 1);
        return getHeaderReal(typeN + "LONGITUDE");
    }

    public int getDepth(int chan) {
        String typeN = "C#" + Integer.toString(chan + 1);
        return getHeaderInteger(typeN + "ELEVATION");
    }

    /**
     * Walks only the first _channelcount slots; each array gets its cleanup call and the slot is
     * nulled, so a second call does nothing more. With a positive _channelcount and no _data array
     * allocated, this throws NullPointerException.
     */
    public void cleanupBeforeExit() {
        for (int i = 0; i < _channelcount; i++) {
            if (_data[i] != null) {
                _data[i].cleanup();
                _data[i] = null;
            }
        }
    }

    /**
     * Rebuilds a UTC epoch-millisecond time from channel 1's header only. The date comes from the
     * year offset plus 1900 and the day of year; MONTH and DAY are not read. Seconds are
     * truncated, so a SECOND field of 5.678 yields 5 with milliseconds zero.
     */
    public long getTime() {
        String typeN = "C#1";

        // The Calendar starts at the current time; every field that matters is then overwritten,
        // and milliseconds are cleared so the result carries nothing of the current clock.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        cal.set(Calendar.YEAR, getHeaderInteger(typeN + "YEAROFFSET") + 1900);
        cal.set(Calendar.DAY_OF_YEAR, getHeaderInteger(typeN + "DAYOFYEAR"));
        cal.set(Calendar.HOUR_OF_DAY, getHeaderInteger(typeN + "HOUR"));
        cal.set(Calendar.MINUTE, getHeaderInteger(typeN + "MINUTE"));
        cal.set(Calendar.SECOND, (int) getHeaderReal(typeN + "SECOND"));
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public void setTime(long time) {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        cal.setTime(new Date(time));

        // Years are stored as an offset from 1900, which getTime adds back; Calendar months are
        // 0-based, hence the + 1.
        setHeaderInteger("NETYEAROFFSET", cal.get(Calendar.YEAR) - 1900);
        setHeaderInteger("NETDAYOFYEAR", cal.get(Calendar.DAY_OF_YEAR));
        setHeaderInteger("NETMONTH", cal.get(Calendar.MONTH) + 1);
        setHeaderInteger("NETDAY", cal.get(Calendar.DAY_OF_MONTH));
        setHeaderInteger("NETHOUR", cal.get(Calendar.HOUR_OF_DAY));
        setHeaderInteger("NETMINUTE", cal.get(Calendar.MINUTE));
        setHeaderReal("NETSECOND", cal.get(Calendar.SECOND));

        String typeN;
        for (int chnl = 0; chnl < _channelHdrsSeen; chnl++) {
            typeN = "C#" + Integer.toString(chnl + 1);
            setHeaderInteger(typeN + "YEAROFFSET", cal.get(Calendar.YEAR) - 1900);
            setHeaderInteger(typeN + "DAYOFYEAR", cal.get(Calendar.DAY_OF_YEAR));
            setHeaderInteger(typeN + "MONTH", cal.get(Calendar.MONTH) + 1);
            setHeaderInteger(typeN + "DAY", cal.get(Calendar.DAY_OF_MONTH));
            setHeaderInteger(typeN + "HOUR", cal.get(Calendar.HOUR_OF_DAY));
            setHeaderInteger(typeN + "MINUTE", cal.get(Calendar.MINUTE));
            setHeaderReal(typeN + "SECOND", cal.get(Calendar.SECOND));
        }
    }

    // Build the event file name from the start time, the suffix and the zero-padded channel count
    public String makeFileName(String suffix) {
        String tag = "";

        // Uses _ctime, not the header time fields, so a time set only through setTime or .set does
        // not change the name.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date((long) _ctime * 1000));

        tag = Misc.itoa(cal.get(Calendar.YEAR), 4);
        tag += "-" + Misc.itoa(cal.get(Calendar.MONTH) + 1, 2);
        tag += "-" + Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
        tag += "-" + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2);
        tag += Misc.itoa(cal.get(Calendar.MINUTE), 2);
        tag += "-" + Misc.itoa(cal.get(Calendar.SECOND), 2);
        tag += "s." + suffix + "_";
        // The count is left-padded with zeros to three digits and never cut: 5 channels give _005
        // and 1234 give _1234, so suffix ABC yields a name ending in s.ABC_005.
        String count = "" + _channelcount;
        while (count.length() < 3) {
            count = "0" + count;
        }
        // Any space in the assembled name, such as one inside the suffix, becomes an underscore.
        tag = strReplace(tag + count, " ", "_");

        return tag;
    }

    /**
     * Replaces every occurrence by searching again from the start after each substitution; endAddr
     * is never negative, so the loop ends only through the early return. pattern must be non-empty
     * and absent from replace, otherwise a match is always found again.
     */
    String strReplace(String str, String pattern, String replace) {
        int sAddr = 0, endAddr = 0;

        while (endAddr >= 0) {
            sAddr = str.indexOf(pattern);
            if (sAddr < 0) {
                return str;
            }
            endAddr = sAddr + pattern.length();
            str = str.substring(0, sAddr) + replace + str.substring(sAddr + pattern.length());
        }

        return str;
    }

    /**
     * Right-pads with spaces to len; longer input is returned unchanged, so a template line over
     * 80 characters stays long and write emits only its first 80 bytes.
     */
    private String padTo(String str, int len) {
        StringBuffer sb = new StringBuffer(str);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Writes the int low byte first, unlike DataOutputStream's own big-endian writeInt; e.g. 80
     * goes out as bytes 0x50, 0, 0, 0. Used both for record length markers and for sample values.
     */
    public void writeSize(DataOutputStream out, int size) throws IOException {
        out.write(size & 0xFF);
        out.write((size >> 8) & 0xFF);
        out.write((size >> 16) & 0xFF);
        out.write((size >> 24) & 0xFF);
    }

    /**
     * Emits one record per event line, then for each of the first _channelcount channels one
     * header record holding all its lines and one data record; each record has identical leading
     * and trailing length markers. Returns false with errorVal set only on IOException; other
     * exceptions, such as a missing channel array, propagate.
     */
    public boolean write(DataOutputStream out) {

        try {
            for (int i = 0; i < _eventHeader.size(); i++) {
                writeSize(out, LINE_SIZE);
                // getBytes uses the platform charset and exactly 80 bytes are written, so each
                // line must encode to at least 80 bytes; padTo in loadStyle pads lines to 80
                // characters.
                out.write(((String) _eventHeader.get(i)).getBytes(), 0, LINE_SIZE);
                writeSize(out, LINE_SIZE);
            }

            for (int i = 0; i < _channelcount; i++) {
                // One record carries all of the channel's header lines, so 6 lines give a marker
                // of 480.
                writeSize(out, LINE_SIZE * _channelHeader[i].size());
                for (int j = 0; j < _channelHeader[i].size(); j++) {
                    out.write(((String) _channelHeader[i].get(j)).getBytes(), 0, LINE_SIZE);
                }
                writeSize(out, LINE_SIZE * _channelHeader[i].size());

                writeSize(out, _samplecount * DATA_SIZE);
                FileBasedTempDataArray d = _data[i];
                double scale = _dataScale[i];
                for (int j = 0; j < _samplecount; j++) {
                    // Each sample is scaled and rounded before writing: 1001 with a scale of 0.5
                    // gives 500.5, which Math.round makes 501. The long result is cast to int,
                    // keeping its low 32 bits.
                    writeSize(out, (int) Math.round(d.get(j) * scale));
                }
                writeSize(out, _samplecount * DATA_SIZE);
            }

        } catch (IOException e) {
            errorVal = "IO Exception in write()";
            return false;
        }

        return true;
    }

    /**
     * Reads one four-byte value with readInt and passes it through ByteUtil.swapInt; readFile uses
     * it for every marker and sample, matching the low-byte-first values writeSize produces.
     */
    public int readSize(DataInputStream in) throws IOException {
        int size = in.readInt();
        return ByteUtil.swapInt(size);
    }

    // Read an existing SEISAN data file
    public boolean readFile(String filename) {
        // Requires loadStyle first: the file is read into the template's existing lines, one event
        // record per template event line and one 80-byte line per template channel line, so the
        // template must match the file's layout. On any IOException, including EOFException on a
        // short file, it returns false without setting errorVal and releases channel arrays.
        DataInputStream stream = null;
        boolean retVal = false;
        int i, j, headSize, tailSize;

        try {
            stream = new DataInputStream(new FileInputStream(filename));
        } catch (FileNotFoundException e) {
            // A missing file returns before any state changes.
            return false;
        }
        if (stream != null) {
            try {

                for (i = 0; i < _eventHeader.size(); i++) {
                    j = readSize(stream);
                    // An event record may be shorter than 80 bytes but no longer; a shorter one
                    // replaces the line with a shorter string, and field reads past its end then
                    // throw.
                    if ((j < 0) || (j > LINE_SIZE)) {
                        throw new IOException("HeaderSizeError");
                    }
                    byte[] str = new byte[j];
                    stream.read(str, 0, j);
                    _eventHeader.set(i, (new String(str)));
                    tailSize = readSize(stream);
                    if (j != tailSize) {
                        throw new IOException("HeadTail1");
                    }
                }

                // Reset so the first channel record defines the sample count, rate and interval
                // that every later channel must match.
                _samplecount = _sps = 0;
                double interval = 0;

                int stations = getHeaderInteger("NETSTATIONS");
                // The channel count comes from the file's NETSTATIONS and must fit the channel
                // headers the template defined.
                if ((stations < 0) || (stations > _channelHdrsSeen)) {
                    throw new IOException("ChannelCount");
                }
                _channelcount = stations;

                if (_channelcount > 0) {
                    for (i = 0; i < _channelcount; i++) {
                        headSize = readSize(stream);
                        // headSize does not decide how many lines are read; the template's line
                        // count does, and headSize only has to equal the trailing marker.
                        for (j = 0; j < _channelHeader[i].size(); j++) {
                            byte[] str = new byte[LINE_SIZE];
                            stream.read(str, 0, LINE_SIZE);
                            _channelHeader[i].set(j, (new String(str)));
                        }
                        tailSize = readSize(stream);
                        if (headSize != tailSize) {
                            throw new IOException("HeadTail2");
                        }

                        headSize = readSize(stream);

                        String tname = "C#" + (i + 1);
                        if (_samplecount <= 0) {
                            // Only the first data record's marker sets the count: 24000 bytes give
                            // 6000 samples. Later channels are checked only through their
                            // SAMPLECOUNT field.
                            _samplecount = headSize / DATA_SIZE;
                        }
                        if ((_samplecount < 0) || (_samplecount != getHeaderInteger(tname + "SAMPLECOUNT"))) {
                            throw new IOException("Consistency1");
                        }

                        if (_sps <= 0) {
                            // The REAL2 rate is truncated, so a field of 99.50 gives 99, and every
                            // channel must truncate to the same value.
                            _sps = (int) getHeaderReal(tname + "SAMPLERATE");
                        }
                        if (_sps != (int) getHeaderReal(tname + "SAMPLERATE")) {
                            throw new IOException("Consistency2");
                        }

                        // The first channel's DATAINTERVAL becomes the reference, and each later
                        // channel must match it exactly as parsed.
                        if (interval <= 0) {
                            interval = getHeaderReal(tname + "DATAINTERVAL");
                        }
                        // The header keeps 2 decimals, so the computed interval need only agree
                        // to half the last one, give or take binary rounding: 1000 samples at 3
                        // sps (333.333...) match "333.33".
                        if ((Math.abs(interval - ((double) _samplecount / _sps)) > 0.005 + 1e-9)
                                || (interval != getHeaderReal(tname + "DATAINTERVAL"))) {
                            throw new IOException("Consistency3");
                        }

                        // Samples are stored as read: _dataScale is applied only in write, not
                        // here. set takes the value first and the index second.
                        _data[i] = new FileBasedTempDataArray("samples" + (i + 1), RAMSAMPLES, _samplecount);
                        for (j = 0; j < _samplecount; j++) {
                            _data[i].set(readSize(stream), j);
                        }

                        tailSize = readSize(stream);
                        if (headSize != tailSize) {
                            throw new IOException("HeadTail3");
                        }
                    }
                }

                retVal = true;
            } catch (IOException e) {
            }
        }
        // The stream is closed on both paths; a close failure is ignored and does not change the
        // result.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        stream = null;

        // On failure _channelcount may already hold the file's NETSTATIONS, so cleanup releases
        // that many slots.
        if (!retVal) {
            cleanupBeforeExit();
        }
        return retVal;
    }

    // Get a 'style' specifications file
    public boolean loadStyle(String filename) {
        // Parses the template in one pass, then finalizes it: event fields are registered first,
        // header lines collected, channel fields registered once the number of channel sections is
        // known, line counts checked, deferred .set commands applied, and initializeVars stamps
        // derived values last. Nothing is cleared first, so a second call appends to the same
        // lines and definitions.
        BufferedReader in = null;
        String inline = null;

        boolean parsingEventHeader = false;
        boolean parsingChannelHeader = false;
        int loopCount = 0;
        // Holds .set lines until all header lines exist, since setters splice text into those
        // lines.
        ArrayList lateSets = new ArrayList();

        // Define the event header variables
        defineEventVars();

        try {
            in = new BufferedReader(new FileReader(filename));
            while ((inline = in.readLine()) != null) {
                // Counts every physical line, comments included, so the error message gives the
                // 1-based line number in the file.
                loopCount++;
                if (inline.startsWith(";")) {
                    continue;
                }
                if (inline.startsWith("12345")) {
                    continue;
                }

                if (inline.startsWith(".")) {
                    // Directives match case-insensitively on their prefix, so .EventHeader and
                    // .channelheaders both count.
                    String lower = inline.toLowerCase();

                    if (lower.startsWith(".eventheader")) {
                        parsingEventHeader = true;
                        parsingChannelHeader = false;
                        continue;
                    }

                    if (lower.startsWith(".channelheader")) {
                        parsingEventHeader = false;
                        parsingChannelHeader = true;
                        // Capacity is fixed at the first channel section from the event lines
                        // collected so far: 12 lines give 30 slots. Event lines must therefore all
                        // come before the first .channelheader. A section beyond capacity throws
                        // ArrayIndexOutOfBoundsException, which is not caught here.
                        if (_maxChannels == 0) {
                            _channelHdrsSeen = 0;
                            _maxChannels = (_eventHeader.size() - 2) * 3;
                            _channelHeader = new ArrayList[_maxChannels];
                            _data = new FileBasedTempDataArray[_maxChannels];
                            _dataScale = new double[_maxChannels];
                            for (int i = 0; i < _maxChannels; i++) {
                                _channelHeader[i] = new ArrayList();
                                _data[i] = null;
                                _dataScale[i] = 1.0;
                            }
                        }
                        // Each directive opens a new channel section; the following lines go to
                        // slot _channelHdrsSeen - 1.
                        _channelHdrsSeen++;
                        continue;
                    }

                    if (lower.startsWith(".set")) {
                        lateSets.add(inline);
                        continue;
                    }

                    // Any other dot line is ignored.
                    continue;
                } // if(inline.startswith(".

                if (parsingEventHeader) {
                    // Lines are padded to 80 characters so every field substring stays in range.
                    inline = padTo(inline, LINE_SIZE);
                    _eventHeader.add(inline);
                    continue;
                }

                if (parsingChannelHeader) {
                    inline = padTo(inline, LINE_SIZE);
                    _channelHeader[_channelHdrsSeen - 1].add(inline);
                    continue;
                }

                // A data line before any section directive aborts the load.
                errorVal = "Unexpected data at line " + Integer.toString(loopCount);
                return false;

            }
        } catch (IOException e) {        // IOException
            errorVal = "I/O Exception in loadStyle()";
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }

        // Defines the indexes to specific header variables we parsed
        defineChannelVars();

        // Check the header line counts before we process any '.set' commands
        if (!presetVars()) {
            return false;
        }

        // Handle any '.set' commands that may have been found
        String cmdLine, varName, varValue;
        // .set lines run in file order, so a later one for the same field wins.
        int cmdCount = lateSets.size();
        for (int i = 0; i < cmdCount; i++) {
            cmdLine = (String) lateSets.get(i);
            StringTokenizer tok = new StringTokenizer(cmdLine);
            // A command needs a directive, a name and a value; shorter ones are skipped.
            if (tok.countTokens() < 3) {
                continue;
            }

            tok.nextToken();                        // Skip over the commmand word
            varName = tok.nextToken().toUpperCase();

            // C#n...SCALING goes to the per-channel multiplier instead of the header: .set
            // C#2SCALING 0.5 sets _dataScale[1]. A name shorter than two characters makes
            // substring throw.
            if ((varName.substring(0, 2).equals("C#")) && (varName.indexOf("SCALING") > 0)) {
                int chanNo = Misc.atoi(varName.substring(2)) - 1;
                _dataScale[chanNo] = Misc.atod(tok.nextToken());
                continue;
            }

            // Unregistered names yield TYPE_UNKNOWN and match no case, so they are ignored.
            switch (getVarType(varName)) {
                case TYPE_STRING:
                    // The string value is the rest of the raw line after the second space, keeping
                    // inner spaces and case: .set NETWORKNAME My Net stores My Net. This assumes
                    // single spaces between directive, name and value.
                    varValue = cmdLine.substring(cmdLine.indexOf(' ') + 1);
                    varValue = varValue.substring(varValue.indexOf(' ') + 1);
                    setHeaderString(varName, varValue);
                    break;
                case TYPE_INTEGER:
                    // Numeric values take only the third token.
                    setHeaderInteger(varName, Misc.atoi(tok.nextToken()));
                    break;
                case TYPE_REAL1:
                case TYPE_REAL2:
                case TYPE_REAL3:
                case TYPE_REAL4:
                    setHeaderReal(varName, Misc.atod(tok.nextToken()));
                    break;
            }

        }

        // Sets channels, duration and sampling rate common information based on current inputs
        if (!initializeVars()) {
            return false;
        }

        return true;
    }

    /**
     * Describes one fixed-width field (header kind, value type, 0-based line, 0-based column,
     * width) and is also the lookup engine: its methods search the shared _hdrVars list, not just
     * this instance. Getters return the first entry with the name and a matching type; setters
     * keep looping and update every matching entry.
     */
    private class headerVar {

        String _varname;
        int _varhdr, _vartyp, _hdrline, _hdrix, _varlen;

        public headerVar(String name, int hType, int vType, int hLine, int hIx, int hLength) {
            // Names are stored upper-cased; lookups compare exactly, so callers must pass
            // upper-case names.
            _varname = name.toUpperCase();
            _varhdr = hType;
            _vartyp = vType;
            _hdrline = hLine;
            _hdrix = hIx;
            _varlen = hLength;
            // Registration happens here as a side effect of construction.
            _hdrVars.add(this);
            return;
        }

        public int getVarType(String name) {
            int n = _hdrVars.size();
            headerVar hv;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);
                if (hv._varname.equals(name)) {
                    return hv._vartyp;
                }
            }
            return TYPE_UNKNOWN;
        }

        public String getString(String name) {
            int n = _hdrVars.size();
            headerVar hv;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);
                if (hv._varname.equals(name) && hv._vartyp == TYPE_STRING) {
                    // The field is cut straight from the line with its padding intact; a line
                    // shorter than column plus width throws StringIndexOutOfBoundsException.
                    return ((String) getHeaderByType(hv._varhdr, name).get(hv._hdrline)).substring(hv._hdrix, hv._hdrix + hv._varlen);
                }
            }
            return null;
        }

        public int getInteger(String name) {
            int n = _hdrVars.size();
            headerVar hv;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);
                if (hv._varname.equals(name) && hv._vartyp == TYPE_INTEGER) {
                    return Misc.atoi(((String) getHeaderByType(hv._varhdr, name).get(hv._hdrline)).substring(hv._hdrix, hv._hdrix + hv._varlen));
                }
            }
            return 0;
        }

        public double getReal(String name) {
            int n = _hdrVars.size();
            headerVar hv;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);
                if (hv._varname.equals(name)) {
                    // Any of the four real types qualifies; an entry of another type with the same
                    // name is passed over and the search continues.
                    switch (hv._vartyp) {
                        case TYPE_REAL1:
                        case TYPE_REAL2:
                        case TYPE_REAL3:
                        case TYPE_REAL4:
                            return Misc.atod(((String) getHeaderByType(hv._varhdr, name).get(hv._hdrline)).substring(hv._hdrix, hv._hdrix + hv._varlen));
                    }
                }
            }
            return 0.0;
        }

        /**
         * Integers are right-aligned with leading spaces and never truncated: 12345 in a 3-wide
         * field replaces those 3 columns with 5 characters, lengthening the line by 2 and shifting
         * everything after it.
         */
        public void setInteger(String name, int value) {
            int n = _hdrVars.size();
            headerVar hv;
            String tmp, padded;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);

                if (hv._varname.equals(name) && hv._vartyp == TYPE_INTEGER) {
                    ArrayList varHdr = getHeaderByType(hv._varhdr, name);

                    tmp = (String) varHdr.get(hv._hdrline);
                    padded = "" + value;
                    while (padded.length() < hv._varlen) {
                        padded = " " + padded;
                    }
                    tmp = tmp.substring(0, hv._hdrix) + padded + tmp.substring(hv._hdrix + hv._varlen);
                    varHdr.set(hv._hdrline, tmp);
                }
            }
            return;
        }

        /**
         * TYPE_REAL1 to TYPE_REAL4 give 1 to 4 decimals. For example, 60 in a 9-wide REAL3 field
         * becomes "   60.000". The decimal separator is always a point, whatever the locale.
         */
        public void setReal(String name, double value) {
            int n = _hdrVars.size();
            headerVar hv;
            String tmp, padded;
            int numDecimals = 3;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);
                if (hv._varname.equals(name)) {
                    // A name registered with a non-real type still matches here and is written
                    // with the default 3 decimals.
                    numDecimals = 3;
                    if (hv._vartyp == TYPE_REAL1) {
                        numDecimals = 1;
                    }
                    if (hv._vartyp == TYPE_REAL2) {
                        numDecimals = 2;
                    }
                    if (hv._vartyp == TYPE_REAL3) {
                        numDecimals = 3;
                    }
                    if (hv._vartyp == TYPE_REAL4) {
                        numDecimals = 4;
                    }

                    ArrayList varHdr = getHeaderByType(hv._varhdr, name);

                    tmp = (String) varHdr.get(hv._hdrline);

                    // Locale.ROOT keeps the point as separator, and turning grouping off stops
                    // large values gaining separators. Equal minimum and maximum fraction digits
                    // round the value to exactly numDecimals places, half-even by DecimalFormat's
                    // default.
                    DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    df.setMinimumFractionDigits(numDecimals);
                    df.setMaximumFractionDigits(numDecimals);
                    df.setGroupingUsed(false);
                    padded = df.format(value);

                    // As in setInteger, a result wider than the field is not cut and pushes the
                    // rest of the line right.
                    while (padded.length() < hv._varlen) {
                        padded = " " + padded;
                    }
                    tmp = tmp.substring(0, hv._hdrix) + padded + tmp.substring(hv._hdrix + hv._varlen);
                    varHdr.set(hv._hdrline, tmp);
                }
            }
            return;
        }

        /**
         * Unlike the numeric setters, the value is left-aligned and cut to the field width, so the
         * line keeps its length; every entry with the name is written, whatever its registered
         * type.
         */
        public void setString(String name, String value) {
            int n = _hdrVars.size();
            headerVar hv;
            String tmp, padded;
            for (int i = 0; i < n; i++) {
                hv = (headerVar) _hdrVars.get(i);

                if (hv._varname.equals(name)) {
                    ArrayList varHdr = getHeaderByType(hv._varhdr, name);

                    tmp = (String) varHdr.get(hv._hdrline);

                    padded = value;
                    while (padded.length() < hv._varlen) {
                        padded = padded + " ";
                    }
                    if (padded.length() > hv._varlen) {
                        padded = padded.substring(0, hv._varlen);
                    }

                    tmp = tmp.substring(0, hv._hdrix) + padded + tmp.substring(hv._hdrix + hv._varlen);
                    varHdr.set(hv._hdrline, tmp);
                }
            }
            return;
        }

        /**
         * Event fields live in _eventHeader; channel fields pick a slot from the number after C#,
         * so C#12SAMPLERATE goes to slot 11 through Misc.atoi. Any other header kind, or a number
         * below 1, returns null, and the caller's get then throws NullPointerException.
         */
        public ArrayList getHeaderByType(int hType, String name) {
            ArrayList varHdr = null;
            int chIx;
            switch (hType) {
                case HDR_EVENT:
                    varHdr = _eventHeader;
                    break;

                case HDR_CHANNEL:
                    chIx = Misc.atoi(name.substring(2)) - 1;
                    if (chIx >= 0) {
                        varHdr = _channelHeader[chIx];
                    }
                    break;
            }
            return varHdr;
        }
    } // headerVar private class
}
