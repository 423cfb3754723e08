package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

/**
 * Fragment zum Erzeugen eines "PopupIndikators" für das Popup-Menu des HTML-Editors
 */
public class HTMLEditor3PopupTrigger implements XslFragment {

	// Mögliche Popup-Menu-Typen:
	public static final int TYPE_TEXT_STYLE = 0;
	public static final int TYPE_TEXT_SIZE = 1;
	public static final int TYPE_TEXT_FGCOLOR = 2;
	public static final int TYPE_TEXT_BGCOLOR = 3;
	public static final int TYPE_INSERT_SPECIAL_CHAR = 4;

	// Resourcen-Keys:
	private static final String RESKEY_TOOLTIP_TEXTSTYLE = "HE_POPUP_TEXT_STYLE";
	private static final String RESKEY_TOOLTIP_TEXTSIZE = "HE_POPUP_TEXT_SIZE";
	private static final String RESKEY_TOOLTIP_TEXTFG = "HE_POPUP_TEXT_FOREGROUND";
	private static final String RESKEY_TOOLTIP_TEXTBG = "HE_POPUP_TEXT_BACKGROUND";
	private static final String RESKEY_TOOLTIP_SPECIAL_CHAR = "HE_POPUP_SPECIAL_CHAR";

	// Icons für das Popup-Trigger-Element:
	private static final String ICON_TEXTSTYLE = "ico12_tbltxtcss.gif"; 
	private static final String ICON_TEXTSIZE = "ico12_tbltxtsz.gif";
	private static final String ICON_TEXTFG = "ico12_tbltxtfg.gif";
	private static final String ICON_TEXTBG = "ico12_tbltxtbg.gif";
	private static final String ICON_SPECIAL_CHAR = "ico12_insertspecchar.gif";
	
	private static final String POPUP_CLASS = "urPopUpTrgWhl urPopUpTrgInd";
	private static final String ICON_WIDTH = "12";
	private static final String ICON_HEIGHT = "12";

	// Aktion, ToolTip-Key, Icon, Id des Trigger-Elements
	private String action;
	private String altTextKey;
	private String iconUrl;
	private String id;

	/**
	 * Fabrik-Methode
	 * @param formId
	 * @param type
	 * @return
	 */
	public static HTMLEditor3PopupTrigger newPopupTrigger(String formId, int type) {
		// Returns null for an unknown type, so callers must check before use.
		HTMLEditor3PopupTrigger trigger = null;
		// Je nach Popup-Menu-Typ verschiedene Parameter festlegen
		String altTextKey;
		String iconUrl;
		switch (type) {
			case TYPE_TEXT_STYLE:
				altTextKey = RESKEY_TOOLTIP_TEXTSTYLE;
				iconUrl = ICON_TEXTSTYLE;
				// The element id is fixed per type and does not include formId, so every editor
				// gets the same id for a given type.
				trigger = new HTMLEditor3PopupTrigger(
						"htmlb_hed_textstyle", // id
						"htmlb_hed_doInsertTextStylePopup('"+formId+"', this)", // action function
						altTextKey, iconUrl);
				break;
			case TYPE_TEXT_SIZE:
				altTextKey = RESKEY_TOOLTIP_TEXTSIZE;
				iconUrl = ICON_TEXTSIZE;
				trigger = new HTMLEditor3PopupTrigger(
						"htmlb_hed_textsize", // id
						"htmlb_hed_doInsertTextSizePopup('"+formId+"', this)", // action function
						altTextKey, iconUrl);
				break;
			case TYPE_TEXT_FGCOLOR:
				altTextKey = RESKEY_TOOLTIP_TEXTFG;
				iconUrl = ICON_TEXTFG;
				trigger = new HTMLEditor3PopupTrigger(
						"htmlb_hed_textforegroundcolor", // id
						"htmlb_hed_doInsertTextForegroundColorPopup('"+formId+"', this)", // action function
						altTextKey, iconUrl);
				break;
			case TYPE_TEXT_BGCOLOR:
				altTextKey = RESKEY_TOOLTIP_TEXTBG;
				iconUrl = ICON_TEXTBG;
				trigger = new HTMLEditor3PopupTrigger(
						"htmlb_hed_textbackgroundcolor", // id
						"htmlb_hed_doInsertTextBackgroundColorPopup('"+formId+"', this, false)", // action function
						altTextKey, iconUrl);
				break;
			case TYPE_INSERT_SPECIAL_CHAR:
				altTextKey = RESKEY_TOOLTIP_SPECIAL_CHAR ;
				iconUrl = ICON_SPECIAL_CHAR ;
				trigger = new HTMLEditor3PopupTrigger(
						"htmlb_hed_special_chars", // id
						"htmlb_hed_doInsertSpecialCharPopup('"+formId+"', this, false)", // action function
						altTextKey, iconUrl);
				break;
			default:
				// nix machen...
				break;
		}
		return trigger;
	}
	
