package com.prinonia.snooper;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows the traffic of one connection: a text pane fed by appendText, per-source checkboxes that
 * filter it, and caption, clear and shutdown/remove buttons.
 */
public class ConnectionDetailsPanel extends javax.swing.JPanel {
	private static final String moduleVersion = "1.0";
	private javax.swing.JPanel ivjbuttonPanel = null;
	private java.awt.FlowLayout ivjbuttonPanelFlowLayout = null;
	private javax.swing.JPanel ivjcentrePanel = null;
	private javax.swing.JButton ivjclearButton = null;
	private javax.swing.JButton ivjshutdownButton = null;
	private javax.swing.JButton ivjcaptionButton = null;

	protected javax.swing.border.TitledBorder myborder = null;

	/**
	 * Dispatches by comparing the event source with the buttons. Once a getter has built its
	 * button it returns that same instance, so the identity comparison matches.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == ConnectionDetailsPanel.this.getclearButton())
				connEtoC1(e);
			if (e.getSource() == ConnectionDetailsPanel.this.getshutdownButton())
				connEtoC2(e);
			if (e.getSource() == ConnectionDetailsPanel.this.getcaptionButton())
				connEtoC4(e);
		};
	};
	private javax.swing.JScrollPane ivjJScrollPane1 = null;
	IvjEventHandler ivjEventHandler = new IvjEventHandler();

	private javax.swing.JTextPane ivjJTextPane1 = null;
	/**
	 * Five colours are shared by up to maxSources sources, so sources 5 apart get the same colour.
	 * The last entry is also used for shutdown messages.
	 */
	protected static java.awt.Color[] colors = {
		java.awt.Color.blue, 
		java.awt.Color.red,
		java.awt.Color.magenta,
		java.awt.Color.darkGray,
		java.awt.Color.black};

