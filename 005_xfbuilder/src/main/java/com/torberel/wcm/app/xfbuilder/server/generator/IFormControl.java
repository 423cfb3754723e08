/*
 * Declares a node of the form control tree built by the GUI model parser. Each node has a type
 * code from the constants below, an id, a map of string attributes, an optional list of value
 * items for selects, child and parent links, and export to an IXMLNode document. The nested Util
 * class walks a control up to its root and classifies the whole tree by the root's name attribute.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.sap.tc.logging.Location;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This is class is a representation of a XForms control.
 *
 * FormControls are often put together to build the different view-classes.
 */

public interface IFormControl
{

	/**
	 * GUIModelParse picks one of these per tag, for example TYPE_FORM for form and TYPE_CHECKBOX
	 * for checkbox.
	 */
	public final static int	TYPE_UNKNOWN		= -1;
	public final static int	TYPE_GROUPBOX		= 0;
	public final static int	TYPE_OUTPUT			= 1;
	public final static int	TYPE_TEXTBOX		= 2;
	public final static int	TYPE_IMAGE			= 3;
	public final static int	TYPE_BUTTON			= 4;
	public final static int	TYPE_EXC_SELECT		= 5;
	public final static int	TYPE_MUL_SELECT		= 6;
	public final static int	TYPE_SUBMIT			= 7;

	public final static int	TYPE_FORM			= 8;
	public final static int	TYPE_CHECKBOX		= 9;

	public void setType(int type);

	public int getType();

	public void setID(String id);

	public String getID();

	// add the definition as attribute
	public void setAttribute(String name, String value);

	public String getAttribute(String name);

	public void setAttributes(HashMap attributes);

	public HashMap getAttributes();

	// for storing LinkedList of item values
	public void setItemList(LinkedList list);

	public LinkedList getItemList();

	public LinkedList getChildren();

	public void addChild(IFormControl child);

	public IFormControl getParent();

	public void clearChildren();

	public String Type2String();

	public String Type2String(int type);

	public IXMLNode toDocument();

	public IXMLNode toDocument(IXMLNode parent);

	public void destroy();

	public class Util
	{
		private static Location	log	= Location.getLocation(Util.class
				.getName());

		/**
		 * Follows getParent until it returns null and returns that top control; a null argument
		 * raises NullPointerException.
		 */
		public static IFormControl getRootFormControl(IFormControl me)
		{
			me.getType();

			IFormControl form = me;
			if (me == null)
			{
				throw new NullPointerException("passed null parameter");
			}
			while (!(form.getParent() == null))
			{
				form = form.getParent();
			}
			return form;
		}

		public static String getRootFormClassName(IFormControl me)
		{
			/* First get form control */
			IFormControl form = getRootFormControl(me);

			/* then check if its really a form? */
			if (form.getType() != IFormControl.TYPE_FORM)
			{
				// A root that is not a form is reported as a NullPointerException with this
				// message, not as a null result.
				throw new NullPointerException(
						"form.getType() != TYPE_FORM");
			}
			/* Return form name */

			log.fatalT("getRootFormClassName = "
					+ form.getAttribute("name"));

			// For a tree built by GUIModelParse, this is the name attribute of the outermost form
			// element, or null if it had none.
			return form.getAttribute("name");

		}

		public static boolean isListClassForm(IFormControl me)
		{
			String className = getRootFormClassName(me);
			// Lowercasing with Locale.ENGLISH makes the match case-insensitive regardless of the
			// default locale; "RenderListItem" becomes "renderlistitem" and returns true. A null
			// name throws NullPointerException here.
			className = className.toLowerCase(Locale.ENGLISH);

			if ("list".equals(className)
					|| "renderlistitem".equals(className))
				return true;

			return false;
		}

		public static boolean isShowClassForm(IFormControl me)
		{

			String className = getRootFormClassName(me);
			className = className.toLowerCase(Locale.ENGLISH);

			// Matches "showform" or "show" in any letter case.
			if ("showform".equals(className) || "show".equals(className))
				return true;

			return false;
		}

		public static boolean isFormClassForm(IFormControl me)
		{
			String className = getRootFormClassName(me);
			className = className.toLowerCase(Locale.ENGLISH);

			// Matches "form" or "edit" in any letter case.
			if ("form".equals(className) || "edit".equals(className))
				return true;

			return false;
		}

	}
	
}
