package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.ext.awt.event.RunEvent;
import com.torberel.wcm.environmenttest.ext.awt.event.RunListener;
import com.torberel.wcm.environmenttest.ext.util.PlainTextHandler;
import com.torberel.wcm.environmenttest.ext.util.ResultWriter;
import com.torberel.wcm.environmenttest.ext.util.XMLHandler;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Test engine with a graphical user interface based on the Java AWT components.
 */
public class AwtTestRunner extends AbstractTestRunner implements ClipboardOwner {        

    private static final String RESKEY_BUTTON_START           = "xbut_start";
    private static final String RESKEY_BUTTON_COPY            = "xbut_copy_to_clipboard";
    private static final String RESKEY_RUNNING_TEST           = "xmsg_running_test";
    private static final String RESKEY_CURRENT_TEST           = "xtit_current_test";
    private static final String RESKEY_CLICK_RUN_TO_START     = "xmsg_click_run_to_start";
    private static final String RESKEY_MSG_FINISHED_SUCCESS   = "xmsg_finished_success";
    private static final String RESKEY_MSG_FINISHED_ERRORS    = "xmsg_finished_errors";    
    private static final String RESKEY_MSG_NONSUN_JDK         = "xmsg_nonsun_jvm";
    private static final String RESKEY_MSG_JDK_UNKNOWN_VENDOR = "xmsg_jvm_unknown_vendor";
    private static final String RESKEY_MSG_JDK_UNKNOWN_VERSION= "xmsg_jvm_unknown_version";
    
    /**
     * Loaded once per class for the default locale. Every message key below must exist in this
     * bundle.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.ext.awt.Res");
    
    private ITestEnvironment     env;
    /// root panel with all the contents
    private Panel                root;
    private ResultList           resultList;
    private TestResultView       view;
    private Frame                owner;
    private Label                currentTest;
    private Panel                buttons;
    /**
     * currentTestNo starts at 1 for each run and advances in runTest. testCount is fixed at run
     * start, so progress reads like 3 of 10.
     */
    private int                  currentTestNo, testCount;
    private Date                 globalStart, globalEnd;
    private Vector               runListeners;
    private RunEvent             runEvent;

    
    /**
     * Constructs a new <CODE>AwtTestRunner</CODE>.
     * @param env The test environment to be used for this test.
     */
    public AwtTestRunner(ITestEnvironment env) {
    	this.env = env;
    	runListeners = new Vector();
    	initUI();
    }
    
    /**
     * Returns the runner's result GUI as an AWT panel.
     * @return AWT panel with the GUI.
     */
    public Panel getRootPanel() {
    	// Created on first use. initUI calls this several times while building the UI, and every
    	// call must return the same panel.
    	if(root == null) {
    		root = new Panel();
			root.setLayout(new BorderLayout());    			
    	}    	
    	return root;
    }       
    
    /* @see com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner#init() */    
	protected void init() {
		super.init();
		// Listeners are told about the start only after the base runner is initialised.
		fireRunStarted();
	}

	/* @see com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner#finish() */    
	protected void finish() {
		super.finish();
		String msg;
		// The message is chosen after the base finish, from the error count of the whole run.
		if(getErrorCount() > 0 ) {
			msg = res.getString(RESKEY_MSG_FINISHED_ERRORS);
		} else {
			msg = res.getString(RESKEY_MSG_FINISHED_SUCCESS);
		}
		view.setText(msg);
		fireRunFinished();
	}

	/* @see com.torberel.wcm.environmenttest.base.runner.ITestRunner#run() */    
	public void run() {
		// The tests run on their own thread, so the event thread that handled the Start button is
		// not blocked for the length of the run.
		Runnable r = new Runnable() {
			public void run() {			    
			    currentTestNo = 1;			    
			    testCount = getEnvironment().getAllTestCount();
				// The owner comes from setOwnerFrame, which only accepts a Frame, so this cast
				// holds.
				Dialog runningDlg = new Dialog((Frame)getOwnerWindow());
				// Disabling every button keeps Start from launching a second run while this one is
				// active. The finally block re-enables them.
				setButtonsEnabled(false);
				try {
					runningDlg.setModal(false);
					runningDlg.setTitle(res.getString(RESKEY_CURRENT_TEST));
					currentTest = new Label();
					runningDlg.add(currentTest);
					Dimension scr = runningDlg.getToolkit().getScreenSize();
					// Centres the dialog horizontally. On a 1024x768 screen x is (1024-320)/2 =
					// 352 and y is (768-250)/2 = 259.
					runningDlg.setBounds((scr.width-320)/2,(scr.height-250)/2,320,100);
					runningDlg.show();
				    globalStart = new Date(System.currentTimeMillis());
					AwtTestRunner.this.run(getEnvironment().getRootTests());
					resultList.update();
				} finally {
					runningDlg.dispose();
					globalEnd = new Date(System.currentTimeMillis());
					setButtonsEnabled(true);
				    finish();
				}
			}                
		};
		if(getEnvironment() != null) {
			// Order: the user queries are asked first. Only if the query dialog is confirmed does
			// runStarted fire, are the selection and old results cleared and the thread started,
			// whose finish() pairs with this init().
			if(checkQueries(getEnvironment())) {
				init();
				resultList.clearSelection();
				getEnvironment().resetResults();
				Thread p = new Thread(r);
				p.start();
			}
	    }										
	}

