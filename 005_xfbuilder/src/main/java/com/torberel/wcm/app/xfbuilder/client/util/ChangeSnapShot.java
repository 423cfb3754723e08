/*
 * Tracks the unsaved changes of an editor manager's project for several independent observers, one
 * ChangeSnapShot each, all held in the static instances list until unregister is called. Each
 * snapshot keeps its own flags for project settings, global settings, schema and form models,
 * indexed by the first four constants. Per-form-model changes live in each FormModel, keyed by the
 * snapshot's position in instances. The static methods pass a change, a reset or the new-project
 * state to every snapshot of the same manager, and update turns the flags into progress-bar step
 * counts.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;

import java.util.Iterator;
import java.util.LinkedList;

public class ChangeSnapShot
{
    private static final boolean DEBUG                        = false;

    /**
     * Values 0 to 3 index the changed array and CHANGED_MAX is its size; CURRENT_FORMMODEL_CHANGED
     * and ALL_CHANGED lie beyond it and are handled as special cases by the setters and getters.
     */
    public static final int      PROJECT_SETTINGS_CHANGED     = 0;
    public static final int      GLOBAL_SETTINGS_CHANGED      = 1;
    public static final int      SCHEMA_CHANGED               = 2;
    public static final int      FORMMODELS_CHANGED           = 3;
    public static final int      CHANGED_MAX                  = 4;
    public static final int      CURRENT_FORMMODEL_CHANGED    = 5;
    public static final int      ALL_CHANGED                  = 6;

    /**
     * Shared by all snapshots of all editor managers; indexOf gives a snapshot's position here,
     * and FormModel keys its per-snapshot flags by that position.
     */
    static LinkedList            instances                    = new LinkedList ();

    private EditorManager        theEditorManager;

    boolean                    []changed                    = new boolean[CHANGED_MAX];
    private boolean              newProject                   = true; // whether theEditorManager belongs to a project that has never been saved

    public int                   steps                        = 0;    // for Progressbar
    public int                   guisteps                     = 0;    // for Progressbar

    public int                   allsteps                     = 0;    // for Progressbar

    private ChangeWatch          watch                        = null;

    private String name;

    public ChangeSnapShot (EditorManager m, String name)
    {
        theEditorManager= m;
        this.name = name;
        instances.add (this);
    }

    public static void initDebug ()
    {
    }

    /**
     * Opens a ChangeWatch panel for this snapshot and seeds it with the current project settings,
     * schema and form-model state.
     */
    private void initWatch ()
    {
        watch= ChangeWatch.show (theEditorManager.getXFormsBuilder ().editorFrame, this);
        watch.setProjectSettingsChanged (changed (PROJECT_SETTINGS_CHANGED));
        watch.setSchemaChanged (changed (SCHEMA_CHANGED));
        updateFormModelChanged ();
    }

    public void unregister ()
    {
        instances.remove (this);
    }

    public static void setAllChanged (EditorManager m, int ch)
    {
        // Accepts 0 to 3, CURRENT_FORMMODEL_CHANGED and ALL_CHANGED; CHANGED_MAX (4) and any other
        // value are ignored. Snapshots are matched by identity of their editor manager.
        if (!(ch >= 0 && ch < CHANGED_MAX) && ch != ALL_CHANGED && ch != CURRENT_FORMMODEL_CHANGED)
        {
            return;
        }
        Iterator it= instances.iterator ();
        while (it.hasNext ())
        {
            ChangeSnapShot sn= (ChangeSnapShot) it.next ();
            if (sn.theEditorManager == m)
            {
                sn.setChanged (ch);
            }
        }
    }

    public void setChanged (int ch)
    {
        // ALL_CHANGED sets the four flags one by one, then marks every form model for this
        // snapshot's index; it does not go through the current-form-model case.
        if (ch == ALL_CHANGED)
        {
            for (int i= 0; i < CHANGED_MAX; i++)
            {
                setChanged (i);
            }
            // also mark every FormModel
            int idx= instances.indexOf (this);
            Iterator it=
                theEditorManager.getEditorModel ().getFormManager ().getFormModelVector ().iterator ();
            while (it.hasNext ())
            {
                FormModel fm= (FormModel) it.next ();
                fm.setChanged (idx);
            }
            return;
        }

        // Marking the current form model needs one to exist, and with none the call ends here. In
        // either case no flag of this snapshot is set, since 5 is outside the array range checked
        // below.
        if (ch == CURRENT_FORMMODEL_CHANGED)
        {
            if (theEditorManager.getEditorModel ().getFormManager ().getFormModel () != null)
            {
                theEditorManager.getEditorModel ().getFormManager ().getFormModel ().setChanged ();
            }
            else
            {
                return;
            }
        }

        if (ch >= 0 && ch < CHANGED_MAX)
        {
            changed[ch]= true;
        }

    }

    public static void setAllUnchanged (EditorManager m)
    {
        Iterator it= instances.iterator ();
        while (it.hasNext ())
        {
            ChangeSnapShot sn= (ChangeSnapShot) it.next ();
            if (sn.theEditorManager == m)
            {
                sn.setUnchanged ();
            }
        }
    }

    /**
     * Clears all four flags and every form model's flag for this snapshot's index.
     */
    public void setUnchanged ()
    {
        for (int i= 0; i < CHANGED_MAX; i++)
        {
            changed[i]= false;
        }
        // also unmark every FormModel
        int idx= instances.indexOf (this);
        Iterator it=
            theEditorManager.getEditorModel ().getFormManager ().getFormModelVector ().iterator ();
        while (it.hasNext ())
        {
            FormModel fm= (FormModel) it.next ();
            fm.setUnchanged (idx);
        }
    }

    public void setUnchanged (int ch)
    {
        if (ch == CURRENT_FORMMODEL_CHANGED)
        {
            // Clears the current form model for this snapshot, then recomputes FORMMODELS_CHANGED
            // as the OR of all form models' flags, so it stays set while any other model is still
            // changed. A current form model must exist here.
            int idx= instances.indexOf (this);
            FormModel currentfm= theEditorManager.getEditorModel ().getFormManager ().getFormModel ();
            currentfm.setUnchanged (idx);
            // also update the changed status of all FormModels
            changed[FORMMODELS_CHANGED]= false;
            Iterator it=
                theEditorManager.getEditorModel ().getFormManager ().getFormModelVector ().iterator ();
            while (it.hasNext ())
            {
                FormModel fm= (FormModel) it.next ();
                changed[FORMMODELS_CHANGED]|= fm.changed (idx);
            }
            return;
        }

        if (ch >= 0 && ch < CHANGED_MAX)
        {
            changed[ch]= false;
            // Clearing FORMMODELS_CHANGED also clears every form model's flag for this snapshot,
            // which keeps the summary flag and the per-model flags consistent.
            if (ch == FORMMODELS_CHANGED)
            {
                // also unmark every FormModel
                int idx= instances.indexOf (this);
                Iterator it=
                    theEditorManager
                        .getEditorModel ()
                        .getFormManager ()
                        .getFormModelVector ()
                        .iterator ();
                while (it.hasNext ())
                {
                    FormModel fm= (FormModel) it.next ();
                    fm.setUnchanged (idx);
                }
            }
        }
    }

    public static void newProject (EditorManager m, boolean b)
    {
        Iterator it= instances.iterator ();
        while (it.hasNext ())
        {
            ChangeSnapShot sn= (ChangeSnapShot) it.next ();
            if (sn.theEditorManager == m)
            {
                sn.newProject= b;
            }
        }
    }

    // Recomputes the progress step counts and returns whether anything has changed.
    public boolean update ()
    {
        // Five steps plus one per form model. Example: with project settings and form models
        // flagged and two of three models changed, allsteps = 8, steps = 2 + 2 = 4 and guisteps =
        // 2.
        allsteps=
            theEditorManager.getEditorModel ().getFormManager ().getFormModelVector ().size () + 5;
        steps= 0;
        guisteps= 0;
        for (int i= 0; i < CHANGED_MAX; i++)
        {
            if (changed[i])
            {
                steps++;
                if (i == FORMMODELS_CHANGED)
                {
                    Iterator it=
                        theEditorManager
                            .getEditorModel ()
                            .getFormManager ()
                            .getFormModelVector ()
                            .iterator ();
                    while (it.hasNext ())
                    {
                        FormModel fm= (FormModel) it.next ();
                        if (formModelChanged (fm))
                        {
                            steps++;
                            guisteps++;
                        }
                    }
                }
            }
        }
        return changed ();
    }

    public boolean changed ()
    {
        boolean ret= false;

        for (int i= 0; i < CHANGED_MAX; i++)
        {
            if (changed[i])
            {
                ret= true;
                break;
            }
        }
        return ret;
    }

    public boolean changed (int ch)
    {
        // The current-form-model case reads that FormModel's flag for this snapshot and needs a
        // current form model; flags 0 to 3 come from the array, and any other value reports false.
        if (ch == CURRENT_FORMMODEL_CHANGED)
        {
            int idx= instances.indexOf (this);
            return theEditorManager.getEditorModel ().getFormManager ().getFormModel ().changed (
                idx);
        }

        if (ch >= 0 && ch < CHANGED_MAX)
        {
            return changed[ch];
        }

        return false;
    }

    public boolean formModelChanged (FormModel fm)
    {
        int idx= instances.indexOf (this);
        return fm.changed (idx);
    }

    public boolean isNewProject ()
    {
        return newProject;
    }

    public void setNewProject (boolean b)
    {
        newProject= b;
    }

    /**
     * Sends the watch panel a bitmask in which bit i is set when the i-th form model is changed
     * for this snapshot; for example, changed models 0 and 2 give 1 | 4 = 5. Without a watch
     * nothing happens, and any exception is swallowed.
     */
    private void updateFormModelChanged ()
    {
        if (watch != null)
        {
            try
            {
                int idx= instances.indexOf (this);
                int i= 0;
                int ret= 0;
                Iterator it=
                    theEditorManager.getEditorModel ().getFormManager ().getFormModelVector ().iterator ();
                while (it.hasNext ())
                {
                    FormModel fm= (FormModel) it.next ();
                    if (fm.changed (idx))
                    {
                        ret|= 1 << i;
                    }
                    i++;
                }
                watch.setFormModelsChanged (ret);
            }
            catch (Exception e)
            {
            }
        }
    }

	String getName()
	{
		return name;
	}
}
