package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

/**
 * A class which can read a Matlab formatted file containing seismic data.
 * The data read will be stored for use by the display functions.<p>
 * 
 * The data stored is not stored in standardized format, instead swift will 
 * act of the data recorded in the file directly, and without any processing.
 * Additional data items per channel can thus be included in the file and
 * later used (for display) by placing those data values here.<p>
 * 
 * Caution with this class!!  This class represents a first try at managing
 * memory by writing extra data to disk.  This will really need to be done
 * with other classes over time as there is really never enough memory.
 */

public class MatLabDataHolder
{
    String _errorVal;
    Hashtable _channelData = null;
    String _keys[] = null;
    int _channelCount = 0;
    long _startTimeMsec = 0L;

    String _stationId = "";
    boolean _precheck = true;
    
    static final int RAMSAMPLES = 40000;
    
/**
 * Holds data from the reading of a matlab file.<p>
 */

    private class ChannelData
    {
         /**
          * Slot count fixed by the first pass. The next field is the next write position and
          * equals the samples stored.
          */
         int _scans;
         int _addix;
         String _id;
         int _sps;
         int _fsadc;
         int _gain;
         double _fsVolts;
         double _sensitivity;
         
         // Samples are kept in a file backed temporary array
         FileBasedTempDataArray _data = null;
                  
         public ChannelData(int scans, String id)
         {
             _scans = scans;
             _addix = 0;
             _id = id;
         }
         
         public void add(int scans)
         {
             _scans += scans;
         }
         
         public void allocData() throws IOException
         {
             try {
            	 // On failure _data stays null and the exception goes on, so readFile fails.
            	 _data = new kmi.tools.FileBasedTempDataArray(
            	         "mlsamples_" + _id, RAMSAMPLES, _scans);
             }
             catch (IOException e) {
            	 _data = null;
            	 throw e;
             }
             
             // Filling restarts at slot 0 after allocation.
             _addix = 0;
         }
         
         public void setSps(int i) {_sps = i;}
         public void setFSADC(int i) {_fsadc = i;}
         public void setFSVolts(double i) {_fsVolts = i;}
         public void setSensitivity(double i) {_sensitivity = i;}
         public void setGain(int i) {_gain=i;}
         
         /**
          * The position only advances when storage exists, so dataScans stays 0 after a failed
          * allocation.
          */
         public void addScan(String i) 
         {
         	 // need to add some logic here to stash this data in analtype.
         	 // maybe a separate routine?
         	 if(_data != null)
         	     _data.set(Misc.atoi(i),_addix++);
         }
         public int dataScans() {return _addix;}
         public int allocSize() {return _scans;}
         public int getSample(int i)
         {
        	 if (_data != null)
         	   return _data.get(i);
        	 else
        	   return 0;
         }
         public int getSPS() {return _sps;}
         
         public String getChannelId() {return _id;}
         
         public double getFSVolts() {return _fsVolts;}
         public double getSensitivity() {return _sensitivity;}
         public int getFSADC() {return _fsadc;}
         public int getGain() {return _gain;}
         /**
          * A second call does nothing.
          */
         public void cleanup() {
        	 if (_data != null) {
        		 _data.cleanup();
        		 _data = null;
        	 }
         }
    }
    
/**
 * Sets up an instance of this class.
 */

    public MatLabDataHolder(boolean precheck)
    {
        _channelCount = 0;

        // When true, readFile only checks the header and stops at the first channel line.
        _precheck = precheck;
    }
 
/**
 * After reading this class state what error was found.<p>
 *
 */
    
    public String error() 
    {
        return _errorVal;
    }
  
/**
 * This is the number of channels that the data will hold
 */    

    public int getChannelCount() {return _channelCount;}
    
/**
 * Get the number of sample scans for the specified channel
 */

    public int getScanCount(int cix) 
    {
		if(_channelData != null) {
			// cix must be in 0..getChannelCount()-1, and _keys exists only after a full,
			// non-precheck read.
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.dataScans();
		}
		return 0;
    }
    
/**
 * get an indexed scan sample from a channel
 */
    public int getSample(int cix, int six)
    {
		if(_channelData != null) {
			// The first argument picks the channel, the second the sample within it.
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getSample(six);
		}
		return 0;
    }
  
/**
 * Get the sample rate for the channel specified 
 */
    public int getSPS(int cix)
    {
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getSPS();
		}
		return 0;
    }

/**
 * Get the name of a channel given its index     
 */     
    
    public String getChannelName(int cix)
    {
	    // Id of this channel
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getChannelId();
		}
		return "";
    }

/**
 * Get the full scale reading (volts) for the specified channel.<p>
 * 
 * Maybe read in as part of the data file.
 */
    
    public double getChannelFSVolts(int cix)
    {
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getFSVolts();
		}
		return 0.0;
    }
    
