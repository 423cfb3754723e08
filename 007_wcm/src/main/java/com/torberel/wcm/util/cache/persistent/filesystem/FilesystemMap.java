/*
 * Provides a java.util.Map whose values are stored as serialized files in one folder, while an
 * in-memory Hashtable maps each key to a generated file name. The table of key-to-file assignments
 * is saved to its own file whenever a key is added or removed, or the map is cleared. The
 * constructor either reloads that table or, with clearOnInit, deletes every prefixed file in the
 * folder. Values are read and written on demand, each through a fresh DESede cipher stream when
 * secure is set. Every path is folder + prefix + name, so the prefix also decides which files the
 * initial clear removes.
 */
package com.torberel.wcm.util.cache.persistent.filesystem;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uuid.UUID;

import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal use only!
 * <p>
 * The filesystem implementation of persistent Map interface.
 */
public class FilesystemMap implements Map {

  /**
   * Local value for FILE.SEPARATOR
   */
  private static final char PATH_SEPARATOR 			= '/';

  /**
   * Name of the file which holds the key->cache-entry mapping
   */
  private static final String KEY_FILE_ASSIGNMENT_FILE 	= "kf.dta";

  /**
   * The logging location of this class.
   */
  private static Location s_log = Location.getLocation(FilesystemMap.filesystemMapClass == null ? (filesystemMapClass=loadClass("com.torberel.wcm.util.cache.persistent.filesystem.FilesystemMap")) : FilesystemMap.filesystemMapClass);

  // subfolder to use
  private String m_folder;

  // file prefix
  private String m_filePrefix;

  // use a simple encryption?
  private boolean m_secure;

  // mapping keys to filenames
  private Hashtable m_keyFileAssignments;

  // the key for encrypted files
  private final String SCRAMBLED_KEY = "sc2nbsd0fb9qb3kds5vbhkds";

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param folder the name of the folder for the files
	 * @param filePrefix the prefix for the filenames
	 * @param clearOnInit if set to true, then ALL matching files will be deleted during creation  
	 * @param secure use a simple encryption for the stored data
	 */
  public FilesystemMap(String folder, String filePrefix, Boolean clearOnInit, Boolean secure)
  throws Exception {

    // save path/folder
    m_folder = folder;

    // add file seperator at the end (if neessary)
    if (m_folder.length()>0 && m_folder.charAt(m_folder.length()-1)!=PATH_SEPARATOR) m_folder += PATH_SEPARATOR;

    // save prefix
    m_filePrefix = filePrefix;

    // save secure flag
    m_secure = secure.booleanValue();

    // init table
    m_keyFileAssignments = new Hashtable();

    // add encryption provider if encryption is used
    if (m_secure) Security.addProvider(new IAIK());

    // delete files or read assignments
    if (clearOnInit.booleanValue()) removeMapFiles();
    else readKeyFileAssignments();

  }

  /* (non-Javadoc)
   * @see java.util.Map#size()
   */
  public int size() {
    // Counts the entries in the in-memory table only; a key whose entry file has been lost from
    // disk is still counted.
    return m_keyFileAssignments.size();
  }

  /* (non-Javadoc)
   * @see java.util.Map#isEmpty()
   */
  public boolean isEmpty() {
    return (size()==0);
  }

  /* (non-Javadoc)
   * @see java.util.Map#containsKey(java.lang.Object)
   */
  public boolean containsKey(Object key) {
    // Checks only the table; the entry file is not checked, so get can still return null for a
    // contained key.
    return m_keyFileAssignments.containsKey(key);
  }

  /* (non-Javadoc)
   * @see java.util.Map#containsValue(java.lang.Object)
   */
  public boolean containsValue(Object value) {
    // Values live only in the entry files and not in the table, so no lookup by value is offered.
    throw new UnsupportedOperationException();
  }

  /* (non-Javadoc)
   * @see java.util.Map#get(java.lang.Object)
   */
  public Object get(Object key) {
    // Returns null both for an unknown key and for a known key whose file is missing or
    // unreadable, because readEntryFromFile logs its errors and returns null.
    String filename = (String)m_keyFileAssignments.get(key);
    if (filename==null) return null;
    return readEntryFromFile(filename);
  }

