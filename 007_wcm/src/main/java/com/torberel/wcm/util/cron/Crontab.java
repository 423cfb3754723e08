package com.torberel.wcm.util.cron;

import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.trace.Tracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Class internal implementation of simple crontab functionality
 *
 */
class Crontab extends TimerTask {
  
  /**
   * Schedule state for one registered action: itsNextRun is the due time in milliseconds since
   * 1970, and itsFrequency is the step added after each run, with 0 meaning run once.
   */
  private class RepeatedActionContainer {
    long itsNextRun;
    long itsFrequency;
    IRepeatedAction itsAction;
    Object itsParameter;
    
    RepeatedActionContainer( IRepeatedAction theAction, long theFirstRun, long theFrequency, Object theParameter ) {
      this.itsAction = theAction;
      this.itsNextRun = theFirstRun;
      this.itsFrequency = theFrequency;
      this.itsParameter = theParameter;
    }
    
    /**
     * Equality rests on the wrapped action alone. It is true for another container whose action
     * equals this one's, or for an object whose class the action belongs to when the action equals
     * it.
     */
    public boolean equals( Object obj ) {
      if ( obj.getClass().isInstance( this ) ) {
        RepeatedActionContainer aContainer = (RepeatedActionContainer) obj;
        return this.itsAction.equals( aContainer.itsAction );
      } else if ( obj.getClass().isInstance( this.itsAction ) ) {
        return this.itsAction.equals( obj );
      } else {
        return false;
      }
    }
    
    /**
     * Hashes the action alone to stay consistent with equals.
     */
    public int hashCode()
    {
      return itsAction.hashCode();
    }
    
  }

  /** list holding all crontab lines */
  Vector itsList = new Vector();
  /** tracer object */
  Tracer itsTracer = null;
  /** crontab in storage */
  ICrontabData itsData = null;
  /** remember last modification time */
  long itsDataLastModified = 0;
  /** action instances by class name */
  HashMap itsActionClasses = new HashMap();
  /** list of repeated actions */
  Vector itsInitialRepeatedActions = new Vector();
  /**
   * Runs after itsInitialRepeatedActions and before itsFinalRepeatedActions on every tick; each of
   * the three vectors is its own lock.
   */
  Vector itsRepeatedActions = new Vector();
  Vector itsFinalRepeatedActions = new Vector();
  

  /**
   * Constructor
   * @param data storage object for the crontab data
   */
  public Crontab( ICrontabData data ) {
    itsTracer = Tracer.getInstance();
    itsData = data;
  }

  /**
   * read the crontab file into memory
   */
  public void read() {
    if (itsData != null) {
      InputStreamReader aReader = null;
      try {
        itsTracer.write( 3, "reading crontab ", itsData.getName() );
        aReader = new InputStreamReader( itsData.getInputStream() );
        BufferedReader aBufferedReader = new BufferedReader( aReader );
    
        // Cleared only once the stream has opened, so a failure to open keeps the old lines and
        // the default line is appended to them.
        itsList.clear();
    
        while ( aBufferedReader.ready() ) {
          String aLine = aBufferedReader.readLine();
          if ( aLine != null ) {
            itsTracer.write( 3, "crontab line: ", aLine );
            // Lines starting with '#' and empty lines are dropped; the rest are kept as they
            // stand, in file order.
            if ( ! aLine.startsWith("#") && aLine.length() > 0 ) {
              itsList.add( aLine );
            }
          }
        }
    
        aBufferedReader.close();
        aReader.close();
    
        // Stored only after a complete read, so run() rereads only when the data is newer than
        // what was loaded.
        itsDataLastModified = itsData.lastModified();
      
        return;
      } 
      catch( Exception e ) {
        itsTracer.writeException( 0, e );
        e.printStackTrace();
      }
      finally {
        try {
          if ( aReader != null ) {
            aReader.close();
          }
        }
        catch ( Exception e ) {
          itsTracer.writeException( 0, e );
        }
      }
    }
    
    // Reached when there is no data object or reading failed; itsDataLastModified takes the
    // current timestamp, so the data is reread only once it changes again.
    if ( itsData != null ) {
      try {
        itsDataLastModified = itsData.lastModified();
      }
      catch ( Exception e ) {
        itsTracer.writeException( 0, e );
      }
    }
    itsTracer.write( 2, "generating default crontab" );
    // if we could not read crontab file, generate a default
    String aLine = "*\t*\t*\t*\t*\t*"; //every minute
    itsList.add( aLine );
  }

