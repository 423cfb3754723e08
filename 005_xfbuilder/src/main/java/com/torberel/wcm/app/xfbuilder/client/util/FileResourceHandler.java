package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
  Handles File File-System resources.
  a repository is defined by the root directory.

 */
public class FileResourceHandler 
{
  /**
   * Base directory against which every subdir and resource id is resolved.
   */
  private File root;

  /**
     Creates a new resource handler on the given named root directory. If the directory is not existent,
     it will be created.
     
     @param root       the root directory for the resources handled by this 
     @exception XFResourceException if the directory can not be created.
   */
  public FileResourceHandler 
                    (String root) throws XFResourceException
  {
    // Every path given to this handler has its forward slashes turned into the platform's
    // separator (java.io.File's; a backslash on Windows), so callers write ids with "/".
    root = root.replace('/', File.separatorChar);
    this.root = new File(root);
    // mkdirs also creates any missing ancestors. An existing root is accepted without checking
    // that it is a directory.
    if(!this.root.exists()) 
    {
      if (!this.root.mkdirs()) 
      {
        throw new XFResourceException(11, root);
      }
    }
  }
    
  /**
     Creates a new resource with given name (resId) at the root.
     
     @param node   the resource content.
     @param resId  the resource identifier.
     
     @exception XFResourceException if the resource can not be created.
   */
  public void createResource 
                    (Node node, String resId) throws XFResourceException
{
  createResource(node, null, resId);
}
    
