/*
 * Pairs a principal id with one of five numeric types and a display label. One constructor takes
 * the label as given, while the other looks it up through the user management factories according
 * to the type. Equality and hashing ignore the label.
 */
package com.torberel.wcm.util.usermanagement;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.WcmException;

public final class SelectionUser {

	private String id;
	private String displayName;
	private int type;

	/**
	 * A non-null label is trimmed and a null one is kept. Any type outside the listed set is
	 * rejected before the object is usable.
	 */
	public SelectionUser( String id, String display, int type) throws WcmException {
		this.id = id;
		if (display != null){
			this.displayName = display.trim();
		}else {
			this.displayName = display;
		}
		// accepted types: 0 (user), 2 (role), 1 (group), 200, 100
		if (type == 0 ||
		    type == 2 ||
		    type == 1 ||
			type == 200 ||
			type == 100){
			this.type = type;
		}else{
			throw new WcmException ("illegal user type submitted");
		}
	 }

	public SelectionUser( String id, int type) throws WcmException {
		try{
			this.id = id;

			switch (type){
				case 0:
					this.displayName = ((IUMPrincipal)WPUMFactory.getUserFactory().getUser(id)).getDisplayName();
					// When the display name is null or empty, the same principal is fetched again
					// and its display id is used instead.
					if(this.displayName == null || "".equals(this.displayName)){
						this.displayName = ((IUMPrincipal)WPUMFactory.getUserFactory().getUser(id)).getDisplayId();
					}
					break;

				case 1:
					this.displayName = ((IUMPrincipal)WPUMFactory.getGroupFactory().getGroup(id)).getDisplayName();
					if(this.displayName == null || "".equals(this.displayName)){
						this.displayName = ((IUMPrincipal)WPUMFactory.getGroupFactory().getGroup(id)).getDisplayId();
					}
					// Group labels are wrapped in parentheses and role labels in brackets, so
					// "Editors" becomes "(Editors)".
					this.displayName = "("+this.displayName +")";
					break;

				case 2:
					this.displayName = ((IUMPrincipal)WPUMFactory.getRoleFactory().getRole(id)).getDisplayName();
					if(this.displayName == null || "".equals(this.displayName)){
						this.displayName = ((IUMPrincipal)WPUMFactory.getRoleFactory().getRole(id)).getDisplayId();
					}
					this.displayName = "["+this.displayName +"]";
					break;

				case 100:
					this.displayName = id;
					break;

				case 200:
					this.displayName = id;
					break;

				default:
					throw new WcmException ("illegal user type submitted");
				}
			this.type = type;
			// Trimming runs after wrapping, so " Editors" becomes "( Editors)" and the inner space
			// stays.
			if (this.displayName != null){
				this.displayName = displayName.trim();
			}
		}catch(Exception e){
			throw new WcmException (e);
		}
     }


	public String getId(){ return id; }
	public String getDisplayName(){ return displayName; }
	public int getType(){ return type; }

	public boolean equals(Object o){
			if (!(o instanceof SelectionUser))
				return false;
			SelectionUser su = (SelectionUser)o;

			if (su.getId().equals(this.getId()) && su.getType() == this.getType())
				return true;
			else
				return false;
		}

	public int hashCode(){
		// Built only from id and type to stay consistent with equals. A null id contributes 0.
		return (id == null ? 0 : id.hashCode()) * 31 + type;
	}

}
