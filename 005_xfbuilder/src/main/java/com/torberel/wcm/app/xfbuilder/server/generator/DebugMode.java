package com.torberel.wcm.app.xfbuilder.server.generator;

/**
 * Both switches return false, so every addDebugId call returns true without touching the node.
 */
public class DebugMode {
	
	public static boolean areDebugIdsEnabled() {
		return false;
	}
	
	public static boolean isBrokerDebugEnabled() {
		return false;
	}
	
	/**
	 * Appends a hidden comment child holding text. With broker debug off it returns at once.
	 */
	public static void brokerDebug(IXMLNode parent, String text) {
		if (!isBrokerDebugEnabled()) return;
		IXMLNode comment = parent.addChild(IXMLNode.ELEMENT, null, "comment");
		comment.addAttribute("style", "display:none");
		comment.addChild(IXMLNode.SIMPLETEXT, null, null, text);
	}
	
	
	/** helper vars: Used for debug ids in xhtml generation */
	private static int debugConter = 1000;
	/** lock object for the debug counter */
	private static Integer debugCounterSynch = new Integer("19831110");
	
	/**
	 * This method addes the debug ids to the element that is passed in the parent parameter
	 * @param attributeName The name of the parent attribute that will take up the debug id
	 * @param attributeValue The value of the parent attribute that will take up the debug id
	 */
	public static boolean addDebugId(IXMLNode parent, String attributeName, String attributeValue) {
		return addDebugId(parent, attributeName, attributeValue, true);
	}
	
	
	/**
	 * This method addes the debug ids to the element that is passed in the parent parameter
	 * @param attributeName The name of the parent attribute that will take up the debug id
	 * @param attributeValue The value of the parent attribute or parent nodename where that will take up the debug ids
	 * @param addDebugNumber adds this number to the debugid (increasing for each invocation)
	 */
	protected static boolean addDebugId(IXMLNode parent, String attributeName, String attributeValue, boolean addDebugNumber) {
		
		// return if debug ids are disabled
		if (!areDebugIdsEnabled()) {
			return true;
		}
		
		// if debug ids are enabled, test the parent
		if (attributeName == null) {
			attributeName = "";
		}
		int currentCounter = 0;
		
		String attributeValueFull = null;
		if (addDebugNumber) {
			// The counter starts at 1000 and each numbered call takes the next value, so "field"
			// becomes "field-1000", then "field-1001".
			synchronized(debugCounterSynch) {
				currentCounter = debugConter;
				++debugConter;
			}
			attributeValueFull = attributeValue += "-" + currentCounter;
		} else {
			attributeValueFull = attributeValue;
		}
		// Only a node without a namespace receives the attribute. For a namespaced node the id
		// moves up to its parent, with "_" appended to the name and no new number, and this
		// repeats until a node without a namespace is reached.
		if ((parent.getNamespace() == null) || (parent.getNamespace().length() == 0)) {
			parent.addAttribute("debugids" + attributeName, attributeValueFull);
		} else {
			IXMLNode grandParent = parent.getParent();
			if ((grandParent == null) || (grandParent == parent)) {
				// Returns false only when this node's own parent is null or the node itself.
				return false;
			} else {
				addDebugId(grandParent, attributeName + "_", attributeValueFull, false);
			}
		}   
		return true;
	}
	
	/**
	 * This method addes the debug ids to the element that is passed in the parent parameter
	 * @param attributeName The name of the parent attribute that will take up the debug id
	 * @param attributeValue The value of the parent attribute that will take up the debug id
	 */
	public static boolean addDebugId(IXMLNode parent, IFormControl fc,String attributeName, String attributeValue) {
		if (areDebugIdsEnabled()) {

			if(fc != null){
				// With a control, its ID is folded into the attribute name, so "x" with ID "c1"
				// becomes "x_id_c1".
				return addDebugId(parent, attributeName + "_id_" + fc.getID(), attributeValue);
	
			}
			return addDebugId(parent, attributeName, attributeValue);
		} else {
			return true;
		}
	}	
}