	/* @see com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner#runTest(com.torberel.wcm.environmenttest.base.test.ITest) */
	protected void runTest(ITest test) {
		// Arguments are number, total and test name. The post-increment makes the first test show
		// 1.
		String msg = MessageFormat.format(res.getString(RESKEY_RUNNING_TEST),
			new String[] {
					String.valueOf(currentTestNo++), String.valueOf(testCount),					
					test.getLocalizedName()			
			} );
		// currentTest is the label created in the running dialog inside run(). runTest depends on
		// that dialog existing.
		currentTest.setText(msg);
	    super.runTest(test);
	}

	private void initUI() {
		/// build the user interface
		if(env.getLocalizedDescription() != null) {
			getRootPanel().add(createHeader(), BorderLayout.NORTH);
		}
		getRootPanel().add(createMainPanel(),BorderLayout.CENTER);				
		getRootPanel().add(createButtonPanel(),BorderLayout.SOUTH);
		// This must come after createMainPanel, because it writes to view. A non-Sun VM replaces
		// the initial start hint with a warning. The return value is ignored.
		checkJDK();
	}

	
	private boolean checkJDK() {
		String vendor = System.getProperty("java.vm.vendor");
		if(vendor != null) {
			// Case-insensitive substring match. Locale.ENGLISH keeps the lowercasing independent
			// of the default locale, for example Turkish dotted i.
			if(vendor.toLowerCase(Locale.ENGLISH).indexOf("sun microsystems") >= 0) return true;
		}
		String version = System.getProperty("java.vm.version",
				res.getString(RESKEY_MSG_JDK_UNKNOWN_VERSION));
		if(vendor == null) {
			vendor = res.getString(RESKEY_MSG_JDK_UNKNOWN_VENDOR);
		}
		String msg = MessageFormat.format(res.getString(RESKEY_MSG_NONSUN_JDK),
				new String[] {
						vendor, version
		} );
		// The start hint goes on its own line because the warning replaced the text that held it.
		msg += '\n';
		msg += res.getString(RESKEY_CLICK_RUN_TO_START);
		view.setText(msg);
		return false;
	}
				
	protected void checkQueries(ITest t) {
		checkQueries(t.getUserQueries(), true, false);
	}
	
	protected boolean checkQueries(ITestEnvironment t) {		
		return checkQueries(t.getUserQueries(), false, true);
	}
	
	protected void checkRuntimeQueries(QueryEnumeration en) {
		checkQueries(en, true, false);	
	}
	
	private boolean checkQueries(QueryEnumeration e, boolean allowPassword, boolean cancelButton) {
		// Environment queries get a cancel button and no password fields. Test and runtime queries
		// get password fields and no cancel button.
		int ret = UserQueryDialog.showDialog((Frame)getOwnerWindow(), e, allowPassword, cancelButton);
		// 1 means the dialog was confirmed
		if(ret == 1) {
			return true;
		} else {
			return false;
		}
		
	}

	/** 
	 * Sets the Frame that owns the modal result dialog and the
	 * dialogs needed during the tests.
	 * @param f The owner frame.
	 */
	public void setOwnerFrame(Frame f) {
		owner = f;
	}
	
	/** 
	 * Adds a listener to notify about test runs.
	 * @param l The listener.
	 */	
	public void addRunListener(RunListener l) {
		runListeners.addElement(l);
	}
	
	/** 
	 * Removes a listener used to notify about test runs.
	 * @param l The listener.
	 */
	public void removeRunListener(RunListener l) {
	    runListeners.removeElement(l);	
	}

	/**
	 * Notifies all run listeners that a test run has started.
	 */	
	protected void fireRunStarted() {
	    if(!runListeners.isEmpty()) {
	        // One event object is created lazily and shared by every started and finished
	        // notification.
	        if(runEvent == null) {
				runEvent = new RunEvent(this);		   	            
	        }
	        Enumeration en = runListeners.elements();
			while(en.hasMoreElements()) {
				RunListener l = (RunListener)en.nextElement();
				l.runStarted(runEvent);				
			}	            
	    }	    
	}

	/**
	 * Fires a run finished event to be sent to all listeners that test runs have finished.
	 */	
	protected void fireRunFinished() {
	    if(!runListeners.isEmpty()) {
	        if(runEvent == null) {
				runEvent = new RunEvent(this);		   	            
	        }
	        Enumeration en = runListeners.elements();
			while(en.hasMoreElements()) {
				RunListener l = (RunListener)en.nextElement();
				l.runFinished(runEvent);				
			}	            
	    }	        	    
	}