  /**
   * implementation of the TimerTask' run(); called by the timer
   */
  public void run() {
    // Order per tick: reread and catch up if the data changed, then match crontab lines against
    // this minute, then run the repeated actions in three phases. Exceptions are caught so none
    // escapes into the timer thread, which would stop the timer.
    try {
      Calendar now = Calendar.getInstance();
      if ( itsTracer.isLevel( 2 ) ) {
        SimpleDateFormat aFormatter = new SimpleDateFormat ("HH:mm:ss dd.MM.yyyy");
        itsTracer.write( 2, "scheduled cron run at ", aFormatter.format( now.getTime() ) );
      }
      
      if ( itsData != null && itsDataLastModified < itsData.lastModified() ) {
        itsTracer.write( 3, "crontab file ", itsData.getName(), " has changed -> reread" );
        read();

		    // After a reread, the lines whose most recent past occurrence is the latest are run
		    // once at once, before and apart from the normal match below.
		    Collection aLatestMatchSet = findLatestMatches();
        Iterator it = aLatestMatchSet.iterator();
        while ( it.hasNext() ) {
          String aParameter = (String) it.next();
          callAction( aParameter );
        }        
      }
  
      Iterator it = itsList.iterator();
      while ( it.hasNext() ) {
        String aLine = (String) it.next();
        itsTracer.write( 3, "checking line ", aLine );
        String aParameter = matchDate( aLine, now );
        if ( aParameter != null ) {
          itsTracer.write( 3, "line matches; parameter ", aParameter );
          callAction( aParameter );
        } else {
          itsTracer.write( 3, "line doesn't match" );
        }
      }
      
      itsTracer.write( 3, "executing registered repeated actions" );
      // Read once, so all three phases test against the same instant.
      long aCurrentSecond = System.currentTimeMillis();
      executeActions( aCurrentSecond, itsInitialRepeatedActions );
      executeActions( aCurrentSecond, itsRepeatedActions );
      executeActions( aCurrentSecond, itsFinalRepeatedActions );
      itsTracer.write( 2, "executed registered repeated actions" );
    }
    catch ( Exception e ) {
      itsTracer.writeException( 1, e );
    }
  }
  
  /**
   * Runs every container whose itsNextRun has been reached. The vector's lock is held through all
   * its actions, so register and deregister calls on that vector wait.
   */
  private void executeActions(long theCurrentSecond, Vector theRepeatedActions) {
		synchronized ( theRepeatedActions ) {
			Iterator it = theRepeatedActions.iterator();
			while ( it.hasNext() ) {
			  RepeatedActionContainer aContainer = (RepeatedActionContainer)it.next();
			  if ( theCurrentSecond >= aContainer.itsNextRun ) {
			    try {
			    	String aClassName = "";
        		if ( itsTracer.isLevel( 3 )) {
        			aClassName = aContainer.itsAction.getClass().getName();
        			itsTracer.write( 3, "executing repeated action class ", aClassName );
        		}
			    	
			      aContainer.itsAction.executeRepeatedAction( aContainer.itsParameter );

			      if ( itsTracer.isLevel( 3 )) {
			      	itsTracer.write( 3, "executed repeated action class ", aClassName );
			      }
			    }
			    catch ( Exception e ) {
			      // A failing action is logged and still rescheduled or removed below.
			      itsTracer.writeException( 1, e );
			    }
			      
			    if ( aContainer.itsFrequency == 0 ) {
			      // signal: execute only once
			      it.remove();
			    } else {
			      // Advances from the previous due time, not from now, so the schedule stays on a
			      // fixed grid. Example: next run 1000, frequency 500, tick at 2600 gives next run
			      // 1500, so the action is due again on the following tick until it catches up.
			      aContainer.itsNextRun += aContainer.itsFrequency;
			    }
			  }
			}
		}
  }