  /* (non-Javadoc)
   * @see java.util.Map#put(java.lang.Object, java.lang.Object)
   */
  public Object put(Object key, Object value) {
    // null values aren't alllowed
    if(value==null)
      throw new NullPointerException();
    // An existing key reuses its file, so the new value overwrites it; the assignment file is
    // rewritten only when a new key gets a file name.
    String filename = (String)m_keyFileAssignments.get(key);
    if (filename==null) {
      filename = getNewFilename();
      m_keyFileAssignments.put(key,filename);
      writeKeyFileAssignments();
    }
    // Returns the Long byte size of the written file instead of the previous value, or null when
    // the old file could not be deleted or the new one could not be created.
    return writeEntryToFile(filename,value);
  }

  /* (non-Javadoc)
   * @see java.util.Map#remove(java.lang.Object)
   */
  public Object remove(Object key) {

    String filename = (String)m_keyFileAssignments.get(key);
    if (filename==null) return null;

    // The value is read before anything is deleted so it can be returned; the table and the
    // assignment file are updated before the entry file is removed.
    Object result = readEntryFromFile(filename);

    m_keyFileAssignments.remove(key);
    writeKeyFileAssignments();

    removeFile(filename);

    return result;
  }

  /* (non-Javadoc)
   * @see java.util.Map#putAll(java.util.Map)
   */
  public void putAll(Map t) {
    throw new UnsupportedOperationException();
  }

  /* (non-Javadoc)
   * @see java.util.Map#clear()
   */
  public void clear() {

    // Deletes the file of every key in the table, then saves an empty assignment file; prefixed
    // files not listed in the table stay on disk.
    Collection filenames = m_keyFileAssignments.values();
    if (filenames!=null) {
      Iterator iterator = filenames.iterator();
      while (iterator!=null && iterator.hasNext()) {
        String filename = (String)iterator.next();
        if (filename!=null) removeFile(filename);
      }
    }
  
    m_keyFileAssignments.clear();  
    writeKeyFileAssignments();
  
  }

  /* (non-Javadoc)
   * @see java.util.Map#keySet()
   */
  public Set keySet() {
    // This is the Hashtable's live key view, so removing through it changes the table but deletes
    // no entry file and does not rewrite the assignment file.
    return m_keyFileAssignments.keySet();
  }

  /* (non-Javadoc)
   * @see java.util.Map#values()
   */
  public Collection values() {
    throw new UnsupportedOperationException();
  }

  /* (non-Javadoc)
   * @see java.util.Map#entrySet()
   */
  public Set entrySet() {
    throw new UnsupportedOperationException();
  }