	/**
	 * Adds a button to the GUI. ANY button may be added to this GUI.
	 * @param b The button.
	 * @param idx The index where the button will appear.
	 */	    
	public void addButton(Button b, int idx) {    	
	    // A negative or out-of-range index, including one equal to the count, appends the button
	    // at the end.
	    if(idx < 0 || idx >= buttons.getComponentCount()) {
	    	buttons.add(b);
	    } else {
	        buttons.add(b, idx);
	    }
	}
		
    private Window getOwnerWindow() {
    	return owner;
    }
    
	protected ITestEnvironment getEnvironment() {
		return env;
	}
	
	/**
	 * Walks up the parent chain to the first font set. It returns null when no component in the
	 * chain has one.
	 */
	private Font getFont(Component c) {
	    if(c.getFont() != null) return c.getFont();
		if(c.getParent() != null) {
			return getFont(c.getParent());
		}
		return null;
	}
		
	private Label createHeader() {
		Label l = new Label(env.getLocalizedDescription());
		Font f = getFont(l);
		if(f == null) {
			f = Font.decode("SansSerif-BOLD-16");
		} else {
		    // The header is bold and 4 points larger than the inherited font. Dialog at 12 points
		    // becomes "Dialog-BOLD-16".
		    int s = f.getSize() + 4;
		    String fam = f.getFamily();
		    f = Font.decode(fam+"-BOLD-"+String.valueOf(s));		    
		}
		l.setFont(f);
		return l;
	}
		
	private Panel createButtonPanel() {
	    buttons = new Panel();
	    buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
	    Button b = new Button();
		b.setLabel(res.getString(RESKEY_BUTTON_START));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	       		run();
		    }			
		});
		buttons.add(b);
		b = new Button();
		b.setLabel(res.getString(RESKEY_BUTTON_COPY));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	       		copyResultToClipboard();
		    }			
		});
		buttons.add(b);		
return buttons;
	}
	
	private void copyResultToClipboard() {
		Clipboard clip = getRootPanel().getToolkit().getSystemClipboard();
		// The clipboard receives unlocalised plain text. This runner is the owner, and it ignores
		// loss of ownership.
		String result = getResultsAsString(false);
		StringSelection sel = new StringSelection(result);
		clip.setContents(sel,this);
	}

	/**
	 * Returns all test results as XML String.
	 * @param localized True, if the texts are to be localized, otherwise false.
	 * @param links Possible hyperlinks in the results that are to be converted.
	 */ 	
    public String getResultsAsXml(boolean localized, Vector links) {
    	XMLHandler h = new XMLHandler();
    	h.setParameter("output_localized", new Boolean(localized));
    	if(links != null) h.setParameter("hyperlinks",links);    	
		ResultWriter w = new ResultWriter();
		// globalStart and globalEnd stay null until the first run has started and ended.
		return (String)w.getResults(h, env, globalStart, globalEnd);
    }

	/**
	 * Returns all test results as plain text String.
	 * @param localized True, if the texts are to be localized, otherwise false.
	 */ 	
    public String getResultsAsString(boolean localized) {
		PlainTextHandler h = new PlainTextHandler();
		h.setParameter("output_localized", new Boolean(localized));
		ResultWriter w = new ResultWriter();
		return (String)w.getResults(h, env, globalStart, globalEnd);
    }
	
	private Panel createMainPanel() {
		resultList = new ResultList(getEnvironment());
		resultList.setInsets(new Insets(2,2,2,2));
		// The small minimum size lets the split pane shrink the list well below the list's own
		// preferred size.
		ScrollPane scroll = new ScrollPane() {
			public Dimension getMinimumSize(){
				return new Dimension(20,20);
			}
		};
		scroll.add(resultList);
		view = new TestResultView();
		SplitPane p = new SplitPane(SplitPane.HORIZONTAL,scroll,view);
		// The list takes 75% of the space at first and 75% of any extra space on resize.
		p.setDividerLocation(0.75);
		p.setResizeWeight(0.75);
		resultList.addSelectionListener(new SelectionChangeListener());
		view.setText(res.getString(RESKEY_CLICK_RUN_TO_START));
		return p;		
	}
	
	private void setButtonsEnabled(boolean b) {
		for(int i=0; i < buttons.getComponentCount(); i++) {
			buttons.getComponent(i).setEnabled(b);
		} 	    
	}
		
	private class SelectionChangeListener implements ResultListSelectionListener {
		
		public void selectionChanged(SelectionChangeEvent e) {
			if(e.getResult() != null) {
				// Shows the environment's stored result for the selected test. A cleared selection
				// empties the view.
				view.setResult(getEnvironment().getResult(e.getResult().getTest()));				
			} else {
				view.setResult(null);
			}		
		}					
		
	}

	/* @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable) */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {}	
									
}
