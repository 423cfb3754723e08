/*
 * Reader filter that strips HTML markup from a character stream, turning some tags into newlines
 * and some entities into their characters. read() pulls from the wrapped reader: on '<' it
 * consumes the tag up to '>' and looks up its first word, on '&' it consumes the entity up to ';'
 * and looks up its name. A match is stored in _buf and handed out one char per call before more
 * input is read; unmatched tags and entities yield nothing. Optional modes turn line breaks into
 * spaces and drop repeated spaces.
 */
package com.torberel.wcm.util.string;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class RemoveHTMLTags extends FilterReader{

  boolean inTag=false;
  /**
   * Index of the next char of _buf to return; -1 means nothing is pending.
   */
  private int _buf_location;
  private Hashtable _tags= new Hashtable();
  private Hashtable _entities= new Hashtable();
  private String _buf;
  private boolean _capture_head;
  private boolean _noSpace;
  /**
   * Last char returned straight from the input; chars from _buf do not update it.
   */
  private int _lastChar;
  private StringBuffer _head;
  private Vector _headers;
  private boolean _noCR;
  /**
   * IOException caught by readTagword or readEntity, held until checkReadError rethrows it.
   */
  private IOException _readError;
  public static String newline = System.getProperty("line.separator");


   public RemoveHTMLTags (Reader in)
   {
    super(in);
    // Starting at -1 keeps read() from touching _buf while it is still null.
    _buf_location=-1;
    _headers= new Vector();
    _capture_head= false;
    _noCR=false;
    _noSpace=false;
    useStandardEntities();
    useStandardSubstitutes();
  }

  /**
   * The loop stops once count reaches length - 1, so a request for 50 chars returns at most 49; -1
   * comes back only when the first read hits end of stream.
   */
  @Override
  public int read(char[] buffer, int offset, int length) throws IOException {
    int count= 0;
    int c;
    if ((c= read()) == -1) return -1;
    buffer[offset+ count++]= (char) c;
        while((count<length-1) && ((c= read()) != -1))
          buffer[offset+ count++]= (char) c;
        return count;
  }

  @Override
  public int read() throws IOException {
    /*
     * Read the first character AND any read up until the 
     * the next tag character <. Return -1 if EOF is reached.
     */
    int c;
    // Pending replacement text is handed out before any new input.
    if ((_buf_location >= 0) && (_buf_location < _buf.length()))
      return _buf.charAt(_buf_location++);
    while((c = in.read()) > 0){
      if (c == '<'){
        // If the tag maps to no substitute, it vanishes entirely. Example: "<P class=x>" gives the
        // word "P", so "\n" is returned.
        String tagword= readTagword();
        // Rethrown here because the helpers do not declare IOException.
        checkReadError();
        parse(tagword);
        if ((_buf_location >= 0) && (_buf_location < _buf.length()))
           return _buf.charAt(_buf_location++);
        continue;
      }
      if (c == '&'){
        readEntity();
        checkReadError();
        if ((_buf_location >= 0) && (_buf_location < _buf.length()))
           return _buf.charAt(_buf_location++);
        continue;
      }
      // CR is 13. Chars from _buf bypass this, so with _noCR set "<br>" still yields "\n".
      if (((c == '\n') || (c == 13)) && (_noCR)) c= '\u0020';
      // With both modes on, "a\r\nb" yields "a", a space, then skips the second space, then "b".
      if ( (c == '\u0020') && (_lastChar == '\u0020') && (_noSpace)) continue;
      _lastChar= c;
      return c;
    } 
    _lastChar= c;
    return c;
  }
  
    /*
   * Replace a word between < > with a substitute
   *
   */
    private void parse(String tagword) throws IllegalArgumentException{
      	StringTokenizer tokenizer= new StringTokenizer(tagword);
      	// A tag with no words, such as "<>", makes read() throw this unchecked exception.
      	if (!(tokenizer.hasMoreTokens()))
      		throw new IllegalArgumentException("No Tags in String");
        String token;
        if ((token= tokenizer.nextToken()) == null) return;
        // Only the first word counts, so attributes are ignored; English upper-casing matches the
        // table keys.
        token= token.toUpperCase(Locale.ENGLISH);
        if((_buf= (String)_tags.get(token)) != null){
          _buf_location= 0;
          return;
        }
        _buf_location= -1;
    }
    

    public void addEntity(String entity, String substitute)
                    throws NullPointerException{
		  // Upper-case keys make lookups case-insensitive; a repeated name replaces the earlier
		  // substitute.
		  _entities.put(new String(entity).toUpperCase(Locale.ENGLISH), new String(substitute));
    }

    public void addSubstitute(String tag, String substitute)
                    throws NullPointerException{
      _tags.put(new String(tag).toUpperCase(Locale.ENGLISH), 
      			new String(substitute));
    }
    
    /**
     * The closing '>' (62) is consumed but not kept.
     */
    private String readTagword(){
      StringBuffer stringbuffer= new StringBuffer();
      for(int i= 0; i != -1;){
        try{
          i= in.read();
        }
        catch(IOException ex){ _readError= ex; break; }
        if(i == 62)
          break;
        stringbuffer.append((char)i);
      }
      return stringbuffer.toString();
    } 
    
    private void readEntity(){
      StringBuffer stringbuffer= new StringBuffer();
      for(int i= 0; i != -1;){
        try{
          i= in.read();
        }
        catch(IOException ex){ _readError= ex; break; }
        if(i == ';')
          break;
        // An '&' not closed by ';' before whitespace or end of stream passes through literally:
        // "AT&T rocks" yields "&T " and reading goes on.
        if((i == -1) || Character.isWhitespace((char)i)){
          _buf= "&" + stringbuffer + ((i == -1) ? "" : String.valueOf((char)i));
          _buf_location= 0;
          return;
        }
        stringbuffer.append((char)i);
      }
      // "&LT;" matches "LT" and gives "<"; an unknown name such as "nbsp" is dropped.
      if((_buf= (String)_entities.get(stringbuffer.toString().toUpperCase(Locale.ENGLISH))) != null){
        _buf_location= 0;
        return;
      }
      _buf_location= -1;
    }

    private void checkReadError() throws IOException{
      IOException ex= _readError;
      // Cleared first so the same error is not thrown again on the next call.
      _readError= null;
      if (ex != null) throw ex;
    }

    public synchronized void useStandardSubstitutes(){
      addSubstitute("p","\n");
      addSubstitute("br","\n");
      addSubstitute("/h1","\n");
      addSubstitute("/h2","\n");
      addSubstitute("/h3","\n");
      addSubstitute("/h4","\n");
      addSubstitute("/h5","\n");
      addSubstitute("/h6","\n");
    }
    

    public synchronized void useStandardEntities(){
      addEntity("quot", "\"");
      addEntity("amp", "&");
      addEntity("lt", "<");
      addEntity("gt", ">");
      addEntity("copy", "(C)");
    }
    

    /**
     * After this every tag is dropped with no output.
     */
    public synchronized void clearSubstitutes(){
      _tags.clear();
    }
    

    public synchronized void clearEntities(){
      _entities.clear();
    }
	
    
    public synchronized void setCompressSpace(boolean flag){
      _noSpace= flag;
	  }

    public synchronized void setNoCR(boolean flag){
      _noCR= flag;
    }

    public synchronized boolean getNoCR(){
      return _noCR;
    } 
    
    public static void main(String[] args) {

       String line = null;

		// unit test
       testStripString( );

    } // end main()
    /**
     * Only the last chunk read is kept and printed; any IOException is ignored.
     */
    private static void testStripString(){
      String testString = "<HTML><BODY>123456</BODY></HTML>";
      Reader input = new CharArrayReader(testString.toCharArray());
      char buffer[] = new char[50];
      String line = "";
      int count = 0;
      try{
        BufferedReader reader = new BufferedReader(new RemoveHTMLTags(new ReplaceHTMLTokens(input)));
        while( ( count = reader.read(buffer, 0, 50)) != -1 ) {
          line = new String(buffer, 0, count);
          if (line.length() >= 50) {
            line = line + "...";
          }
        }
      }catch(IOException ex){}
      System.out.println(line);
     }
}