	protected static SimpleAttributeSet[] sa = new SimpleAttributeSet[colors.length];
	static {
		for (int i = 0; i<colors.length; i++) {
			sa[i] = new SimpleAttributeSet();
			StyleConstants.setForeground(sa[i], colors[i]);
		}
	}
	private javax.swing.JPanel ivjcheckBoxPanel = null;
	private java.awt.GridLayout ivjcheckBoxPanelGridLayout = null;
	/** how many senders does this display */
	private int numSources = 0;
	protected javax.swing.JCheckBox[] checkBoxes = null;
	/** The maximum number of senders (equal to the number of sender checkboxes created).
	 */
	public static final int maxSources = 10; 
	/**
	 * Only this constructor calls initialize(). The others leave the panel without children,
	 * checkboxes or border, so appendText and setNumSources cannot be used on them.
	 */
	public ConnectionDetailsPanel() {
		super();
		initialize();
	}
	/**
	 * @param layout java.awt.LayoutManager
	 */
	public ConnectionDetailsPanel(java.awt.LayoutManager layout) {
		super(layout);
	}
	/**
	 * @param layout java.awt.LayoutManager
	 * @param isDoubleBuffered boolean
	 */
	public ConnectionDetailsPanel(java.awt.LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}
	/**
	 * @param isDoubleBuffered boolean
	 */
	public ConnectionDetailsPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}
	/**
	 * this is the entry point for any data arriving. It will check if the checkbox 
	 * attached to the indicated source is
	 * checked and if so, append the text to the JTextPane
	 */
	public void appendText (String text, int source) {
		// Sources from numSources on are dropped. The index must also lie within 0..maxSources-1
		// for the checkbox lookup below.
		if (source>=numSources)
			return;
		if (!checkBoxes[source].isSelected()) {
			return;
		}
		final Document d = getJTextPane1().getDocument();
		// This uses the same modulo as the checkbox colours, so text matches its checkbox: source
		// 7 uses sa[2], magenta.
		final SimpleAttributeSet s = sa[source % sa.length];
		// The insert is posted to the Swing event thread, so any thread may append. The length is
		// read when the task runs, so texts land in posting order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int pos = d.getLength();
				try {
					d.insertString(pos, text, s);
				}
				catch (BadLocationException e) {
					System.out.println("oops : " + e); // FIXXXX Exception
				}
			}
		}
		);
	}
	
	/**
	 * The text is preselected so that typing replaces the old caption. Cancel or closing the
	 * dialog leaves the caption unchanged.
	 */
	public void captionButton_ActionPerformed(
		java.awt.event.ActionEvent actionEvent) {
		JLabel promptLabel = new JLabel("Enter new caption");
		JTextField newCaptionText = new JTextField (getTitle());
		newCaptionText.setSelectionStart(0);
		newCaptionText.setSelectionEnd (newCaptionText.getText().length());
		JPanel jp = new JPanel (new GridLayout(2,1));
		jp.add (promptLabel);
		jp.add (newCaptionText);
		int result = JOptionPane.showConfirmDialog(this, jp, "Change caption", JOptionPane.OK_CANCEL_OPTION);
		if (result != JOptionPane.OK_OPTION)
			return;	// OK not selected
		setTitle(newCaptionText.getText());
		revalidate();
		repaint();
	}
	protected void clearButton_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		// This runs on the event thread. Appends already posted by appendText but not yet run
		// still show up after the clear.
		synchronized (this) {
			getJTextPane1().setText("");
		}
	}
	/**
	 * These wrappers catch every Throwable from a handler and only print it, so a failure never
	 * leaves the listener.
	 */
	private void connEtoC1(java.awt.event.ActionEvent arg1) {
		try {
			clearButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connEtoC2(java.awt.event.ActionEvent arg1) {
		try {
			shutdownButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connEtoC4(java.awt.event.ActionEvent arg1) {
		try {
			captionButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/**
	 * Return the buttonPanel property value.
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getbuttonPanel() {
		if (ivjbuttonPanel == null) {
			try {
				// The field is set before the add calls, so the nested getbuttonPanel() calls
				// return it instead of recursing.
				ivjbuttonPanel = new javax.swing.JPanel();
				ivjbuttonPanel.setName("buttonPanel");
				ivjbuttonPanel.setLayout(getbuttonPanelFlowLayout());
				getbuttonPanel().add(getcaptionButton(), getcaptionButton().getName());
				getbuttonPanel().add(getclearButton(), getclearButton().getName());
				getbuttonPanel().add(getshutdownButton(), getshutdownButton().getName());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjbuttonPanel;
	}
	/**
	 * Return the buttonPanelFlowLayout property value.
	 * @return java.awt.FlowLayout
	 */
	private java.awt.FlowLayout getbuttonPanelFlowLayout() {
		java.awt.FlowLayout ivjbuttonPanelFlowLayout = null;
		try {
			/* Create part */
			ivjbuttonPanelFlowLayout = new java.awt.FlowLayout();
			ivjbuttonPanelFlowLayout.setHgap(20);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		};
		return ivjbuttonPanelFlowLayout;
	}
	/**
	 * Return the captionButton property value.
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getcaptionButton() {
		if (ivjcaptionButton == null) {
			try {
				ivjcaptionButton = new javax.swing.JButton();
				ivjcaptionButton.setName("captionButton");
				ivjcaptionButton.setToolTipText("Change the caption for this frame");
				ivjcaptionButton.setText("Change caption");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjcaptionButton;
	}
	/**
	 * Return the centrePanel property value.
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getcentrePanel() {
		if (ivjcentrePanel == null) {
			try {
				ivjcentrePanel = new javax.swing.JPanel();
				ivjcentrePanel.setName("centrePanel");
				ivjcentrePanel.setLayout(new java.awt.BorderLayout());
				getcentrePanel().add(getJScrollPane1(), "Center");
				getcentrePanel().add(getcheckBoxPanel(), "South");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjcentrePanel;
	}
	/**
	 * Return the checkBoxPanel property value.
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getcheckBoxPanel() {
		if (ivjcheckBoxPanel == null) {
			try {
				ivjcheckBoxPanel = new javax.swing.JPanel();
				ivjcheckBoxPanel.setName("checkBoxPanel");
				ivjcheckBoxPanel.setLayout(getcheckBoxPanelGridLayout());
				// Checkboxes are only created here, not added; setNumSources puts them in the
				// panel. Their colours follow sa, e.g. "Source 6" is red like sa[1].
				if (checkBoxes == null) {
					// instantiate the checkboxes
					checkBoxes = new javax.swing.JCheckBox[maxSources];
					for (int i=0; i<maxSources; i++) {
						checkBoxes[i] =
							new javax.swing.JCheckBox("Source "+i);
						checkBoxes[i].setForeground (colors[i%colors.length]);
					}
				}
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjcheckBoxPanel;
	}
	/**
	 * Return the checkBoxPanelGridLayout property value.
	 * @return java.awt.GridLayout
	 */
	private java.awt.GridLayout getcheckBoxPanelGridLayout() {
		java.awt.GridLayout ivjcheckBoxPanelGridLayout = null;
		try {
			/* Create part */
			ivjcheckBoxPanelGridLayout = new java.awt.GridLayout(1, 0);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		};
		return ivjcheckBoxPanelGridLayout;
	}
	/**
	 * Return the clearButton property value.
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getclearButton() {
		if (ivjclearButton == null) {
			try {
				ivjclearButton = new javax.swing.JButton();
				ivjclearButton.setName("clearButton");
				ivjclearButton.setToolTipText("Clears all the text in the window");
				ivjclearButton.setText("Clear");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjclearButton;
	}
	/**
	 * Return the JScrollPane1 property value.
	 * @return javax.swing.JScrollPane
	 */
	private javax.swing.JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new javax.swing.JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				ivjJScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				getJScrollPane1().setViewportView(getJTextPane1());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}
	/**
	 * Return the JTextPane1 property value.
	 * @return javax.swing.JTextPane
	 */
	private javax.swing.JTextPane getJTextPane1() {
		if (ivjJTextPane1 == null) {
			try {
				ivjJTextPane1 = new javax.swing.JTextPane();
				ivjJTextPane1.setName("JTextPane1");
				ivjJTextPane1.setFont(new java.awt.Font("monospaced", java.awt.Font.PLAIN, 12));
				ivjJTextPane1.setBounds(0, 0, 11, 6);
				ivjJTextPane1.setEditable(true);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJTextPane1;
	}
	/**
	 * 	The titled border drawn around this panel.
	 */
	private TitledBorder myBorder = null;
	protected
	javax.swing.border.TitledBorder getMyBorder() {
		// The title is a placeholder until setTitle is called. The border is built on first use,
		// so getTitle and setTitle work before it is installed.
		if (myBorder == null) {
			EtchedBorder b = new EtchedBorder (EtchedBorder.RAISED);
			myBorder = new TitledBorder (b, " Connection #x from y ");
			myBorder.setTitleColor (Color.black);
			myBorder.setTitleJustification(TitledBorder.CENTER);
		}
		return myBorder;
	}
	/**
	 * Return the shutdownButton property value.
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getshutdownButton() {
		if (ivjshutdownButton == null) {
			try {
				ivjshutdownButton = new javax.swing.JButton();
				ivjshutdownButton.setName("shutdownButton");
				ivjshutdownButton.setToolTipText("Shuts down this connection");
				ivjshutdownButton.setText("Shutdown");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjshutdownButton;
	}

	/**
	 * Retrieve the text for the appropriate checkbox (to right, number is source number)
	 */
	public String getSourceName (int index) {
		// Gives null for an index outside 0..maxSources-1 or before the checkboxes exist.
		try {
			return checkBoxes[index].getText();
		} catch (Exception e) {
			return null;
		}
	}
	public String getTitle() {
		return getMyBorder().getTitle();
	}
	/**
	 * Called whenever the part throws an exception.
	 * @param exception java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
		System.out.println("--------- UNCAUGHT EXCEPTION ---------");
		exception.printStackTrace(System.out);
	}
	/**
	 * Initializes connections
	 */
	private void initConnections() throws java.lang.Exception {
		getclearButton().addActionListener(ivjEventHandler);
		getshutdownButton().addActionListener(ivjEventHandler);
		getcaptionButton().addActionListener(ivjEventHandler);
	}
	/**
	 * Initializes the class.
	 */
	private void initialize() {
		try {
			setName("ConnectionDetailsPanel");
			setLayout(new java.awt.BorderLayout());
			setSize(602, 409);
			add(getcentrePanel(), "Center");
			add(getbuttonPanel(), "South");
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// This is outside the try, so the border is installed even when building the children
		// failed.
		setBorder (getMyBorder());
	}
	/**
	 * main entrypoint - starts the part when it is run as an application
	 * @param args java.lang.String[]
	 */
	public static void main(java.lang.String[] args) {
		try {
			javax.swing.JFrame frame = new javax.swing.JFrame();
			ConnectionDetailsPanel aConnectionDetailsPanel;
			aConnectionDetailsPanel = new ConnectionDetailsPanel();
			frame.setContentPane(aConnectionDetailsPanel);
			// Insets are known only once the frame is shown. They are then added so the content
			// keeps 602 x 409, e.g. insets of 30 on top and 4 elsewhere give 610 x 443.
			frame.setSize(aConnectionDetailsPanel.getSize());
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					System.exit(0);
				}
			});
			frame.show();
			java.awt.Insets insets = frame.getInsets();
			frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top + insets.bottom);
			frame.setVisible(true);
		} catch (java.lang.Throwable exception) {
			System.err.println("Exception occurred in main() of javax.swing.JPanel");
			exception.printStackTrace(System.out);
		}
	}
	
	/** Set the number of connection sources, showing and selecting one checkbox
	 * per source (at most maxSources).
	 */
	public void setNumSources (int numSources) {
		// Counts above maxSources are cut to 10. A negative count adds no checkbox and, through
		// appendText's check, drops every source.
		if (numSources > maxSources) {
			// no more checkboxes
			numSources = maxSources;
		}
		// Every checkbox shown so far is removed before the new count is added, so each is in the
		// panel once. Removing one that is not there does nothing.
		for (int i=0; i<this.numSources; i++) {
			getcheckBoxPanel().remove (checkBoxes[i]);
		}
		this.numSources = numSources;
		for (int i=0; i<numSources; i++) {
			getcheckBoxPanel().add (checkBoxes[i]);
			checkBoxes[i].setSelected(true);
		}
		getcentrePanel().revalidate();
		getcentrePanel().repaint();
	}
	
	/** Set the text to display on a selected checkbox.
	 */
	public void setSourceName (int number, String name) {
		// Out-of-range numbers are ignored.
		if (number < 0 || number >= maxSources)
			return;
		checkBoxes[number].setText(name);
	}
	
	/** Sets the title to appear on the border of this window
	 */
	public void setTitle (String title) {
		getMyBorder().setTitle (title);
	}
	
	/**
	 * Called when the shutdown method is needed
	 */
	public void shutdown (final String message) {
		// May be called from any thread; all UI changes run later on the event thread. The message
		// uses the last colour, black.
		final Document d = getJTextPane1().getDocument();
		final SimpleAttributeSet s = sa[sa.length-1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The new label switches shutdownButton_ActionPerformed into remove mode, since it
				// compares the label with "shutdown" ignoring case.
				getshutdownButton().setText ("Remove");
				getshutdownButton().setToolTipText("Remove this tab");
				getclearButton().setEnabled(false);
				String inactive = "Inactive :";
				// The prefix is added only once, so repeated calls leave the title as it is.
				if (!getTitle().startsWith(inactive)) {
					setTitle (inactive+getTitle());
				}
				if (message != null) {
					int pos = d.getLength();
					try {
						d.insertString(pos, message, s);
					}
					catch (BadLocationException e) {
						System.out.println("oops : " + e); // FIXXXX
					}
				}
				revalidate();
				repaint();
			}
		}
		);	
	}
	/**
	 * Acts by button label: "Shutdown" stops tws and drops the reference; any other label removes
	 * the panel from its parent. tws must be set before the first press.
	 */
	public void shutdownButton_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		// reaching this method means that the shutdown button was pressed
		if (getshutdownButton().getText().equalsIgnoreCase("shutdown")) {
			// i'm in the "shutdown" mode, go ahead 
			tws.shutdown();
			tws = null;
		} else {
			// i'm in the "remove" mode
			Container c = getParent();
			c.remove(this);
		}
	}
	public TwowaySnooper tws = null;
}
