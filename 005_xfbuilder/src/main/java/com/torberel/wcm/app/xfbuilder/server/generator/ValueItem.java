package com.torberel.wcm.app.xfbuilder.server.generator;

/**
 * Plain holder for a value, its display name and a translate setting. All three are stored as
 * given and may be null.
 */
public class ValueItem implements IValueItem {

    private String m_value = null;
    private String m_displayname = null;
	private String m_translateDisplayname =  null;

    /**
     * Constructor
     * 
     * @param Value
     * @param DisplayName
     * @param translate
     */
    public ValueItem(String Value, String DisplayName, String translate) {
        m_value = Value;
        m_displayname = DisplayName;
        m_translateDisplayname = translate;
    }

    /**
     * Set the item's Value
     * 
     * @param Value
     */
    public void setValue(String Value) {
        m_value = Value;
    }

    /**
     * Get the item's Value
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Set the item's Name to be display
     * 
     * @param Name
     */
    public void setDisplayName(String Name) {
        m_displayname = Name;
    }

    /**
     * Get the item's Name to be display
     */
    public String getDisplayName() {
        return m_displayname;
    }

	/**
	 * Stored as a string without checking or parsing.
	 */
	public void setTranslateDisplayName(String translate) {
		m_translateDisplayname = translate;	
	}
	
	public String getTranslateDisplayName() {
		return m_translateDisplayname;
	}

}