  /**
     Creates a new resource with given name (resId) at the given sub directory.
     
     @param node   the resource content.
     @param subdir the resource directory.
     @param resId  the resource identifier.
     
     @exception XFResourceException if the resource can not be created.
   */
  public void createResource 
                    (Node node, String subdir, String resId) throws XFResourceException
  {
	if (subdir != null) {
	  subdir = subdir.replace('/', File.separatorChar);
	}
    resId = resId.replace('/', File.separatorChar);
    File parent = null;
    if(subdir == null) 
    {
      parent = root;
    }
    else
    {
      parent = new File(root, subdir);
    }
    // Missing subdirectories are created on demand when writing. The read and delete methods
    // instead fail when the parent is absent.
    if(!parent.exists()) 
    {
      if (!parent.mkdirs()) 
      {
        throw new XFResourceException(11, parent.getAbsolutePath());
      }
    }
    // This catches a subdir that already exists as a plain file, which the exists check above lets
    // through.
    if(!parent.isDirectory()) 
    {
      throw new XFResourceException(10, parent.getAbsolutePath());
    }
    File file = new File(parent, resId);
    // An existing file is overwritten, but only if it is writable.
    if(file.exists()) 
    {
      if(!file.canWrite()) 
      {
        throw new XFResourceException(4, file.getAbsolutePath());
      }
    }
    
    OutputStreamWriter osw = null;
    try {
      try 
      {
        // The content is always written as UTF-8, whatever the platform default encoding is.
        // Opening the stream truncates an existing file.
        osw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      } catch (IOException e) 
      {
        throw new XFResourceException(9, file.getAbsolutePath());
      }
  
      try 
      {
        XFDomHelperClient.getInstance().SerializeToWriter(node, osw);
      } catch (XFormsException e1) 
      {
        throw new XFResourceException(9, file.getAbsolutePath());
      }
      try 
      {
        // Pushes the buffered characters to the file so that write errors are reported here, with
        // the same exception as serialization errors.
        osw.flush();
      } catch(IOException e) 
      {
        throw new XFResourceException(9, file.getAbsolutePath());
      }
    } finally
    {
      if (osw != null)
      {
        try
        {
          // An exception thrown by close replaces any exception already propagating from the try
          // block.
          osw.close();
        } catch(IOException e)
        {
          throw new XFResourceException(9, file.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Creates an Outputstream on a resource with given name (resId) at the given sub directory.
   *
   * @param subdir  the resource directory.
   * @param resId   the resource identifier.
   *
   * @return an Outputstream on the resource.
   *
   * @exception XFResourceException if the resource can not be created.
   */
  public OutputStream getOutputStream(String subdir, String resId) throws XFResourceException {
    if (subdir != null) {
      subdir = subdir.replace('/', File.separatorChar);
    }
    resId = resId.replace('/', File.separatorChar);
    File parent = null;
    if (subdir == null) {
      parent = root;
    }
    else {
      parent = new File(root, subdir);
    }
    if (!parent.exists()) {
      if (!parent.mkdirs()) {
        throw new XFResourceException(11, parent.getAbsolutePath());
      }
    }
    if (!parent.isDirectory()) {
      throw new XFResourceException(10, parent.getAbsolutePath());
    }
    File file = new File(parent, resId);
    if (file.exists()) {
      if (!file.canWrite()) {
        throw new XFResourceException(4, file.getAbsolutePath());
      }
    }

    // The stream is returned unbuffered and without any encoding. The caller owns it and must
    // close it.
    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
    }
    catch (IOException e) {
      throw new XFResourceException(9, file.getAbsolutePath());
    }
    return out;
  }

  /**
     Deletes the resource with given name (resId) at the root.
     
     @param resId  the resource Id.
     
     @exception XFResourceException if the resource can not be deleted.
   */
  public void deleteResource 
                    (String resId) throws XFResourceException
  {
    deleteResource(null, resId);
  }
    
  /**
     Deletes a resource with given name (resId) at the given sub directory.
     
     @param subdir the resource directory.
     @param resId  the resource Id.
     
     @exception XFResourceException if the resource can not be deleted.
   */
  public void deleteResource 
                    (String subdir, String resId) throws XFResourceException
  {
	  if (subdir != null) {
		  subdir = subdir.replace('/', File.separatorChar);
	  }
    resId = resId.replace('/', File.separatorChar);
    File parent = null;
    if(subdir == null) 
    {
      parent = root;
    }
    else
    {
      parent = new File(root, subdir);
    }
    if(!parent.exists()) 
    {
      throw new XFResourceException(7, parent.getAbsolutePath());
    }
    File file = new File(parent, resId);
    if(!file.exists()) 
    {
      throw new XFResourceException(7, file.getAbsolutePath());
    }
    if(!file.canWrite()) 
    {
      throw new XFResourceException(4, file.getAbsolutePath());
    }
    // File.delete also returns false for a directory that still has entries, so only files and
    // empty directories can be removed.
    if(!file.delete()) 
    {
      throw new XFResourceException(0, file.getAbsolutePath());
    }
  }
    
  /**
     Retrieves a list of project names at the root.
     
     @return  a linked list with the project names
   */
    
  public LinkedList getProjectList() {
    LinkedList ret = new LinkedList();
    File [] files = root.listFiles();
    for (int i = 0; i < files.length; i++) {		
    		// A child of the root counts as a project only when it holds both
    		// "<name>-ProjectSettings.xml" and "<name>-GUIModel-internal.xml". For example, child
    		// "Demo" needs Demo\Demo-ProjectSettings.xml and Demo\Demo-GUIModel-internal.xml.
    		// Plain files in the root never qualify, because nothing exists below them.
    		String settingsName = files[i].getName() + "-ProjectSettings.xml";
    		File settings = new File(files[i], settingsName);
    		String internalModelName = files[i].getName() + "-GUIModel-internal.xml";
    		File internalModel = new File(files[i], internalModelName);
    		if (settings.exists() && internalModel.exists()) {
    			ret.add(files[i].getName());
    		}
		}
    return ret;
  }
  
  /**
     Retrieves the resource inputstream of the resource with given name (resId) at the given sub directory.
     
     @param subdir the resource directory.
     @param resId  the resource Id.
     
     @return an input stream on the resource.
     @exception XFResourceException if the resource can not be found.
   */
  public InputStream getResource 
                    (String subdir, String resId) throws XFResourceException
  {
	  if (subdir != null) {
		  subdir = subdir.replace('/', File.separatorChar);
	  }
    resId = resId.replace('/', File.separatorChar);
    File parent = null;
    if(subdir == null) 
    {
      parent = root;
    }
    else
    {
      parent = new File(root, subdir);
    }
    if(!parent.exists()) 
    {
      throw new XFResourceException(7, parent.getAbsolutePath());
    }
    File file = new File(parent, resId);
    try 
    {
      // A missing file, or a resId that names a directory, surfaces as FileNotFoundException. The
      // caller owns the returned stream and must close it.
      return new FileInputStream(file);
    } catch (FileNotFoundException e) 
    {
      throw new XFResourceException(7, file.getAbsolutePath());
    }
  }
  
  /**
     Retrieves the resource as XML document.
     
     @param subdir the resource directory.
     @param resId  the resource Id.
     
     @return a Document tree.
     @exception XFResourceException if the resource can not be found or parsed.
   */
  public Document getResourceAsDocument 
                    (String subdir, String resId) throws XFResourceException
  { 
    Document doc = null;
    InputStream stream = getResource(subdir, resId);
    if(stream == null) 
    {
      return null;
    }
    try 
    {
      doc = XFDomHelperClient.getInstance().Resource2Document(stream);
      return doc;
    } catch (XFormsException e) 
    {
      // The message holds the ids as the caller passed them, not the absolute path. With a null
      // subdir it starts with "null/".
      throw new XFResourceException(9, subdir + "/" + resId);
    }
    
  }
  
  /**
     Deletes the resource with given name (resId) at the root.
     
     @param resId  the resource Id.
     
     @exception XFResourceException if the resource can not be deleted.
   */
  public void recursiveDeleteResource 
                    (String resId) throws XFResourceException
  {
    recursiveDeleteResource(null, resId);
  }
    
  /**
     Deletes the resource with given name (resId) at the given sub directory.
     
     @param subdir the resource directory.
     @param resId  the resource Id.
     
     @exception XFResourceException if the resource can not be deleted.
   */
  public void recursiveDeleteResource
                    (String subdir, String resId) throws XFResourceException
  {
    // Same effect as deleteResource(subdir, resId), so a directory with entries is not removed.
    deleteResource(subdir, resId);
    //TODO: delete all subresources if exist
  }
  
  /**
     Checks if a resource exists.
     
     @param resId  the resource Id.
     
     @return true if the resource exists.
   */
  public boolean exists 
                    (String resId)
  {
    return exists(null, resId);
  }
    
  /**
     Checks if a resource exists.
     
     @param subdir the resource directory.
     @param resId  the resource Id.
     
     @return true if the resource exists.
   */
  public boolean exists 
                    (String subdir, String resId)
  {
	  if (subdir != null) {
		  subdir = subdir.replace('/', File.separatorChar);
	  }
    resId = resId.replace('/', File.separatorChar);
    File parent = null;
    if(subdir == null)
    {
      parent = root;
    }
    else
    {
      parent = new File(root, subdir);
    }
    // A missing parent yields false rather than an exception, unlike getResource and
    // deleteResource.
    if(!parent.exists()) 
    {
      return false;
    }
    File file = new File(parent, resId);
    return file.exists();    
  }
  
  /**
     Checks if the given directory below the root exists and has no entries.
     
     @param dir the directory.
     
     @return true if the directory exists and is empty.
   */
  public boolean isEmptyDir 
                    (String dir)
  {
  	if (dir != null) {
  		dir = dir.replace('/', File.separatorChar);
  	}
  	File file = new File(root, dir);
  	if (!file.exists())
  	{
  		return false;
  	}
  	if (!file.isDirectory())
  	{
 		return false;
  	}  
  	String[] list = file.list();
  	// File.list returns null on an I/O error, which is reported as not empty.
  	return (list!=null && list.length == 0);
  }
  
  /**
     Copies a resource with given name (srcId) at the given sub directory.
     
     @param subdir the resource directory.
     @param srcId the source resource name.
     @param dstId the target resource name.
     @exception XFResourceException if the resource(s) can not be found.
   */
  public void copyResource 
                    (String subdir, String srcId, String dstId) throws XFResourceException
  {
	  if (subdir != null) {
		  subdir = subdir.replace('/', File.separatorChar);
	  }
    srcId = srcId.replace('/', File.separatorChar);
    dstId = dstId.replace('/', File.separatorChar);
    File parent = null;
    if(subdir == null)
    {
      parent = root;
    }
    else
    {
      parent = new File(root, subdir);
    }
    if(!parent.exists()) 
    {
      throw new XFResourceException(7, parent.getAbsolutePath());
    }
    File srcFile = new File(parent, srcId);
    if(!srcFile.exists()) 
    {
      throw new XFResourceException(7, srcFile.getAbsolutePath());
    }
    File dstFile = new File(parent, dstId);
    // The destination is created first because File.canWrite returns false for a file that does
    // not exist, so the check below would otherwise reject every new target.
    if (!dstFile.exists()) {
      try {
        dstFile.createNewFile();
      }
      catch (IOException e) {
        throw new XFResourceException(9, dstFile.getAbsolutePath());
      }
    }
    if(!dstFile.canWrite()) 
    {
      throw new XFResourceException(4, dstFile.getAbsolutePath());
    }
    // open input stream
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
    try 
    {
    	in = new FileInputStream(srcFile);
    } catch (FileNotFoundException e) 
    {
      throw new XFResourceException(7, srcFile.getAbsolutePath());
    }
    // open output stream
    
    try 
    {
      // Opening without append truncates the target. When srcId and dstId name the same file, it
      // is emptied here before any byte is read from it.
      out = new FileOutputStream(dstFile);
    } catch (FileNotFoundException e) 
    {
      throw new XFResourceException(7, dstFile.getAbsolutePath());
    }
    // copy mechanism
    int value;
    try {
      // Copies one byte per read and write call on unbuffered streams. A failed write is reported
      // against the target path, and a failed read against the source path.
      while ((value = in.read()) >= 0) {
        try {
          out.write(value);
        }
        catch (IOException e) {
          throw new XFResourceException(9, dstFile.getAbsolutePath());
        }
      }
      try {
        out.flush();
      }
      catch (IOException e) {
        throw new XFResourceException(9, dstFile.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new XFResourceException(9, srcFile.getAbsolutePath());
    }
    } finally {
    	// Close failures are ignored so that any exception from the copy stays the one the caller
    	// sees.
    	if (in != null)
    	{
    		try
    		{
    			in.close();
    		} catch (IOException exc)
    		{
    			// nothing to do here
    		}
    	}
      if (out != null)
      {
        try
        {
          out.close();
        } catch (IOException exc)
        {
          // nothing to do here
        }
      }
    }
  }  
}
