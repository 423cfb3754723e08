/*
 * Adds a row of buttons or links for standard form functions (save, cancel, reset, authorpreview)
 * beneath the items already on the form being edited. run reads the root group's class. The first
 * createButtons offers, through an option dialog, the functions not yet present and turns the
 * chosen ones into action or href values, captions and styles looked up in two resource bundles.
 * The second createButtons measures the bounding box of the root's direct children, derives a
 * button width from the chosen size and places the new items one grid step below that box, either
 * loose or wrapped in a new group with separator labels.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGrouping;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ButtonWizard
{
    /**
     * Supplies the form model, item factory, undo manager, user locale and editor frame used
     * throughout.
     */
    private EditorManager editorManager;
    /**
     * Localized texts for captions and error messages, loaded per instance for the user's locale.
     */
    private ResourceBundle res;
    /**
     * Per-function actions, hrefs and styles; loaded once for the class with the default locale,
     * not the user's.
     */
    private static ResourceBundle config = ResourceBundle
            .getBundle("com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.buttonwizard");

    /**
     * Widths below are counted in grid steps and multiplied by the grid size during layout.
     */
    private static final int MIN_BUTTON_WIDTH = 4;
    private static final int SMALL_BUTTON_WIDTH = 4;
    private static final int MEDIUM_BUTTON_WIDTH = 6;
    private static final int LARGE_BUTTON_WIDTH = 8;

    private static final String BUTTON_CLASS = "XFButton";
    private static final String LABEL_CLASS = "XFLabel";

    private static final String FORM_CLASS_FORM = "form";

    private static final String PROPERTY_X = "x";
    private static final String PROPERTY_Y = "y";
    private static final String PROPERTY_WIDTH = "width";
    private static final String PROPERTY_HEIGHT = "height";

    private static final String PROPERTY_GRID = "gridstep";

    private static final String PROPERTY_ACTION = "action";
    private static final String PROPERTY_HREF = "href";
    private static final String PROPERTY_CAPTION = "caption";

    private static final String PROPERTY_STYLE = "style";

    /**
     * Same key as PROPERTY_CAPTION, but read from the form root rather than set on a new item.
     */
    private static final String PROPERTY_FORM_CAPTION = "caption";
    private static final String PROPERTY_FORM_CLASS = "class";

    private static final String FUNCTION_SAVE = "save";
    private static final String FUNCTION_CANCEL = "cancel";
    private static final String FUNCTION_RESET = "reset";
    private static final String FUNCTION_AUTHORPREVIEW = "authorpreview";

    /**
     * Each prefix is joined with a function name to form a bundle key, e.g. "action_" + "save"
     * gives "action_save".
     */
    private static final String PREFIX_ACTION = "action_";
    private static final String PREFIX_HREF = "href_";
    private static final String PREFIX_CAPTION = "xbut_form_";
    private static final String PREFIX_NAME = "xckl_form_";
    private static final String PREFIX_BUTTON_STYLE = "button_style_";
    private static final String PREFIX_LINK_STYLE = "link_style_";

    private static final String RESKEY_TITLE_NO_BUTTONS = "xtit_no_buttons_available";
    private static final String RESKEY_MSG_NO_BUTTONS = "xmsg_no_buttons_available";
    private static final String RESKEY_SEPARATOR_STYLE = "style_separator";

    /**
     * Order here fixes the order of rows in the dialog and the left-to-right order of the created
     * items.
     */
    private static final String[] DEFAULT_BUTTONS_EDIT = new String[]
        {
            FUNCTION_SAVE, FUNCTION_CANCEL, FUNCTION_RESET,
            FUNCTION_AUTHORPREVIEW};

    public ButtonWizard(EditorManager editorManager)
    {
        this.editorManager = editorManager;
        // The base name differs from config's, so texts and configuration live in separate
        // bundles.
        res = ResourceBundle.getBundle(
                "com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.Res", editorManager.getUserLocale());
    }

    public void run()
    {
        FormItem root = editorManager.getEditorModel().getFormManager().getFormModel().getRootGroup();
        // A root with no class property is left untouched and nothing is shown.
        if (root.hasProperty(PROPERTY_FORM_CLASS))
        {
            String formClass = root.getProperty(PROPERTY_FORM_CLASS).getStringValue();
            boolean changed = createButtons(root, formClass);
            if (changed)
            {
                // Only reached when at least one item was actually added, so a cancelled dialog
                // keeps the undo history.
                ChangeSnapShot.setAllChanged(editorManager, 5);
                editorManager.getUndoManager().clear(); // cannot undo this operation
            }
        }
    }

    /**
     * Returns true only if items were added; an unsupported form class shows an error dialog and
     * returns false.
     */
    private boolean createButtons(FormItem form, String formClass)
    {
        if (FORM_CLASS_FORM.equals(formClass))
        {
            String title = "";
            // Without a caption property the dialog gets an empty title.
            if (form.hasProperty(PROPERTY_FORM_CAPTION))
                title = form.getProperty(PROPERTY_FORM_CAPTION).getStringValue();

            String[] functions = DEFAULT_BUTTONS_EDIT;
            Boolean[] sel = new Boolean[functions.length];
            String[] cap = new String[functions.length];
            for (int i = 0; i < functions.length; i++)
            {
                // A function is preselected only when no button with its action and no link with
                // its href exists anywhere in the form tree.
                sel[i] = new Boolean(!findButtonOrLink(form, functions[i]));
                cap[i] = getCaptionByFunction(functions[i]);
            }
            Options options = new Options(functions, sel, cap);

            OptionDialog dialog = new OptionDialog(editorManager.getXFormsBuilder().editorFrame, this, title, options,
                    editorManager.getUserLocale());

            // Positions the dialog before show, so it appears at the computed spot.
            positionDialog(editorManager.getXFormsBuilder().editorFrame, dialog);
            dialog.show();

            // state 1: dialog confirmed; type 1: buttons, otherwise links; layout 2: grouped
            if (options.state == Options.OK)
            {
                // The three vectors are filled in step, so index i in each refers to the same
                // chosen function.
                Vector actions = new Vector();
                Vector styles = new Vector();
                Vector captions = new Vector();
                for (int i = 0; i < options.functions.length; i++)
                {
                    if (options.selected[i])
                    {
                        // Buttons take the configured action value, links the href value; a
                        // missing key yields null.
                        String action = (options.type == Options.BUTTONS) ? getActionByFunction(options.functions[i])
                                : getHrefByFunction(options.functions[i]);
                        String style = (options.type == Options.BUTTONS) ? getButtonStyleByFunction(options.functions[i])
                                : getLinkStyleByFunction(options.functions[i]);
                        actions.add(action);
                        // Uses the caption from the options, which may differ from the one
                        // supplied by getCaptionByFunction.
                        captions.add(options.captions[i]);
                        styles.add(style);
                    }
                }

                String[] actionsArray = (String[]) actions.toArray(new String[0]);
                String[] captionsArray = (String[]) captions.toArray(new String[0]);
                String[] stylesArray = (String[]) styles.toArray(new String[0]);
                String className = (options.type == Options.BUTTONS) ? BUTTON_CLASS : LABEL_CLASS;
                String property = (options.type == Options.BUTTONS) ? PROPERTY_ACTION : PROPERTY_HREF;
                boolean grouped = (options.layout == Options.GROUP);
                int bSize = options.size;

                // With nothing selected the arrays are empty and the layout method returns false
                // without adding anything.
                return createButtons(form, className, property, grouped, bSize, actionsArray,
                        captionsArray, stylesArray);
            }
        }
        else
        {
            XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res
                    .getString(RESKEY_TITLE_NO_BUTTONS), res.getString(RESKEY_MSG_NO_BUTTONS),
                    JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Adds one item per action to form from left to right and returns them together with any
     * separator labels, in layout order.
     */
    private List createSeparatedButtons(FormItem form, String className, String property, int x, int y,
            int buttonWidth, int grid, boolean separator, String[] actions, String[] captions,
            String[] styles)
    {
        List ret = new Vector(actions.length);
        String separatorStyle = getSeparatorStyle();
        for (int i = 0; i < actions.length; i++)
        {
            // Every gap between items is one grid step wide, whether or not a separator label
            // fills it; e.g. grid 10, width 40, start 10 puts three items at x 10, 60 and 110.
            if (i != 0)
            {
                if (separator)
                {
                    // The separator is a label one grid wide and two grids high sitting in the
                    // gap.
                    FormItem sep = editorManager.getFormItemFactory().createFormItem(editorManager, LABEL_CLASS);
                    form.add(sep);
                    if (sep.hasProperty(PROPERTY_X))
                        sep.setProperty(PROPERTY_X, new Integer(x), true);
                    if (sep.hasProperty(PROPERTY_Y))
                        sep.setProperty(PROPERTY_Y, new Integer(y), true);
                    if (sep.hasProperty(PROPERTY_WIDTH))
                        sep.setProperty(PROPERTY_WIDTH, new Integer(grid), true);
                    if (sep.hasProperty(PROPERTY_HEIGHT))
                        sep.setProperty(PROPERTY_HEIGHT, new Integer(2 * grid), true);
                    // Links get two non-breaking spaces as separator text and buttons get one.
                    if (className.equals(LABEL_CLASS))
                    {
                        if (sep.hasProperty(PROPERTY_CAPTION))
                            sep.setProperty(PROPERTY_CAPTION, "&nbsp;&nbsp;", true);
                    }
                    else
                    {
                        if (sep.hasProperty(PROPERTY_CAPTION))
                            sep.setProperty(PROPERTY_CAPTION, "&nbsp;", true);
                    }
                    if (separatorStyle != null && sep.hasProperty(PROPERTY_STYLE))
                        sep.setProperty(PROPERTY_STYLE, separatorStyle, true);
                    ret.add(sep);
                }
                x += grid;
            }

            FormItem button = editorManager.getFormItemFactory().createFormItem(editorManager, className);
            // Added to the form before its properties are set; each property is written only if
            // this item type has it.
            form.add(button);
            if (button.hasProperty(PROPERTY_X))
                button.setProperty(PROPERTY_X, new Integer(x), true);
            if (button.hasProperty(PROPERTY_Y))
                button.setProperty(PROPERTY_Y, new Integer(y), true);
            if (button.hasProperty(PROPERTY_WIDTH))
                button.setProperty(PROPERTY_WIDTH, new Integer(buttonWidth), true);
            if (button.hasProperty(PROPERTY_HEIGHT))
                button.setProperty(PROPERTY_HEIGHT, new Integer(2 * grid), true);
            if (button.hasProperty(PROPERTY_CAPTION))
                button.setProperty(PROPERTY_CAPTION, captions[i], true);
            if (button.hasProperty(property))
                button.setProperty(property, actions[i], true);
            // A null style, from a missing configuration key, leaves the item's own style.
            if (styles[i] != null && button.hasProperty(PROPERTY_STYLE))
                button.setProperty(PROPERTY_STYLE, styles[i], true);
            x += buttonWidth;
            ret.add(button);
        }
        return ret;
    }

    /**
     * Separators are always created here, so the new group holds both the items and the labels
     * between them.
     */
    private void createGroupedButtons(FormItem form, String className, String property, int x, int y,
            int buttonWidth, int grid, String[] actions, String[] captions, String[] styles)
    {
        List buttons = createSeparatedButtons(form, className, property, x, y, buttonWidth, grid, true,
                actions, captions, styles);
        XFGrouping.createNewGroup(form, buttons);
    }

    /**
     * Returns false for an empty action list; otherwise adds the items and returns true.
     */
    private boolean createButtons(FormItem form, String className, String property, boolean grouped,
            int buttonSize, String[] actions, String[] captions, String[] styles)
    {
        if (actions.length == 0) return false;

        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;

        // Grid size falls back from the form's gridstep to the form manager's grid step, then to
        // 10, so it is never zero below.
        int grid = 0;
        if (form.hasProperty(PROPERTY_GRID))
            grid = form.getProperty(PROPERTY_GRID).getIntValue();
        if (grid == 0)
            grid = editorManager.getEditorModel().getFormManager().getGridStep();
        if (grid == 0) grid = 10;

        Enumeration children = form.children();
        // An empty form starts at one grid step from the top-left; with right and bottom at 0 both
        // width and height come out as minus one grid, so the row lands at y = grid.
        if (!children.hasMoreElements())
        {
            left = grid;
            top = grid;
            right = 0;
            bottom = 0;
        }

        // Only direct children are measured; items nested in groups count through their group's
        // own box.
        while (children.hasMoreElements())
        {
            FormItem child = (FormItem) children.nextElement();
            if (child.hasProperty(PROPERTY_X))
            {
                int cx = child.getProperty(PROPERTY_X).getIntValue();
                if (cx < left) left = cx;
                if (child.hasProperty(PROPERTY_WIDTH))
                {
                    int cw = child.getProperty(PROPERTY_WIDTH).getIntValue();
                    if (cx + cw > right) right = cx + cw;
                }
            }
            if (child.hasProperty(PROPERTY_Y))
            {
                int cy = child.getProperty(PROPERTY_Y).getIntValue();
                if (cy < top) top = cy;
                if (child.hasProperty(PROPERTY_HEIGHT))
                {
                    int ch = child.getProperty(PROPERTY_HEIGHT).getIntValue();
                    if (cy + ch > bottom) bottom = cy + ch;
                }
            }
        }

        // Children without x or y give the same start as an empty form.
        if (left == Integer.MAX_VALUE) left = grid;
        if (top == Integer.MAX_VALUE) top = grid;

        // Width and height may be negative when no child has a width or height.
        int width = right - left;
        int height = bottom - top;
        int mod = 0;

        int buttonWidth = 0;
        // sizes: 1 small, 2 medium, 3 large, 4 fit to the width of the existing items
        switch (buttonSize)
        {
            case Options.SMALL:
                buttonWidth = SMALL_BUTTON_WIDTH * grid;
                break;
            case Options.MEDIUM:
                buttonWidth = MEDIUM_BUTTON_WIDTH * grid;
                break;
            case Options.LARGE:
                buttonWidth = LARGE_BUTTON_WIDTH * grid;
                break;
            case Options.DYNAMIC:
                {
                    // Worked example with grid 10, three actions and width 235: rounding up gives
                    // 240, the minimum is 4*10*3 + 10*2 = 140.
                    if ((mod = width % grid) != 0) width = width + (grid - mod);
                    int minWidth = MIN_BUTTON_WIDTH * grid * actions.length + grid * (actions.length - 1);
                    // Shrinks by whole grid steps until width plus one gap splits evenly among the
                    // actions; 240+10=250 is not divisible by 3, so width becomes 230 and 240
                    // divides.
                    while ((mod = (width + grid) % actions.length) != 0)
                    {
                        width -= grid;
                    }
                    // The minimum guarantees each item at least MIN_BUTTON_WIDTH grid steps, e.g.
                    // for an empty form.
                    if (width < minWidth) width = minWidth;
                    // Continuing the example, (230+10)/3 - 10 = 70, so three 70-wide items with
                    // two 10 gaps fill the 230 width.
                    buttonWidth = (width + grid) / actions.length - grid;
                }
                // Any other size value leaves buttonWidth at 0.
                break;
        }
        int bx = left;
        // One grid step below the lowest existing item, then rounded up to the grid; e.g. bottom
        // 105 with grid 10 gives 115, rounded to 120.
        int by = top + height + grid;
        if ((mod = by % grid) != 0) by = by + grid - mod;

        if (grouped) createGroupedButtons(form, className, property, bx, by, buttonWidth, grid, actions, captions,
                styles);
        else createSeparatedButtons(form, className, property, bx, by, buttonWidth, grid, false, actions, captions,
                styles);
        return true;
    }

    /**
     * Returns true if the form tree already holds a button carrying this function's action or a
     * link carrying its href.
     */
    public static boolean findButtonOrLink(FormItem form, String function)
    {
        return findButtonOrLink(form, getActionByFunction(function), getHrefByFunction(function));
    }

    public static boolean findButtonOrLink(FormItem form, String action, String href)
    {
        Enumeration ch = form.children();
        while (ch.hasMoreElements())
        {
            FormItem child = (FormItem) ch.nextElement();
            // Matches on the simple name of the runtime class, so any class named XFButton or
            // XFLabel counts regardless of package.
            String className = child.getClass().getName();
            int idx;
            if ((idx = className.lastIndexOf('.')) >= 0) className = className.substring(idx + 1);

            if (className.equals(BUTTON_CLASS))
            {
                String bAction = child.getProperty(PROPERTY_ACTION).getStringValue();
                if (action.equals(bAction)) return true;
            }
            else if (className.equals(LABEL_CLASS))
            {
                String lHref = child.getProperty(PROPERTY_HREF).getStringValue();
                if (href.equals(lHref)) return true;
            }
            // Depth-first search into every child, so items inside groups are found too; the first
            // match ends the search.
            if (findButtonOrLink(child, action, href)) return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the configuration lacks the key.
     */
    static String getActionByFunction(String function)
    {
        try
        {
            return config.getString(PREFIX_ACTION + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    static String getHrefByFunction(String function)
    {
        try
        {
            return config.getString(PREFIX_HREF + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * Caption text comes from the localized bundle, with null when the key is missing.
     */
    String getCaptionByFunction(String function)
    {
        try
        {
            return res.getString(PREFIX_CAPTION + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * Looks up a localized name under the xckl_form_ prefix, with null when absent.
     */
    String getNameByFunction(String function)
    {
        try
        {
            return res.getString(PREFIX_NAME + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    String getButtonStyleByFunction(String function)
    {
        try
        {
            return config.getString(PREFIX_BUTTON_STYLE + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    String getLinkStyleByFunction(String function)
    {
        try
        {
            return config.getString(PREFIX_LINK_STYLE + function);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * A null result means separator labels keep their default style.
     */
    String getSeparatorStyle()
    {
        try
        {
            return config.getString(RESKEY_SEPARATOR_STYLE);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    private void positionDialog(Frame owner, JDialog dialog)
    {
        Point location = (Point) owner.getLocation().clone();
        Dimension ownerSize = owner.getSize();
        Dimension dialogSize = dialog.getSize();
        Dimension screenSize = owner.getToolkit().getScreenSize();
        // Moves the owner's top-left corner to its centre, then back by half the dialog size to
        // centre the dialog over the owner.
        location.translate(ownerSize.width / 2, ownerSize.height / 2);
        Point center = (Point) location.clone();
        location.translate(-dialogSize.width / 2, -dialogSize.height / 2);
        // If the dialog would start off the left or top edge, or the owner's centre lies beyond
        // the screen, the dialog's top-left corner goes to the screen centre instead.
        if (location.x < 0 || location.y < 0 || center.x >= screenSize.width || center.y >= screenSize.height)
        {
            location = new Point(screenSize.width / 2, screenSize.height / 2);
        }
        dialog.setLocation(location);
    }
}
