/*
 * Wraps a string ID, taking equality and hash code from that string so identifiers can serve as
 * map keys; a null ID makes hashCode, and equals against another identifier, throw
 * NullPointerException.
 */
package com.torberel.wcm.util.controlstatus;

public class FieldIdentifier {
	private String id = null;

	public FieldIdentifier(String id){
		this.id = id;
	}
	
	public String getID(){
		return id;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof FieldIdentifier){
			if(getID().equals(((FieldIdentifier)obj).getID())){
				return true;
			}
		}
		return false;
	}
	
	public int hashCode(){
		return getID().hashCode();
	}
}