/**
 * Value of sensitivity for a channel
 * Maybe read in as part of the date file.
 */
    
    public double getChannelSensitivity(int cix)
    {
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getSensitivity();
		}
		return 0.0;
    }
    
/**
 * Value of full scale digitizer reace for a channel
 * Maybe read in as part of the date file.
 */
    
    public int getChannelFSADC(int cix)
    {
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getFSADC();
		}
		return 0;
    }
    
/**
 * Value of gain for a channel
 * Maybe read in as part of the date file.
 */
    
    public int getChannelGain(int cix)
    {
		if(_channelData != null) {
			ChannelData cd = (ChannelData)_channelData.get(_keys[cix]);
			if(cd != null) 
				return cd.getGain();
		}
		// Gain defaults to 1, where the other getters default to 0.
		return 1;
    }

/**
 * Return the start time of this event
 */    

    public long getTime()
    {
    	return _startTimeMsec;
    }
    
/**
 * Return the station name for this event
 */

	public String getStationName()
	{
		return _stationId;
	}

	
/**
 * Cleanup the file based temporary data buffers used 
 * in this class.  RC client code should call this
 * when done with this class.
 */
	
	public void cleanupBeforeExit() {
		if(_channelData != null) {
			Enumeration keys = _channelData.keys(); 
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ChannelData cd = (ChannelData)_channelData.get(key);
				cd.cleanup();
			}
			
			// Afterwards every getter returns its default, and a repeat call does nothing.
			_channelData = null; 
		}
	}

	
	/**
 * Pad out a string, needed in the code below
 * @param workstring The input string
 * @param padCount How long the string should end up
 * @return The padded string
 */
    
    private String padTo(String workstring, int padCount)
    {
        // Appends spaces until the length reaches padCount. Longer strings come back unchanged.
        StringBuffer buffer = new StringBuffer(workstring);
		while(true) {
		    if(buffer.length() >= padCount)
		        break;
		    buffer.append(' ');
		}
		return buffer.toString();
    }

