package com.torberel.wcm.util.string;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Serves much the same purpose as java.util.StringTokenizer.  However, whereas
 * java.util.StringTokenizer can only accept single character delimiters, this
 * tokenizer accepts String delimiters.
 *  
 */
public class StrTokenizer implements Enumeration {

   /**
    * Token boundaries are computed once by the constructor; tokens are later cut from original
    * using these ranges.
    */
   private LinkedList ranges= new LinkedList();
   private int index= 0;
   private String original= null;
   private boolean emptyValues = false;
   
   /**
    * Constructs a StrTokenizer.  Tags will not be returned as tokens.
    * Delimiters must be passed as an array of strings. A delimiter will match the
    * first String found.  Matches are case sensitive.
    * @param str - A string to be tokenized.
    * @param delim - An array of strings containing the delimiters.
    */
   public StrTokenizer(String str, String[] delim){
      original= str;
      breakEmUp(str, delim, false,true, false);
   }

   /**
    * Constructs a StrTokenizer. Delimiters must be passed as an array of strings.
    * A delimiter will
    * match the first String found.
    * @param str - A string to be tokenized.
    * @param delim - An array of strings containing the delimiters.
    * @param returnTags Indicates that tags should be returned as tokens.  If set
    * to true, the tags themselves will be returned as tokens.
    */
   public StrTokenizer(String str, String[] delim, boolean returnTags){
      original= str;
      breakEmUp(str, delim, returnTags, true, false);
   }

   /**
    * Constructs a StrTokenizer. Delimiters must be passed as an array of strings.
    * A delimiter will
    * match the first String found.
    * @param str - A string to be tokenized.
    * @param delim - An array of strings containing the delimiters.
    * @param returnTags Indicates that tags should be returned as tokens.  If set
    * to true, the tags themselves will be returned as tokens.
    * @param caseSensitive Indicates that case should be matter when searching for
    * tokens.
    */
   public StrTokenizer(String str, String[] delim, boolean returnTags, boolean caseSensitive) {
      original = str;
      breakEmUp(str, delim, returnTags, caseSensitive, false);
   }

   /**
    * Constructs a StrTokenizer. Delimiters must be passed as an array of strings.
    * A delimiter will
    * match the first String found.
    * @param str - A string to be tokenized.
    * @param delim - An array of strings containing the delimiters.
    * @param returnTags Indicates that tags should be returned as tokens.  If set
    * to true, the tags themselves will be returned as tokens.
    * @param caseSensitive Indicates that case should be matter when searching for
    * tokens.
    * @param emptyValues Indicates whether to include empty strings as tokens when there
    * are multiple delimiters in a row
    */
   public StrTokenizer(String str, String[] delim, boolean returnTags, boolean caseSensitive, boolean emptyValues) {
      original = str;
      breakEmUp(str, delim, returnTags, caseSensitive, emptyValues);
   }

   private void breakEmUp(String str, String[] delim, boolean returnTags, boolean caseSensitive, boolean emptyValues){
      // A null str yields no tokens.
      if (str == null) return;
      int strIndex= 0;
      // for case insensitivity
      String localStr = (caseSensitive) ? str : upperSameLength(str);
      // upper case the delimiters, this will not modify the caller's
      // delimiter array
      String[] localDelim = new String[delim.length];
      for (int i= 0; i < delim.length; i++){
          localDelim[i] = (caseSensitive) ? delim[i] : upperSameLength(delim[i]);
      }
      while (strIndex < str.length()){
         // Defaults to the end of the string, so the last segment extends to the end when no
         // delimiter remains.
         int closest= str.length();
         int whichTag= -1;
         for (int i= 0; i < delim.length; i++){
            int loc= localStr.indexOf(localDelim[i], strIndex);
	       // The strict < means that when two delimiters match at the same position, the earlier
	       // one in the array wins. For example, with {"a","ab"} on "xab", "a" is chosen at index
	       // 1.
	       if (loc > -1 && loc < closest){
               closest= loc;
               whichTag= i;
            }
         }
		 // add the range if the string is not empty
		 // or if the range is empty and empty values are allowed
		 if (strIndex != closest || (emptyValues && strIndex == closest)) {
            ranges.add(new Range(strIndex,closest));
		 }
         strIndex= closest;
         if (whichTag != -1){
            if (returnTags)
               ranges.add(new Range(closest,closest+delim[whichTag].length()));
            strIndex += delim[whichTag].length();
         }
      }
   }

   /**
    * determines the number of tokens that can be created from the original string
    * @return number of tokens
    */
   public int countTokens() {
      // Returns the total number of tokens, regardless of how many nextToken has already returned.
      return ranges.size();
   }

   /**
    * determines, if more tokens can be created from the original string
    * @return true, if there are more tokens
    */
   public boolean hasMoreElements() {
      return hasMoreTokens();
   }

   /**
    * determines, if more tokens can be created from the original string
    * @return true, if there are more tokens
    */
   public boolean hasMoreTokens() {
      return index < ranges.size();
   }

   /**
    * determines the next possible token from the original string
    * @return token
    */
   public String nextToken() {
      if (index >= ranges.size())
         throw new NoSuchElementException("No more tokens");
      Range r= (Range)ranges.get(index);
      index++;
      return original.substring(r.start,r.end);
   }

   /**
    * determines the next possible token from the original string
    * @return token
    */
   public Object nextElement() {
      return nextToken();
   }

   private static String upperSameLength(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         chars[i] = Character.toUpperCase(chars[i]);
      }
      return new String(chars);
   }

   private static class Range{
      public int start;
      public int end;
      public Range(int start, int end){
         this.start= start;
         this.end= end;
      }
   }
}