  /**
   * The assignment file holds alternating key and file-name objects, both cast to String, and is
   * read pair by pair into the table.
   */
  private void readKeyFileAssignments()
  throws Exception {

    // get filename
    String filePathName = makeFilePathName(KEY_FILE_ASSIGNMENT_FILE);
    File file = new File(filePathName);
    if (!file.exists()) return;

    // open File
    ObjectInputStream in;
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(file);
      if (m_secure) in = new ObjectInputStream(new CipherInputStream(fin,getDecryptCipher()));
      else in = new ObjectInputStream(fin);
    }
    catch (FileNotFoundException fnfe) {
      // A file that vanished between the exists check and the open is treated like a missing file:
      // the table stays empty.
      return;
    }
    catch (Exception e) {
      s_log.errorT("readKeyFileAssignments(189)","can't open (existing) key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
      if (fin!=null) try { fin.close(); } catch (IOException ce) { }
      throw e;
    }
    if (in==null) return;

    // read entries
    boolean readFailed = false;
    // Any IOException, including the EOFException at the end of the stream, ends the loop
    // normally; a pair whose second read fails is dropped, because put runs only after both reads.
    // Other exceptions, such as ClassNotFoundException or ClassCastException, close the stream and
    // propagate out of the constructor.
    do {
      try {
        String key = (String)in.readObject();
        String filename = (String)in.readObject();
        m_keyFileAssignments.put(key, filename);
      }
      catch (IOException ioe) {
        // finished;
        readFailed = true;
      }
      catch (Exception e) {
        s_log.errorT("readKeyFileAssignments(209)","can't read key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
        try { in.close(); } catch (IOException ce) { }
        throw e;
      }
    }
    while (readFailed==false);

    // close file
    try {
      in.close();
    }
    catch (IOException e) {
      s_log.errorT("readKeyFileAssignments(218)","can't close key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
      throw e;
    }

  }

  /**
   * Rewrites the whole assignment file by deleting it and writing every pair again. Errors are
   * logged, never thrown, so callers carry on with the in-memory table even when the disk copy was
   * not updated.
   */
  private void writeKeyFileAssignments() {

    // delete old file
    String filePathName = makeFilePathName(KEY_FILE_ASSIGNMENT_FILE);
    File file = new File(filePathName);
    if (file.exists()) {
      // If the old file cannot be deleted, nothing is written and the file on disk keeps its
      // earlier content.
      if (file.delete()==false) { s_log.errorT("writeKeyFileAssignments(229)","can't delete old key-filename assignment file ("+filePathName+")"); return; }
    }

    // create file
    ObjectOutputStream out;
    try {
      if (m_secure) out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(file),getEncryptCipher()));
      else out = new ObjectOutputStream(new FileOutputStream(file));
    }
    catch (Exception e) {
      s_log.errorT("writeKeyFileAssignments(244)","can't create key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
      return;
    }
    if (out==null) return;

    // write entries
    boolean writeFailed = false;
    // Writing stops at the first failed pair; the stream is still closed afterwards.
    for (Enumeration keys=m_keyFileAssignments.keys();writeFailed==false && keys!=null && keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if (key==null) continue;
      try {
        out.writeObject(key);
        out.writeObject(m_keyFileAssignments.get(key));
      }
      catch (Exception e) {
        s_log.errorT("writeKeyFileAssignments(261)","can't write key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
        writeFailed = true;
      }
    }

    // close file
    try {
      // Closing flushes the object stream, and for a CipherOutputStream it also writes the final
      // padded block; without it an encrypted file could not be read back.
      out.close();
    }
    catch (IOException e) {
      s_log.errorT("writeKeyFileAssignments(271)","can't close key-filename assignment file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
    }
  }

  /**
   * For example, folder "cache" becomes "cache/" in the constructor, and with prefix "p_" the name
   * "kf.dta" gives "cache/p_kf.dta"; an empty folder leaves the path relative to the working
   * directory.
   */
  private String makeFilePathName(String filename) {
    return m_folder + m_filePrefix + filename;
  }

  /**
   * Each entry file holds exactly one serialized object; every failure to open, read or decrypt is
   * logged and yields null.
   */
  private Object readEntryFromFile(String filename) {

    // get filename
    String filePathName = makeFilePathName(filename);
    File file = new File(filePathName);
    if (!file.exists()) return null;

    // open File
    ObjectInputStream in;
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(file);
      if (m_secure) in = new ObjectInputStream(new CipherInputStream(fin,getDecryptCipher()));
      else in = new ObjectInputStream(fin);
    }
    catch (Exception e) {
      s_log.errorT("readEntryFromFile(297)","can't open entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
      if (fin!=null) try { fin.close(); } catch (IOException ce) { }
      return null;
    }
    if (in==null) return null;

    // read entrie
    Object result = null;
    try {
      result = in.readObject();
    }
    catch (Exception e) {
      s_log.errorT("readEntryFromFile(310)","can't read entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
    }

    // close file
    try {
      in.close();
    }
    catch (IOException e) {
      s_log.warningT("readEntryFromFile(317)","can't close entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
    }

    // done
    return result;
  }

  /**
   * Deletes and recreates the entry file; a failed writeObject is only logged, so the returned
   * length can describe a partly written file.
   */
  private Long writeEntryToFile(String filename, Object entry) {

    // delete old file
    String filePathName = makeFilePathName(filename);
    File file = new File(filePathName);
    if (file.exists()) {
      if (file.delete()==false) { s_log.errorT("writeEntryToFile(329)","can't delete old entry file ("+filePathName+")"); return null; }
    }

    // create file
    ObjectOutputStream out;
    try {
      if (m_secure) out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(file),getEncryptCipher()));
      else out = new ObjectOutputStream(new FileOutputStream(file));
    }
    catch (Exception e) {
      s_log.errorT("writeEntryToFile(344)","can't create entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
      return null;
    }
    if (out==null) return null;

    // write entrie
    try {
      out.writeObject(entry);
    }
    catch (Exception e) {
      s_log.errorT("writeEntryToFile(355)","can't write entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
    }

    // close file
    try {
      out.close();
    }
    catch (IOException e) {
      s_log.warningT("writeEntryToFile(362)","can't close entry file ("+filePathName+")"+" - "+LoggingFormatter.extractCallstack(e));
    }

    // done
    return new Long(file.length());
  }

  /**
   * A file that is already missing is ignored; a failed delete is only logged.
   */
  private void removeFile(String filename) {
    String filePathName = makeFilePathName(filename);
    File file = new File(filePathName);
    if (!file.exists()) return;
    if (file.delete()==false) s_log.errorT("removeFile(377)","can't delete file ("+filePathName+")");
  }

  private String getNewFilename() {
    // Each new key gets the string form of a new UUID object as its file name; the prefix is added
    // later by makeFilePathName.
    UUID uuid = new UUID();
    return uuid.toString();
  }

  private void removeMapFiles() {
    try {

      // listFiles returns null for a folder that does not exist, and the resulting
      // NullPointerException is caught and logged below. Every plain file whose name starts with
      // the prefix is deleted, including the assignment file; an empty prefix matches every file
      // in the folder.
      File cacheDirectory = new File(m_folder);
      File[] cacheFiles = cacheDirectory.listFiles();
      for (int i=0;i<cacheFiles.length;i++) {
        if (cacheFiles[i].isDirectory()) continue;
        if (cacheFiles[i].getName().startsWith(m_filePrefix)==false) continue;
        if (cacheFiles[i].delete()==false) s_log.errorT("removeMapFiles(392)","can't delete file ("+cacheFiles[i].getName()+")");
      }

    }
    catch (Exception e) {
      s_log.errorT("removeMapFiles(398)","can't delete cache files - "+LoggingFormatter.extractCallstack(e));
    }
  }

  /**
   * XORs each byte of the string's default-charset encoding with 35, so applying it twice restores
   * the input.
   */
  private byte[] unscrambleKey(String key) {
    byte[] bytes = key.getBytes();
    for (int i=0;i<bytes.length;i++) bytes[i] ^= 35;
    return bytes;
  }

  private SecretKey getSecretKey()
  throws Exception {
    // The unscrambled bytes are used as the DESede key material; encryption and decryption both
    // use this one key, so files written in secure mode can only be read in secure mode.
    return new SecretKeySpec(unscrambleKey(SCRAMBLED_KEY),"DESede");
  }

  private Cipher getEncryptCipher()
  throws Exception {
    // A new Cipher is made for each stream, because a Cipher keeps the state of the stream it is
    // processing.
    Cipher encryptCypher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    encryptCypher.init(Cipher.ENCRYPT_MODE,getSecretKey());
    return encryptCypher;
  }


  private Cipher getDecryptCipher()
  throws Exception {
    // Must use the same transformation and key as getEncryptCipher, or reading the files fails.
    Cipher decryptCypher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    decryptCypher.init(Cipher.DECRYPT_MODE,getSecretKey());
    return decryptCypher;
  }

  /**
   * Cached Class object for this class, set the first time the logging location is built.
   */
  static Class filesystemMapClass;

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError, so a failed lookup surfaces as an
   * error during static initialization.
   */
  static Class loadClass(String className) {
    try {
      return java.lang.Class.forName( className );
    } catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
