/*
 * Collects the findings of a consistency check as Entry objects sorted into four severity vectors,
 * and answers counts, flags and arrays over them. Each entry points either at a form item and its
 * form, or at a data object. The constructor records the start time and finish records the end
 * time; both are package-private, so creation and finishing belong to code in this package.
 * Callers add entries between the two calls, and getDuration needs finish to have run because end
 * stays null until then.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ConsistencyCheckReport {

  private Date start;
  private Date end;

  /**
   * Each vector receives only Entry objects from the add methods, which is what lets the getters
   * cast to Entry[].
   */
  private Vector infos;
  private Vector warnings;
  private Vector errors;
  private Vector fatals;



  ConsistencyCheckReport() {
    this.start = Calendar.getInstance().getTime();
    this.infos = new Vector();
    this.warnings  = new Vector();
    this.errors = new Vector();
    this.fatals = new Vector();
  }

  /**
   * getEnd returns null and getDuration fails until this runs.
   */
  void finish() {
    end = Calendar.getInstance().getTime();
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  /**
   * Infos do not count: a report with only infos is still ok.
   */
  public boolean ok() {
    return (fatals.size()==0) && (errors.size()==0) && (warnings.size()==0);
  }

  public boolean fatalsFound() {
    return (fatals.size()>0);
  }

  public boolean errorsFound() {
    return (errors.size()>0);
  }

  public boolean warningsFound() {
    return (warnings.size()>0);
  }

  public boolean infosFound() {
    return (infos.size()>0);
  }

  public void addInfo(FormItem item,FormItem form,String message) {
    this.infos.add(new Entry(Entry.INFO,item,form,message));
  }

  public void addWarning(FormItem item,FormItem form,String message) {
    this.warnings.add(new Entry(Entry.WARNING,item,form,message));
  }

  public void addError(FormItem item,FormItem form,String message) {
    this.errors.add(new Entry(Entry.ERROR,item,form,message));
  }

  public void addFatal(FormItem item,FormItem form,String message) {
    this.fatals.add(new Entry(Entry.FATAL,item,form,message));
  }

  /**
   * These overloads leave item and form null, so the form-filtered getters find such entries only
   * when passed null.
   */
  public void addInfo(GenericDataObject dataObject,String message) { 
    this.infos.add(new Entry(Entry.INFO,dataObject,message));
  }

  public void addWarning(GenericDataObject dataObject,String message) {
    this.warnings.add(new Entry(Entry.WARNING,dataObject,message));
  }

  public void addError(GenericDataObject dataObject,String message) {
    this.errors.add(new Entry(Entry.ERROR,dataObject,message));
  }

  public void addFatal(GenericDataObject dataObject,String message) {
    this.fatals.add(new Entry(Entry.FATAL,dataObject,message));
  }

  /**
   * toArray fills a new array, so changes to it leave the report unchanged; the Entry objects are
   * shared.
   */
  public Entry[] getInfos() {
    return (Entry[]) this.infos.toArray(new Entry[0]);
  }

  public Entry[] getWarnings() {
    return (Entry[]) this.warnings.toArray(new Entry[0]);
  }

  public Entry[] getErrors() {
    return (Entry[]) this.errors.toArray(new Entry[0]);
  }

  public Entry[] getFatals() {
    return (Entry[]) this.fatals.toArray(new Entry[0]);
  }

  /**
   * Order is fatals, errors, warnings, infos, each in the order added, matching the ascending type
   * numbers.
   */
  public Entry[] getAll() {
    Vector ret = new Vector();
    ret.addAll(this.fatals);
    ret.addAll(this.errors);
    ret.addAll(this.warnings);
    ret.addAll(this.infos);
    return (Entry[]) ret.toArray(new Entry[0]);
  }

  /**
   * The form is matched by reference (==), not equals, so it must be the same object passed to
   * addInfo.
   */
  public Entry[] getInfos(FormItem form) {
    Vector ret = new Vector();
    addInfosToList(form,ret);
    return (Entry[]) ret.toArray(new Entry[0]);
  } 

  public Entry[] getWarnings(FormItem form) {
    Vector ret = new Vector();
    addWarningsToList(form,ret);
    return (Entry[]) ret.toArray(new Entry[0]);
  }

  public Entry[] getErrors(FormItem form) {
    Vector ret = new Vector();
    addErrorsToList(form,ret);
    return (Entry[]) ret.toArray(new Entry[0]);
  }

  public Entry[] getFatals(FormItem form) {
    Vector ret = new Vector();
    addFatalsToList(form,ret);
    return (Entry[]) ret.toArray(new Entry[0]);
  }

  /**
   * Appends to l, in insertion order, every info whose form is the same object as form; the three
   * helpers below do the same for their own vectors.
   */
  private void addInfosToList(FormItem form,List l) {
    Iterator it = this.infos.iterator();
    while(it.hasNext()) {
      Entry entry = (Entry) it.next();
      if(entry.getForm()==form) {
        l.add(entry);
      }
    }
  }

  private void addWarningsToList(FormItem form,List l) {
    Iterator it = this.warnings.iterator();
    while(it.hasNext()) {
      Entry entry = (Entry) it.next();
      if(entry.getForm()==form) {
        l.add(entry);
      }
    }
  }

  private void addErrorsToList(FormItem form,List l) {
    Iterator it = this.errors.iterator();
    while(it.hasNext()) {
      Entry entry = (Entry) it.next();
      if(entry.getForm()==form) {
        l.add(entry);
      }
    }
  }

  private void addFatalsToList(FormItem form,List l) {
    Iterator it = this.fatals.iterator();
    while(it.hasNext()) {
      Entry entry = (Entry) it.next();
      if(entry.getForm()==form) {
        l.add(entry);
      }
    }
  }

  public int getInfoNumber() {
    return this.infos.size();
  }

  public int getWarningNumber() {
    return this.warnings.size();
  }

  public int getErrorNumber() {
    return this.errors.size();
  }

  public int getFatalNumber() {
    return this.fatals.size();
  }

  /**
   * Milliseconds between construction and finish.
   */
  public long getDuration() {
    return end.getTime() - start.getTime();
  }


  /**
   * Holds one finding: either item and form are set and dataObject is null, or the other way
   * round, depending on which package constructor built it.
   */
  public static class Entry {
    /**
     * A lower number means higher severity.
     */
    public static final int FATAL = 1;
  	public static final int ERROR = 2;
  	public static final int WARNING = 3;
  	public static final int INFO = 4;

  	private int type;
  	private FormItem item;
  	private FormItem form;
  	private GenericDataObject dataObject;
  	private String message;

    /**
     * Copies the field references, so the copy points at the same FormItem and data objects.
     */
    public Entry(Entry e) {
      this(e.type,e.item,e.form,e.dataObject,e.message);
    }
    
  	Entry(int type,GenericDataObject dataObject,String message) {
  	  this(type,null,null,dataObject,message);
  	}

  	Entry(int type,FormItem item,FormItem form,String message) {
  	  this(type,item,form,null,message);
  	}

  	private Entry(int type,FormItem item,FormItem form,GenericDataObject dataObject,String message) {
  	  this.type = type;
  	  this.item = item;
  	  this.form = form;
  	  this.dataObject = dataObject;
  	  this.message = message;
  	}

  	public int getType() {
  	  return this.type;
  	}

  	public FormItem getItem() {
  	  return this.item;
  	}

  	public FormItem getForm() {
  	  return this.form;
  	}

  	public GenericDataObject getDataObject() {
  	  return this.dataObject;
  	}

  	public String getMessage() {
  	  return this.message;
  	}
    public String toString() {
      return message;
    }
  }

}