	private HTMLEditor3PopupTrigger(String id, String action, String altTextKey, String iconUrl) {
		this.id = id;
		this.action = action;
		this.altTextKey = altTextKey;
		this.iconUrl = iconUrl;
	}

	/**
	 * Macht einen Indikator, welcher bei Klick das/die jeweilige Popup-Menu/s
	 * einblendet -> Beispiel: Wenn man auf das Trigger-Image für einen Stil
	 * klickt, so soll das Popup-Menu für Stile erscheinen
	 * 
	 * @param doc
	 * @param parent
	 */
	public void insertDom(CreateXSLDocument doc, IXMLNode parent) {
		// A null parent adds nothing.
		if (parent == null) {
			return;
		}

		// <table> <tr> <td>hier liegt der Trigger</td> </tr> </table>
			
		// table
		IXMLNode table = parent.addChild(IXMLNode.ELEMENT, null, "table");
		
		// Zeile: row
		IXMLNode row = table.addChild(IXMLNode.ELEMENT, null, "tr");
		
		// Zelle: col
		IXMLNode col = row.addChild(IXMLNode.ELEMENT, null, "td");
		
		// Popup-Trigger als span
		IXMLNode span = col.addChild(IXMLNode.ELEMENT, null, "span");
		// A tab index of 0 puts the trigger in the normal keyboard tab order.
		span.addAttribute("tabindex", "0");
		span.addAttribute("id", id);
		span.addAttribute("ct", "PopupTrigger");
		span.addAttribute("class", POPUP_CLASS);
		span.addAttribute("onclick", action);
		// The action also runs on any key down and on the context menu, not only on click.
		span.addAttribute("onKeyDown", action);
		span.addAttribute("oncontextmenu", action);
		
		// Darin ein Image
		IXMLNode img = span.addChild(IXMLNode.ELEMENT, null, "img");
		// This is the plain icon name. A second src, $mimepath followed by the icon name, is built
		// below. $mimepath must end with a separator, as in "/mime/" giving
		// "/mime/ico12_tbltxtsz.gif".
		img.addAttribute("src", iconUrl);
		img.addAttribute("width", ICON_WIDTH);
		img.addAttribute("height", ICON_HEIGHT);
		img.addAttribute("border", "0");
		
		// Tooltip-Attribut für das Image
		IXMLNode attr = doc.buildXSLNode(img, XSLDocument.XSL_ATTRIBUTE, "alt");
		// The tooltip text comes from a global resource key, not a literal string.
		doc.addGlobalResourceLink(attr, altTextKey);
		
		// src-Attribut für das Image
		attr = doc.buildXSLNode(img, XSLDocument.XSL_ATTRIBUTE, "src");
		doc.buildXSLNode(attr, XSLDocument.XSL_VALUE_OF, "$mimepath");
		attr.addChild(IXMLNode.SIMPLETEXT, null, null, iconUrl);
	}
	
}