  /** 
   * register a repeated action using the cron daemon
   * @param theAction instance
   * @param theFirstRun number of milliseconds since January 1, 1970, 00:00:00 GMT to execute the action, use 0 for start at next run
   * @param theFrequency number of milliseconds to wait between two repeated runs, use 0 to signal singular execution
   * @param theParameter parameter for the action execution
   * 
   */
  public void registerRepeatedActionAtBegin( IRepeatedAction theAction, long theFirstRun, long theFrequency, Object theParameter ) {
    // A first run of 0 has always been reached, so the action runs in the next tick.
    RepeatedActionContainer aContainer = new RepeatedActionContainer( theAction, theFirstRun, theFrequency, theParameter );
		synchronized ( itsInitialRepeatedActions ) {
    	itsInitialRepeatedActions.add( aContainer );
		}
  }
  /**
   * @see com.torberel.wcm.util.cron.Crontab#registerRepeatedActionAtBegin(com.torberel.wcm.util.cron.IRepeatedAction, long, long, java.lang.Object)
   */
  public void registerRepeatedAction( IRepeatedAction theAction, long theFirstRun, long theFrequency, Object theParameter ) {
    RepeatedActionContainer aContainer = new RepeatedActionContainer( theAction, theFirstRun, theFrequency, theParameter );
		synchronized ( itsRepeatedActions ) {
    	itsRepeatedActions.add( aContainer );
		}
  }
  /**
   * @see com.torberel.wcm.util.cron.Crontab#registerRepeatedActionAtBegin(com.torberel.wcm.util.cron.IRepeatedAction, long, long, java.lang.Object)
   */
  public void registerRepeatedActionAtEnd( IRepeatedAction theAction, long theFirstRun, long theFrequency, Object theParameter ) {
    RepeatedActionContainer aContainer = new RepeatedActionContainer( theAction, theFirstRun, theFrequency, theParameter );
		synchronized ( itsFinalRepeatedActions ) {
    	itsFinalRepeatedActions.add( aContainer );
		}
  }
  
  /**
   * remove a repeated action from the cron daemon
   * @param theAction instance
   */
  public void deregisterRepeatedAction( IRepeatedAction theAction ) {
		// Removed from all three phases; Vector.remove drops at most the first equal entry in
		// each.
		RepeatedActionContainer aContainer = new RepeatedActionContainer( theAction, 0, 0, null );
		synchronized ( itsInitialRepeatedActions ) {
    	itsInitialRepeatedActions.remove( aContainer );
		}
		synchronized ( itsRepeatedActions ) {
    	itsRepeatedActions.remove( aContainer );
		}
		synchronized ( itsFinalRepeatedActions ) {
    	itsFinalRepeatedActions.remove( aContainer );
		}
  }
  

  /**
   * get timestamp of a file
   * @param theFilename name of the file
   * @return last modification date of the file
   */
  private long getFileTime( String theFilename ) {
    try {
      File aFile = new File( theFilename );
      return aFile.lastModified();
    }
    catch ( Exception e ) {
      itsTracer.writeException( 1, e );
      return 0;
    }
  }

  /**
   * call the specified action class and execute
   * @param theParameter parameter for action class
   */
  public void callAction( String theParameter ) {
      // The first tab-separated token names the ICronAction class. An empty parameter, or one
      // holding only tabs, does nothing.
      StringTokenizer aToken = new StringTokenizer( theParameter, "\t" );
      if ( ! aToken.hasMoreTokens() ) {
        return;
      }
      
      String anActionClass = aToken.nextToken();
      
      try {
        // Switching delimiters to line ends returns the rest of the line, tabs included, as the
        // action's parameter.
        String anActionParameter = aToken.nextToken( "\r\n" );
        // One instance per class name. It is created with the no-argument constructor on first use
        // and reused by every later line naming that class, also after a reread.
        ICronAction anActionObject = (ICronAction) itsActionClasses.get( anActionClass );
        if ( anActionObject == null ) {
          Class aClass = CrtClassLoaderRegistry.forName( anActionClass );
          Object anObject = aClass.newInstance();
          anActionObject = (ICronAction)anObject;
          itsActionClasses.put( anActionClass, anActionObject );
        }
        anActionObject.execute( anActionParameter );
      }
      catch ( Exception e ) {
        itsTracer.writeException( 1, e );
      }
  }