/**
 * Routine to read the desired Matlab format file.  The lines in 
 * this file are expected to be in one of two forms,
 * <ul>
 * <li> A variable line = value
 * <li> A vector data line of the form "key [ valoues ] ; as so forth throigh the line.
 * </ul>
 * This routine therefore checks for tokentype and if that token follows as open square
 * bracket, then the remaining tokens are data valued.  Otherwise a string value is expected.
 * If the function returns true, then the data was read successfully, otherwise some
 * error occurred.<p>
 * 
 * This routine does the read twice, in order to figure out how much memory to
 * use to store the data.
 */
    
    public boolean readFile(String name)
    {
		BufferedReader rd = null;
		StringTokenizer tk;
		String line, tok;
		int lineCount = 0;
		boolean done;
		boolean earlyHdr;
		boolean hasEventId, hasStartTime, hasMLStartTime, hasStationId, hasNetworkId;

		hasEventId = false;
		hasStartTime = false;
		hasMLStartTime = false;
		hasStationId = false;
		hasNetworkId = false;
    	
		done = false;
		earlyHdr = true;
		String key;
		String val;
		ChannelData cd;

		_channelCount = 0;
		
		// Each call starts with an empty table, so a missing file returns false with no channels.
		_channelData = new Hashtable();

		// Setup to read the file
		try {
		    rd = new BufferedReader (new FileReader (name));
		} catch(FileNotFoundException io) {_errorVal = "Cannot open file in readFile()"; return false;}
	
		if(rd != null) {
		    try {
				while(true) {
				    line=rd.readLine();
				    
				    // See if done reading lines
				    if(line == null) {
						done = true;
				    } else {

						// Only use lines of interest here, assume format is
						// KEY = VALUE in all cases, except where we ignore
						// the = sign and only suck up the numeric values.
						// That is, if some valid data follows the =
						lineCount++;

						// Lines that do not split into exactly two pieces around '=' are skipped.
						tk = new StringTokenizer(line,"=");
						if(tk.countTokens() == 2) {
						    key = tk.nextToken().trim();   // Key value
						    val = tk.nextToken().trim();   // value
						    
						    StringTokenizer tk2 = new StringTokenizer(key,"_");
						    
						    // Handle an imbedded header, several fields 
						    // should never exist in files of matlab format
							if(earlyHdr) {
							    // required fields
							    if(line.startsWith("EventId")) hasEventId = true;
	
							    // required 
							    if(line.startsWith("StartTime")) {
									hasStartTime = true;
									// need to read start time
									// "2009-09-10T15:48:00.000Z";
									// very wonky date time format here!
									val = val.replace('\'',' ').trim();
							    	_startTimeMsec = 0L;
									// Only fields split by '-', ':', 'T' or 'Z' are counted, and
									// at least seven are needed, otherwise the start time stays 0.
									// For example '2009-09-10T15:48:00:05Z' gives 2009, 09, 10,
									// 15, 48, 00, 05, which yields 50 ms.
									StringTokenizer tk3 = new StringTokenizer(val, "-:TZ");
									if (tk3.countTokens() >= 7) {
										// GMT keeps the result independent of the host time zone.
										// Every field from year to millisecond is overwritten.
										Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
										cal.set(Calendar.YEAR, Misc.atoi(tk3.nextToken()));
										// XXX month set to zero based for whatever reason
										cal.set(Calendar.MONTH, Misc.atoi(tk3.nextToken())-1);
										cal.set(Calendar.DAY_OF_MONTH, Misc.atoi(tk3.nextToken()));
										cal.set(Calendar.HOUR_OF_DAY,Misc.atoi(tk3.nextToken()));
										cal.set(Calendar.MINUTE, Misc.atoi(tk3.nextToken()));
										cal.set(Calendar.SECOND, Misc.atoi(tk3.nextToken()));
										// XXX extra digit of precision?
										cal.set(Calendar.MILLISECOND, Misc.atoi(tk3.nextToken()) * 10);

										_startTimeMsec=cal.getTimeInMillis();
									}
							    }
	
							    // required
							    if(line.startsWith("MLStartTime")) hasMLStartTime = true;
	
							    // required
							    if(line.startsWith("StationId")) {
							    	hasStationId = true;
							    	_stationId = val;
							    }
	
							    // required
							    if(line.startsWith("NetworkId")) hasNetworkId = true;
							}
	
						    // Only vectors are labled Ch_
						    // Lines like Ch_n_scans have only 4 tokens but need to be 
						    // included as one of the valid types.  Channel lines would have
						    // five for each _id_id and _key.  
							if(tk2.countTokens() == 4) {
							    if(tk2.nextToken().equals("Ch")) {
									earlyHdr = false;
									// In precheck mode reading stops at the first channel vector
									// line, so the samples are never parsed.
									if(_precheck == false) {
									    // Here is where and how I force some of the elements
									    // of this line to decode
									    tk2.nextToken(); 
									    tk2.nextToken(); 
									    String id = tk2.nextToken();
									    tk = new StringTokenizer(val);
									    tok = tk.nextToken();
									    if(tok.equals("[") == true) {
											// Get count of scans for this line.  May have to 
											// change this in order to support scan counts that
											// are updated later.
											int scanCount = tk.countTokens()-1;
											if(scanCount > 0) {
											    // Create a new container for this vector
											    cd = (ChannelData)_channelData.get(key);
											    if(cd == null) {
												    _channelData.put(key, new ChannelData(scanCount,id));
											    } else {
													// append counts to existing vector of this name
												    cd.add(scanCount-1);
											    }
											}
									    }
									} else {
										// When we reach here there is nothing more to do.
										done = true;
									}
							    }
						    }
						} 
				    }

				    // Keep reading until the first pass is finished
				    if(!done) continue;

				    // Handle the done=true case
				    if(done) {
						// Cleared so that a failed header check skips the second pass and ends in
						// cleanup with false.
						done = false;
						
						rd.close();
						rd = null;
						
						// All five header fields are required. Precheck returns true here with no
						// channel entries and no storage allocated.
						if(hasEventId && hasStartTime && hasMLStartTime &&
						    hasStationId && hasNetworkId) {
						    	if(_precheck) {
						    		// In this case we return, since we don't want the data read
						    		return true;
						    	}
						    
						    	// Ok, good enough.  Now preprocess the key[s].  
						    	// Figure out how much data the
						    	// various elements require, preallocate storage.
						    	// Note that this is indexed by CHANNELTAG ONLY.
						    	int kix = 0;
						    	lineCount = 0;
								// One channel per distinct vector key seen in the first pass.
								_channelCount = _channelData.size();
								_keys = new String[_channelCount];
							    Enumeration keys = _channelData.keys(); 
							    
							    while(keys.hasMoreElements()) {
									key = (String)keys.nextElement();
									_keys[kix++] = key;
								}
						    
						    	// Sort the keys into ascending order, based on an x to y
						    	// channelname call.
								boolean mv = true;
								
						    	// Repeated passes of adjacent swaps until none occur. Keys sort by
						    	// the numeric second part, then the third, and this order defines
						    	// the channel indices used by every getter.
						    	while(mv) {
						    	    mv = false;
									for(int j=0;j<_channelCount-1;j++) {
										key = _keys[j];
							    		tk = new StringTokenizer(key,"_");
							    		tk.nextToken();
							    		int x = Misc.atoi(tk.nextToken());
							    		int y = Misc.atoi(tk.nextToken());
							    		
							    		String k2 = _keys[j+1];
							    		tk = new StringTokenizer(k2,"_");
							    		tk.nextToken();
							    		int x2 = Misc.atoi(tk.nextToken());
							    		int y2 = Misc.atoi(tk.nextToken());
							    		
							    		boolean moveit = false;
							    		
							    		if(x2 < x) moveit = true;
							    		else {
							    			if(x == x2) if(y2 < y) moveit = true;
							    		}
							    		
							    		if(moveit) {
											_keys[j+1] = key;
											_keys[j] = k2;
							    	        mv = true;
							    		}
									}
						    	}
						    	
						    	// Now allocate the storage space for all the elements
						    	// in order.
						    	for(int j=0;j<_channelCount;j++) {
						    		cd = (ChannelData)_channelData.get(_keys[j]);
						    		if(cd != null) {
						    			cd.allocData();
						    		}
						    	}

								// Ok, region not broken as of this point!
						    	done = true;
						} else {
						    _errorVal = "Missing header field in readFile()";
						}
				    }
				    
				    // If got here is time to skim the file the second 
				    // (and last) and get the data we really care about
				    if(done) {
						// The file is reopened and must hold the same vector lines as on the first
						// pass, since storage was sized from them.
						done = false;
						
						// Setup to read the file
						rd = new BufferedReader (new FileReader (name));
						while(true) {
						    line=rd.readLine();
						    
						    // See if done reading lines
						    if(line == null) {
								done = true;
								break;
						    }
						    lineCount++;
	
						    tk = new StringTokenizer(line,"=");
						    if(tk.countTokens() == 2) {
								key = tk.nextToken().trim();   // Key value
								val = tk.nextToken().trim();   // value
								
								tk = new StringTokenizer(key,"_");

								// See if handling a vector, easy now.
								if(tk.countTokens() >= 4) {
								    // After "Ch", four remaining parts mean a parameter line
								    // Ch_a_b_c_PARAM for vector Ch_a_b_c. Any other count is
								    // looked up as a vector key unchanged.
								    if(tk.nextToken().equals("Ch")) {
										// Here is where and how I force some of the elements
										// of this line to decode
										// Ch_C001_N001_DM20_starttime
		
										// This is a valid channel.  Here is the
										// code that will handle this identification.
										// Needs to be unique within the whole file.
		
										// Could use that param key on this key
										// but then we would recalculate the key each
										// time used and that is a real waste of time....
		
										
										if(tk.countTokens() == 4) {
											// This is a normal channel command
											
										    String t = tk.nextToken();
										    String s2 = tk.nextToken();
										    String s3 = tk.nextToken();
										    
										    // Here is the key for this channel
										    key = "Ch_" + t +
												    "_" + s2 + "_" + s3; 
										    
									    	// Make sure got a valid key
									    	cd = (ChannelData)_channelData.get(key);
									    	
									    	// Parameter lines for a vector that was never seen are
									    	// ignored, as are unknown parameter names. Unset
									    	// values stay 0.
									    	if(cd != null) {
											    String param = tk.nextToken();
											    
											    if(param.equals("SPS")) cd.setSps(Misc.atoi(val));
											    if(param.equals("FSADC")) cd.setFSADC(Misc.atoi(val));
											    if(param.equals("FSVOLTS")) cd.setFSVolts(Misc.atod(val));
											    if(param.equals("SENSITIVITY")) cd.setSensitivity(Misc.atod(val));
											    if(param.equals("GAIN")) cd.setGain(Misc.atoi(val));
									    	}

										} else {
											// This is probably a vector of some sort
											
									    	cd = (ChannelData)_channelData.get(key);
									    	if(cd != null) {
											
											    tk = new StringTokenizer(val);
											    tok = tk.nextToken();      // if really is data...
											    if(tok.equals("[") == true) {
													// Get count of scans for this line
													int scanCount = tk.countTokens()-1;
													
													// If the first read was one for this scan count.
												    if(cd.dataScans() > 0) {
												    	tok = tk.nextToken();
												    	scanCount--;
												    }
												    
												    for(int l=0;l<scanCount;l++) {
												    	tok = tk.nextToken();
												    	cd.addScan(tok);
												    }
											    }
									    	}
										}
								    }
								}
							} 
						}			    
				    }
				    
				    // The outer loop only repeats for first-pass lines; every other path leaves
				    // here.
				    break;
				}
			} catch(IOException io) {
				// Any read error returns false and releases the temporary storage.
				_errorVal = "I/O Exception in readFile()";
				done = false;
			}
		}

		// Still open only when the second pass threw.
		if(rd != null)
		    try {rd.close();} catch(IOException io) {};
		rd = null;
	
		// Some error occurred clean up memory
		if(!done)
			cleanupBeforeExit();
    		
	    return done;
    }
}