  /**
   * check if the crontab line matches the specified date
   * @param theLine line from the crontab file
   * @param theDate date to verify
   * @return null if not match; parameter part as string if match
   */
  public String matchDate( String theLine, Calendar theDate ) {
    // Fields in order: weekday (Calendar.DAY_OF_WEEK, Sunday = 1), day of month, month
    // (Calendar.MONTH, January = 0), year, hour (0-23), minute. Testing stops at the first
    // mismatch. Fewer than six fields, or no text after them, gives null.
    StringTokenizer aToken = new StringTokenizer( theLine, "\t" );
    boolean rc;

    if ( aToken.hasMoreTokens() ) {
      int aValue = theDate.get( Calendar.DAY_OF_WEEK );
      rc = checkNumber( aValue, aToken.nextToken() );

      if ( rc && aToken.hasMoreTokens()) {
        int aValue1 = theDate.get( Calendar.DAY_OF_MONTH );
        rc &= checkNumber( aValue1, aToken.nextToken() );

        if ( rc && aToken.hasMoreTokens() ) {
          int aValue2 = theDate.get( Calendar.MONTH );
          rc &= checkNumber( aValue2, aToken.nextToken() );

          if ( rc && aToken.hasMoreTokens() ) {
            int aValue3 = theDate.get( Calendar.YEAR );
            rc &= checkNumber( aValue3, aToken.nextToken() );

            if ( rc && aToken.hasMoreTokens() ) {
              int aValue4 = theDate.get( Calendar.HOUR_OF_DAY );
              rc &= checkNumber( aValue4, aToken.nextToken() );

              if ( rc && aToken.hasMoreTokens() ) {
                int aValue5 = theDate.get( Calendar.MINUTE );
                rc &= checkNumber( aValue5, aToken.nextToken() );
                
                String aResult = null;
                if ( rc && aToken.hasMoreTokens() ) {
                  // The rest of the line after the minute field, with its leading tab;
                  // callAction's tokenizer skips that tab.
                  aResult = aToken.nextToken( "\r\n" );
                }
                
                return aResult;
              }else return null;
            }else return null;
          }else return null;    
        }else return null;
      }else return null;
    }else return null;
  }  

  /**
   * check if crontab string matches int value
   * @param theNumber number to match
   * @param theRange crontab syntax range for the number
   * @return if the number lies in the range
   */
  private boolean checkNumber( int theNumber, String theRange ) {
    // A field holds comma-separated single values and from-to ranges. A '*' anywhere matches
    // everything, and other characters are ignored. Example: "1,3-5" with 4: 1 fails at the comma,
    // then the range 3..5 holds, so true.
    boolean rc = false;
    boolean isSingleValue = true; 
    boolean isRange = false;
    int aCurrentValue = 0;
    int aLowerBound = 0;
    int i;
    int aLength = theRange.length();
    
    aCurrentValue = 0;
    for ( i = 0; i < aLength; ++i ) {
      switch ( theRange.charAt( i ) ) {
        case '*':
          return true;
        case '-':
          aLowerBound = aCurrentValue;
          isRange = true;
          
          // reset aCurrentValue for further use as upper bound
          aCurrentValue = 0;
          break;
        case ',':
          if ( isRange ) {
            rc = theNumber >= aLowerBound && theNumber <= aCurrentValue;
          } else {
            rc = theNumber == aCurrentValue;
          }
            
          if ( rc ) {
            // no need to check further
            return rc; 
          }

          // reset for further use
          aCurrentValue = 0;
          isRange = false;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          // Accumulates decimal digits: "12" gives 1, then 1*10+2 = 12.
          aCurrentValue = aCurrentValue * 10 + ( new Integer( theRange.substring( i, i+1 ) ) ).intValue();
          break;
      }
    }
    
    // The last item has no trailing comma and is tested here.
    if ( isRange ) {
      rc = theNumber >= aLowerBound && theNumber <= aCurrentValue;
    } else {
      rc = theNumber == aCurrentValue;
    }
    
    return rc;
  }
  
  
  /** 
   * find the parameters of the crontab lines whose latest matching date
   * not after now is the most recent one
   * @return parameters of the lines with the latest matching date
   */
  public Collection findLatestMatches() {
    // Lines whose computed date lies after now are left out. Dates key a TreeMap, so lastKey is
    // the most recent occurrence and tailMap from it holds only entries with that date.
    Iterator it = itsList.iterator();  
    Calendar now = Calendar.getInstance();    
    Calendar aMaximum = null;
    String aMaximumLine = null;
    
    SortedMap aSortedEventMap = new TreeMap();
   
    while ( it.hasNext() ) {
      String aLine = (String) it.next();
      Calendar aLatestMatch = findLatestEventDate( aLine, now );
      if ( ! aLatestMatch.after( now ) ) {
        Vector aParameters = (Vector) aSortedEventMap.get( aLatestMatch.getTime() );
        if ( aParameters == null ) {
          aParameters = new Vector();
          aSortedEventMap.put( aLatestMatch.getTime(), aParameters );
        }
        aParameters.add( getParameter( aLine ) );
      }
    }

    if ( aSortedEventMap.isEmpty() ) {
      return new Vector();
    }
    Date aLatestDate = (Date)aSortedEventMap.lastKey();
    // get all entries from aLatestDate on
    SortedMap aMaxMap = aSortedEventMap.tailMap( aLatestDate );
    return (Collection) aMaxMap.get( aLatestDate );
  }
  
  private String getParameter( String theLine ) {
    String aParameter = null;
    if ( theLine != null ) {
      StringTokenizer aToken = new StringTokenizer( theLine, "\t" );
      
      for ( int i=0; i < 6; ++i )
      {
        if ( aToken.hasMoreTokens() ) {
          aParameter = aToken.nextToken();
        }
      }
      
      if ( aToken.hasMoreTokens() ) {
        aParameter = aToken.nextToken( "\r\n" );
      }
      return aParameter;
    }
    else {
      return aParameter;
    }
  }
  
  /**
   * find the latest date not after the given date that matches the crontab line
   * @param theLine line from the crontab file
   * @param theDate date to start searching backwards from
   * @return the latest matching date
   */
  private Calendar findLatestEventDate( String theLine, Calendar theDate ) {
    // The search starts at now truncated to the minute, since the finest crontab field is the
    // minute.
    Calendar aLastDate = (Calendar) theDate.clone();
    aLastDate.set( Calendar.SECOND, 0 );
    aLastDate.set( Calendar.MILLISECOND, 0 );
    
    itsTracer.write( 3, "searching the latest timestamp matching ", theLine );
    
    StringTokenizer aToken = new StringTokenizer( theLine, "\t" );    
    String aWeekday		= null;
    String aYear		= null;
    String aMonth		= null;
    String	aDay		= null;
    String	aHour		= null;
    String	aMinute		= null;
    boolean rc;
    
    // Missing trailing fields stay null, and modifyToLastDate then leaves that unit unchanged.
    if ( aToken.hasMoreTokens() ) aWeekday = aToken.nextToken();
    if ( aToken.hasMoreTokens() ) aDay     = aToken.nextToken();
    if ( aToken.hasMoreTokens() ) aMonth   = aToken.nextToken();
    if ( aToken.hasMoreTokens() ) aYear    = aToken.nextToken();
    if ( aToken.hasMoreTokens() ) aHour    = aToken.nextToken();
    if ( aToken.hasMoreTokens() ) aMinute  = aToken.nextToken();
    
    Calendar anOldValue = null;
    SimpleDateFormat aFormatter = new SimpleDateFormat ("HH:mm:ss dd.MM.yyyy");
    // Each pass moves minute, hour, day, month and year back to their latest allowed values.
    // Stepping a higher unit back can leave a finer unit no longer at its latest, so passes repeat
    // until the weekday matches and a pass changes nothing.
    do {
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "adjusting    ", aFormatter.format(aLastDate.getTime()));
      modifyToLastDate( aLastDate, aMinute, Calendar.MINUTE, Calendar.HOUR_OF_DAY );
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "after minute ", aFormatter.format(aLastDate.getTime()));
      modifyToLastDate( aLastDate, aHour, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH );
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "after hour   ", aFormatter.format(aLastDate.getTime()));
      modifyToLastDate( aLastDate, aDay, Calendar.DAY_OF_MONTH, Calendar.MONTH );
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "after day    ", aFormatter.format(aLastDate.getTime()));
      modifyToLastDate( aLastDate, aMonth, Calendar.MONTH, Calendar.YEAR );
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "after month  ", aFormatter.format(aLastDate.getTime()));
      // no higher unit than the year
      modifyToLastDate( aLastDate, aYear, Calendar.YEAR, Calendar.SECOND );
      if ( itsTracer.isLevel( 3 )) itsTracer.write( 3, "after year   ", aFormatter.format(aLastDate.getTime()));
      
      int aValue = aLastDate.get( Calendar.DAY_OF_WEEK );
      rc = checkNumber( aValue, aWeekday );

      if ( ! rc ) {
        itsTracer.write( 3, "date does not match weekday.");
        // Moves to the last minute of the previous day, so the next pass searches that day from
        // its end.
        aLastDate.add( Calendar.DAY_OF_MONTH, -1 );
        aLastDate.set( Calendar.HOUR_OF_DAY, 23 );
        aLastDate.set( Calendar.MINUTE, 59 );
      }
        
      // did anything change?
      if ( anOldValue == null || ! anOldValue.equals( aLastDate ) ) {
        // something changed, adjust again
        rc = false;
      }
      anOldValue = (Calendar) aLastDate.clone();
    } while ( ! rc );

    return aLastDate;
  }
  
  /**
   * check the range string. valid values for the array are [Calendar.Value] 
   * or -1 ( wildcard equivalent ). all values in the range string are inserted into an array
   * @param theRange range string (*, full number range, range 5-6 etc.)
   * @return vector containing all the values
   */
  private Vector getValueArray( String theRange) {
    // Expands a field into its values: "1,3-5" gives [1, 3, 4, 5]. A '*' adds -1, which
    // modifyToLastDate treats as no restriction.
    boolean isSingleValue 		= true; 
    boolean isRange 					= false;
    boolean isValue 					= false; //is true if the last character visited in getValueArray is a numeric value
    Vector aValueArray				= new Vector();
    
    int aCurrentValue 				= 0;
    int aLowerBound 					= 0;
    int i;
    int aLength 							= theRange.length();
    
    aCurrentValue = 0;
    for ( i = 0; i < aLength; ++i ) {
      switch ( theRange.charAt( i ) ) {
        case '*':
          aValueArray.add( new Integer( -1 ) );
          isValue = false;
          break;
        case '-':
          aLowerBound = aCurrentValue;
          isRange = true;
          
          aCurrentValue = 0;
          break;
        case ',':
        	// put the value or the range to the array
        	if ( isRange ) {
  					for ( int j = aLowerBound; j <= aCurrentValue; j++ ) {
  						aValueArray.add( new Integer( j ) );
  					}
          } 
          else {
            aValueArray.add( new Integer( aCurrentValue ) );
          }
            
          aCurrentValue = 0;
          isRange = false;
          isValue = false;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          aCurrentValue = aCurrentValue * 10 + ( new Integer( theRange.substring( i, i+1 ) ) ).intValue();
          isValue = true;
          break;
        default:
          isValue = false;
          break;
      }
    }
    
  	// Flushes the last item only when the string ended on a digit.
  	if ( isValue ) {
    	if ( isRange ) {
  			for ( int j = aLowerBound; j <= aCurrentValue; j++ ) {
  				aValueArray.add( new Integer( j ) );
  			}
      } 
      else {
        aValueArray.add( new Integer( aCurrentValue ) );
      }
    }
    
    return aValueArray;
  }
  
  
  /**
   * @param theDate
   * @param theRange
   * @param theDateIdent is the value which shall be modified
   * @param theDependantDateIdent is the dependant value e.g. for minutes, -1 value adjusts the hours
   */
  private void modifyToLastDate( Calendar theDate, String theRange, int theDateIdent, int theDependantDateIdent  ) {
    // Sets the unit to the largest allowed value not above its current value. If there is none,
    // the unit takes the largest allowed value and the higher unit goes back by one. A unit that
    // changes moves to its last minute, so the next pass lowers the finer units from there.
    // Calendar.SECOND as the higher unit means there is none. Example: minute field "30" at 10:15
    // gives 09:30, and "0,30" at 10:45 gives 10:30.
    Integer aMinusOne = new Integer(-1);
    
		if ( theRange != null ) {
	  	TreeSet aValueArray = new TreeSet(getValueArray( theRange ));
	  	if ( ! aValueArray.contains( aMinusOne ) ) {
	  					
	  		// there is a real value
	  		int i,
		  		aCurrentValue,
		  		aValue;

	    	Iterator it 	= aValueArray.iterator();

	    	aCurrentValue = theDate.get( theDateIdent );
	    
	    	aValue = -1;
	    	while ( it.hasNext() ) {
	    		i = ( (Integer) it.next() ).intValue();
	    		// A TreeSet iterates in ascending order, so the last value kept is the largest one
	    		// not above the current value.
	    		if ( i > aCurrentValue ) {
	      		break;
	    		}
	    		aValue = i;
	    	}		    		
		    		
	    	if ( aValue >= 0 ) {
	    		theDate.set( theDateIdent, aValue );
	    	}
	    	else {
	    		// no value in the current unit. modify the corresponding higher unit
	    		aValue = ( (Integer) aValueArray.last() ).intValue();
	    		theDate.set( theDateIdent , aValue );
	    		if (theDependantDateIdent != Calendar.SECOND) {
	    			theDate.add( theDependantDateIdent, -1 );
	    		}
	    	}		    		
	    	if ( aValue != aCurrentValue ) {
	    		moveToEndOfUnit( theDate, theDateIdent );
	    	}
	  	}
  	}
  }

  /**
   * Moves the date to the last minute with the unit's current value; hour 9 gives 9:59.
   */
  private void moveToEndOfUnit( Calendar theDate, int theDateIdent ) {
    switch ( theDateIdent ) {
      case Calendar.YEAR:
        theDate.set( Calendar.MONTH, Calendar.JANUARY );
      case Calendar.MONTH:
        theDate.set( Calendar.DAY_OF_MONTH, 1 );
      case Calendar.DAY_OF_MONTH:
        theDate.set( Calendar.HOUR_OF_DAY, 0 );
      case Calendar.HOUR_OF_DAY:
        theDate.set( Calendar.MINUTE, 0 );
        theDate.add( theDateIdent, 1 );
        theDate.add( Calendar.MINUTE, -1 );
    }
  }

  /**
   * @param theDate
   * @param theRange
   * @param theDayOfWeekRange
   */
  private void modifyToLastDay( Calendar theDate, String theRange, String theDayOfWeekRange ) {
		// Works like modifyToLastDate for the day of month, then steps back one day at a time
		// until the weekday range matches.
		if ( theRange !=  null) {
      Integer aMinusOne = new Integer(-1);
	    int aDayOfWeek;
	    int i,
	      aCurrentValue,
	      aValue;
      boolean rc;
	    
	    do {
	    	TreeSet aValueArray = new TreeSet(getValueArray( theRange ));
	    	if ( ! aValueArray.contains( aMinusOne ) ) {
	    					
	    		// there is a real value
 	    		Iterator it 	= aValueArray.iterator();
	    		aCurrentValue = theDate.get( Calendar.DAY_OF_MONTH );
	    		
	    		aValue = -1;
	    		while ( it.hasNext() ) {
	    			i = ( (Integer) it.next() ).intValue();
	    			if ( i > aCurrentValue ) {
	    			  	break;
	    			}
	    			aValue = i;
						}		    		
		    		
	    			if ( aValue >= 0 ) {
	    		  	theDate.set( Calendar.DAY_OF_MONTH, aValue );
	    		}
	    		
	    		else {
	    		  	// no value in the current month. modifiy the months
	    		  	aValue = ( (Integer) aValueArray.last() ).intValue();
	    		  	theDate.set( Calendar.DAY_OF_MONTH, aValue );
	    		  	theDate.add( Calendar.MONTH, -1 );
	    		}		    		
	    	}

	    	  	
	    	aDayOfWeek = theDate.get( Calendar.DAY_OF_WEEK );
			  rc = checkNumber( aDayOfWeek, theDayOfWeekRange );
	      if ( ! rc ) {
	        theDate.add( Calendar.DAY_OF_MONTH, -1 );
				}
			} while ( ! rc );
		}
  }  
}
