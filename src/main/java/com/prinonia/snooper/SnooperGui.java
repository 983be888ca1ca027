package com.prinonia.snooper;

import com.prinonia.util.Dates;
import com.prinonia.util.PrinoniaLogHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 *  The main GUI component for the Snooper program. This is a simple Swing
 *  application with nothing really worthy of note - though the code may be of
 *  some help if learning Swing.
 *
 *  Note that the strings for names of various things and tooltips could be
 *  extracted into a properties file if you were so inclined.
 */
public class SnooperGui extends JPanel {

   /**
    * The version part of getVersion's result, after the leading "v".
    */
   private static final String moduleVersion = "2.0-1";

   //
   // Components accessable by the methods of the class.
   //
   private static Logger logger = PrinoniaLogHandler.getLogger();
   private JPanel ivjcenterPanel = null;
   private JComboBox ivjdecoderCombo = null;
   private JLabel ivjJLabel1 = null;
   private JLabel ivjJLabel2 = null;
   private JLabel ivjJLabel3 = null;
   private JLabel ivjJLabel4 = null;
   private JTextField ivjlistenPortTextField = null;
   private JPanel ivjnorthPanel = null;
   private JTextField ivjserverNameTextField = null;
   private JTextField ivjserverPortTextField = null;
   private JButton ivjstartStopButton = null;

   //
   // The decoder classes offered in the decoder combo box; the index in the
   // combo box is the index into this array.
   //
   private static Class[] decoders = {HexDecoder.class,
                                      ASN1Decoder.class,
                                      LDAPDecoder.class,
                                      SSLDecoder.class,
                                      RFC1006Decoder.class
                                     };

   /**
    * One handler serves both the start/stop button and the decoder combo box.
    */
   IvjEventHandler ivjEventHandler = new IvjEventHandler();

   //
   // Components created by the program rather than under interactive design
   //
   /** True if I'm actually snooping */
   private boolean snoopIsRunning = false;

   private JTabbedPane ivjJTabbedPane1 = null;

   /** The proxy used by a running snoop. */
   protected CDPProxy proxy = null;
   private JPanel ivjcenterInputPanel = null;
   private JPanel ivjciInput = null;
   private GridLayout ivjciInputGridLayout = null;
   private JPanel ivjciLabels = null;
   private GridLayout ivjciLabelsGridLayout = null;
   private JPanel ivjeastInputPanel = null;
   private JPanel ivjeiInput = null;
   private GridLayout ivjeiInputGridLayout = null;
   private JPanel ivjeiLabels = null;
   private GridLayout ivjeiLabelsGridLayout = null;
   private JPanel ivjinputPanel = null;
   private GridLayout ivjeastInputPanelGridLayout = null;
   private JPanel ivjoptionsPanel = null;

   /** Panel where the options for the decoder will be placed */
   protected JPanel decoderOptionsPanel = null;
   private JPanel ivjsouthPanel = null;
   private JPanel ivjstartStopButtonPanel = null;
   private JPanel ivjstatusPanel = null;
   private JLabel ivjsnoopingLabel = null;

   /** Thread used to animate the title bar and status label while snooping */
   private Thread animatorThread = null;


   /* The frame this object is in (for updating the title bar) */
   private JFrame parentFrame = null;

   /* The frame's own title, put back when an animation ends */
   private String parentCaption = null;

   //
   // For the animation when snooping running.
   //

   /** Caption text scrolled through the title bar while snooping */
   public static final String myClassName = "SnooperGUI";
   private JLabel ivjfillerLabel = null;

   /** The version, with the build date if known */
   private String versionString = null;

   /**
    *  Wrapper for all events that happen on this panel (well, except closing),
    *  keeping the event handling separate from the rest of the panel.
    */
   class IvjEventHandler implements ActionListener {

      /**
       * Sources are compared by identity. The lazy getters return the same instance on every call
       * once it is created.
       */
      public void actionPerformed(ActionEvent e) {
         if (e.getSource() == SnooperGui.this.getstartStopButton())
            startStopButtonConnection(e);
         if (e.getSource() == SnooperGui.this.getdecoderCombo())
            connEtoC1(e);
      }
   }

   /**
    *  Creates the panel and builds its components.
    */
   public SnooperGui() {
      super();
      initialize();
   }

   /**
    *  Passes decoder combo box selections on, reporting any exception.
    */
   private void connEtoC1(ActionEvent arg1) {
      try {
         decoderCombo_ActionPerformed(arg1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
   }

   /**
    *  Set up the thread that scrolls the caption in the title bar of the parent
    *  frame while snooping, restoring the original caption when it stops.
    */
   private void createAnimator() {
      //
      // Get the original caption of the parent frame and work out the
      // mottled version to be displayed during an animation
      //
      String labelText = "        ";
      String emptyText = labelText;
      String temp = "";
      // Read once, before the first animation, as a later animator may start while the title
      // still scrolls; this caption is put back when the animation ends.
      // With no parent frame it stays empty and the title is never touched.
      if (parentFrame != null && parentCaption == null)
         parentCaption = parentFrame.getTitle();
      if (parentCaption != null)
         temp = parentCaption;
      final String originalCaption = temp;

      // Interrupting wakes the old thread from its sleep and makes it return. Its finally block
      // then queues the restore of the caption it saved.
      if (animatorThread != null) {                                      // Purge any existing thread
         if (animatorThread.isAlive())
            animatorThread.interrupt();
         animatorThread = null;
      }
      animatorThread = new Thread(new Runnable() {

         public void run() {
            try {
               String tempCaption;
               int offset = 0;
               // The do-while always draws at least one frame. The flag is checked only after each
               // 200 ms sleep, so a stop can take up to that long to show.
               do {
                  tempCaption = labelText;
                  // Keeps capOffset in 0..length-1 so both substring calls stay in range.
                  int capOffset = offset % SnooperGui.myClassName.length();
                  // The status label is always set to blank spaces here; only the title bar text
                  // moves.
                  String tempLabel = emptyText;
                  // Rotates the name left by capOffset characters. With "SnooperGUI" (10
                  // characters) and offset 3 this gives "operGUISno". The cycle repeats every 10
                  // ticks, which is 2 seconds at 200 ms per tick.
                  tempCaption = SnooperGui.myClassName.substring(capOffset, SnooperGui.myClassName.length()) + SnooperGui.myClassName.substring(0, capOffset);
                  tempCaption += " " + getVersion();
                  // tempCaption and tempLabel are reassigned, so the Runnable below can't capture
                  // them. These fresh final copies give it one fixed value per tick.
                  final String newLabel = tempLabel;                 // Local variables needed !!!!
                  final String newCaption = tempCaption;
                  // Swing components are changed on the event dispatch thread, not from this
                  // background thread.
                  SwingUtilities.invokeLater(new Runnable() {

                     public void run() {
                        if (parentFrame != null)
                           parentFrame.setTitle(newCaption);
                        getsnoopingLabel().setText(newLabel);
                     }
                  });
                  offset++;
                  try {
                     Thread.sleep(200);
                  } catch (InterruptedException e) {
                     // An interrupt ends the animation at once; the finally block still restores
                     // the caption.
                     return;
                  }
               } while (snoopIsRunning);
            } finally {
               // Runs on both exits, interrupt or flag cleared. The restore is queued to the event
               // dispatch thread like every other Swing update here.
               SwingUtilities.invokeLater(new Runnable() {

                  public void run() {
                     getsnoopingLabel().setText("          ");         // Clear any mottles

                     if (parentFrame != null)
                        parentFrame.setTitle(originalCaption);
                     revalidate();
                     repaint();
                  }
               });
            }
         }
      });
      animatorThread.setPriority(Thread.MIN_PRIORITY); // Non-critical
      animatorThread.setDaemon(true);  // Don't keep the program alive
      animatorThread.start();
   }

   /**
    *  The user has changed the type of decoder selected, so make sure the
    *  options that are relevant are shown in the options panel.
    */
   public void decoderCombo_ActionPerformed(ActionEvent actionEvent) {
      showDecoderOptions();
   }

   /**
    *  Return the centerInputPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getcenterInputPanel() {
      if (ivjcenterInputPanel == null) {
         try {
            ivjcenterInputPanel = new JPanel();
            ivjcenterInputPanel.setName("centerInputPanel");
            ivjcenterInputPanel.setLayout(new BorderLayout());
            // The field is assigned before these adds, so the getter calls here return it and
            // don't build a second panel.
            getcenterInputPanel().add(getciLabels(), "West");
            getcenterInputPanel().add(getciInput(), "Center");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjcenterInputPanel;
   }

   /**
    *  Return the centerPanel property value.
    *
    * @return javax.swing.JPanel :
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getcenterPanel() {
      if (ivjcenterPanel == null) {
         try {
            ivjcenterPanel = new JPanel();
            ivjcenterPanel.setName("centerPanel");
            ivjcenterPanel.setLayout(new BorderLayout());
            getcenterPanel().add(getJTabbedPane1(), "Center");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjcenterPanel;
   }

   /**
    *  Return the ciInput property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getciInput() {
      if (ivjciInput == null) {
         try {
            ivjciInput = new JPanel();
            ivjciInput.setName("ciInput");
            ivjciInput.setLayout(getciInputGridLayout());
            getciInput().add(getserverNameTextField(), getserverNameTextField().getName());
            getciInput().add(getdecoderCombo(), getdecoderCombo().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjciInput;
   }

   /**
    *  Return the ciInputGridLayout property value.
    *
    * @return java.awt.GridLayout
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private GridLayout getciInputGridLayout() {
      // This local shadows the field, so each call builds a new layout and the field stays null.
      // Zero rows means one row per component, in a single column.
      java.awt.GridLayout ivjciInputGridLayout = null;
      try {
         /* Create part */
         ivjciInputGridLayout = new java.awt.GridLayout(0, 1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      return ivjciInputGridLayout;
   }

   /**
    *  Return the ciLabels property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getciLabels() {
      if (ivjciLabels == null) {
         try {
            ivjciLabels = new JPanel();
            ivjciLabels.setName("ciLabels");
            ivjciLabels.setLayout(getciLabelsGridLayout());
            getciLabels().add(getJLabel1(), getJLabel1().getName());
            getciLabels().add(getJLabel4(), getJLabel4().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjciLabels;
   }

   /**
    *  Return the ciLabelsGridLayout property value.
    *
    * @return java.awt.GridLayout
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private GridLayout getciLabelsGridLayout() {
      java.awt.GridLayout ivjciLabelsGridLayout = null;
      try {
         /* Create part */
         ivjciLabelsGridLayout = new java.awt.GridLayout(0, 1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      return ivjciLabelsGridLayout;
   }

   /**
    *  Return the decoderCombo property value.
    *
    * @return javax.swing.JComboBox
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JComboBox getdecoderCombo() {
      if (ivjdecoderCombo == null) {
         try {
            ivjdecoderCombo = new JComboBox<>();
            ivjdecoderCombo.setName("decoderCombo");
            ivjdecoderCombo.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 14));
            //
            // Put the names of the decoders into the combo box. We can add
            // decoders quite easily (see comments involving the decoders
            // variable). We need an instance of a decoder here in order to get
            // its name, option panel, appropriate port number, etc. and so
            // use the decoders variable.
            //
            for (int i = 0; i < decoders.length; i++) {
               Class decoderClass = decoders[i];
               // Each decoder class needs an accessible no-argument constructor. This instance is
               // used only for its name and version.
               Decoder d = (Decoder) decoderClass.newInstance();
               // Shown as the name, two spaces, then the version.
               String fullName = d.getName() + "  " + d.getVersion();
               ivjdecoderCombo.addItem(fullName);
            }
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjdecoderCombo;
   }

   /**
    *  Return the decoderOptionsPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getdecoderOptionsPanel() {
      if (decoderOptionsPanel == null) {
         try {
            decoderOptionsPanel = new JPanel();
            decoderOptionsPanel.setName("decoderOptionsPanel");
            // With a null layout, anything added here must be positioned and sized by hand.
            decoderOptionsPanel.setLayout(null);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return decoderOptionsPanel;
   }

   /**
    *  Return the eastInputPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel geteastInputPanel() {
      if (ivjeastInputPanel == null) {
         try {
            ivjeastInputPanel = new JPanel();
            ivjeastInputPanel.setName("eastInputPanel");
            ivjeastInputPanel.setLayout(geteastInputPanelGridLayout());
            geteastInputPanel().add(geteiLabels(), geteiLabels().getName());
            geteastInputPanel().add(geteiInput(), geteiInput().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjeastInputPanel;
   }

   /**
    *  Return the eastInputPanelGridLayout property value.
    *
    * @return java.awt.GridLayout
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private GridLayout geteastInputPanelGridLayout() {
      // Zero rows and two columns, so the labels panel and the inputs panel sit side by side.
      java.awt.GridLayout ivjeastInputPanelGridLayout = null;
      try {
         /* Create part */
         ivjeastInputPanelGridLayout = new java.awt.GridLayout(0, 2);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      return ivjeastInputPanelGridLayout;
   }

   /**
    *  Return the eiInput property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel geteiInput() {
      if (ivjeiInput == null) {
         try {
            ivjeiInput = new JPanel();
            ivjeiInput.setName("eiInput");
            ivjeiInput.setLayout(geteiInputGridLayout());
            geteiInput().add(getserverPortTextField(), getserverPortTextField().getName());
            geteiInput().add(getlistenPortTextField(), getlistenPortTextField().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjeiInput;
   }

   /**
    *  Return the eiInputGridLayout property value.
    *
    * @return java.awt.GridLayout
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private GridLayout geteiInputGridLayout() {
      java.awt.GridLayout ivjeiInputGridLayout = null;
      try {
         /* Create part */
         ivjeiInputGridLayout = new java.awt.GridLayout(0, 1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      return ivjeiInputGridLayout;
   }

   /**
    *  Return the eiLabels property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel geteiLabels() {
      if (ivjeiLabels == null) {
         try {
            ivjeiLabels = new JPanel();
            ivjeiLabels.setName("eiLabels");
            ivjeiLabels.setLayout(geteiLabelsGridLayout());
            geteiLabels().add(getJLabel2(), getJLabel2().getName());
            geteiLabels().add(getJLabel3(), getJLabel3().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjeiLabels;
   }

   /**
    *  Return the eiLabelsGridLayout property value.
    *
    * @return java.awt.GridLayout
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private GridLayout geteiLabelsGridLayout() {
      java.awt.GridLayout ivjeiLabelsGridLayout = null;
      try {
         /* Create part */
         ivjeiLabelsGridLayout = new java.awt.GridLayout(0, 1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      return ivjeiLabelsGridLayout;
   }

   /**
    *  Return the fillerLabel property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getfillerLabel() {
      if (ivjfillerLabel == null) {
         try {
            ivjfillerLabel = new JLabel();
            ivjfillerLabel.setName("fillerLabel");
            ivjfillerLabel.setFont(new java.awt.Font("monospaced", java.awt.Font.PLAIN, 12));
            ivjfillerLabel.setText("          ");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjfillerLabel;
   }

   /**
    *  Return the inputPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getinputPanel() {
      if (ivjinputPanel == null) {
         try {
            ivjinputPanel = new JPanel();
            ivjinputPanel.setName("inputPanel");
            ivjinputPanel.setLayout(new BorderLayout());
            getinputPanel().add(getcenterInputPanel(), "Center");
            getinputPanel().add(geteastInputPanel(), "East");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjinputPanel;
   }

   /**
    *  Return the JLabel1 property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getJLabel1() {
      if (ivjJLabel1 == null) {
         try {
            ivjJLabel1 = new JLabel();
            ivjJLabel1.setName("JLabel1");
            ivjJLabel1.setToolTipText("The name of the system where the server is running");
            ivjJLabel1.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 12));
            ivjJLabel1.setText("  Server Name : ");
            ivjJLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjJLabel1;
   }

   /**
    *  Return the JLabel2 property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getJLabel2() {
      if (ivjJLabel2 == null) {
         try {
            ivjJLabel2 = new JLabel();
            ivjJLabel2.setName("JLabel2");
            ivjJLabel2.setToolTipText("     The port number that the server is listening on");
            ivjJLabel2.setText("        Server Port : ");
            ivjJLabel2.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 12));
            ivjJLabel2.setEnabled(true);
            ivjJLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjJLabel2;
   }

   /**
    *  Return the JLabel3 property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getJLabel3() {
      if (ivjJLabel3 == null) {
         try {
            ivjJLabel3 = new JLabel();
            ivjJLabel3.setName("JLabel3");
            ivjJLabel3.setToolTipText("The port number that this program should listen on");
            ivjJLabel3.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 12));
            ivjJLabel3.setText("        Listen port  : ");
            ivjJLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjJLabel3;
   }

   /**
    *  Return the JLabel4 property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getJLabel4() {
      if (ivjJLabel4 == null) {
         try {
            ivjJLabel4 = new JLabel();
            ivjJLabel4.setName("JLabel4");
            ivjJLabel4.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 12));
            ivjJLabel4.setText("  Decoder type : ");
            ivjJLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjJLabel4;
   }

   /**
    *  Return the JTabbedPane1 property value.
    *
    * @return javax.swing.JTabbedPane
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JTabbedPane getJTabbedPane1() {
      if (ivjJTabbedPane1 == null) {
         try {
            ivjJTabbedPane1 = new JTabbedPane();
            ivjJTabbedPane1.setName("JTabbedPane1");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjJTabbedPane1;
   }

   /**
    *  Return the listenPortTextField property value.
    *
    * @return javax.swing.JTextField
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JTextField getlistenPortTextField() {
      if (ivjlistenPortTextField == null) {
         try {
            ivjlistenPortTextField = new JTextField();
            ivjlistenPortTextField.setName("listenPortTextField");
            ivjlistenPortTextField.setToolTipText("The port number that this program should listen on");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjlistenPortTextField;
   }

   /**
    *  Return the northPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getnorthPanel() {
      if (ivjnorthPanel == null) {
         try {
            ivjnorthPanel = new JPanel();
            ivjnorthPanel.setName("northPanel");
            ivjnorthPanel.setLayout(new BorderLayout());
            getnorthPanel().add(getinputPanel(), "Center");
            getnorthPanel().add(getsouthPanel(), "South");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjnorthPanel;
   }

   /**
    *  Return the optionsPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getoptionsPanel() {
      if (ivjoptionsPanel == null) {
         try {
            ivjoptionsPanel = new JPanel();
            ivjoptionsPanel.setName("optionsPanel");
            ivjoptionsPanel.setLayout(new BorderLayout());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjoptionsPanel;
   }

   /**
    *  Return the serverNameTextField property value.
    *
    * @return javax.swing.JTextField
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JTextField getserverNameTextField() {
      if (ivjserverNameTextField == null) {
         try {
            ivjserverNameTextField = new JTextField();
            ivjserverNameTextField.setName("serverNameTextField");
            ivjserverNameTextField.setToolTipText("The name of the system where the server is running");
            ivjserverNameTextField.setText("");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjserverNameTextField;
   }

   /**
    *  Return the serverPortTextField property value.
    *
    * @return javax.swing.JTextField
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JTextField getserverPortTextField() {
      if (ivjserverPortTextField == null) {
         try {
            ivjserverPortTextField = new JTextField();
            ivjserverPortTextField.setName("serverPortTextField");
            ivjserverPortTextField.setToolTipText("The port number that the server is listening on");
            ivjserverPortTextField.setText("");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjserverPortTextField;
   }

   /**
    *  Return the snoopingLabel property value.
    *
    * @return javax.swing.JLabel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JLabel getsnoopingLabel() {
      if (ivjsnoopingLabel == null) {
         try {
            ivjsnoopingLabel = new JLabel();
            ivjsnoopingLabel.setName("snoopingLabel");
            ivjsnoopingLabel.setFont(new java.awt.Font("monospaced", java.awt.Font.PLAIN, 12));
            ivjsnoopingLabel.setText("          ");
            ivjsnoopingLabel.setForeground(Color.red);
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjsnoopingLabel;
   }

   /**
    *  Return the southPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getsouthPanel() {
      if (ivjsouthPanel == null) {
         try {
            ivjsouthPanel = new JPanel();
            ivjsouthPanel.setName("southPanel");
            ivjsouthPanel.setLayout(new BorderLayout());
            getsouthPanel().add(getoptionsPanel(), "Center");
            getsouthPanel().add(getstatusPanel(), "South");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjsouthPanel;
   }

   /**
    *  Return the startStopButton property value.
    *
    * @return javax.swing.JButton
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JButton getstartStopButton() {
      if (ivjstartStopButton == null) {
         try {
            ivjstartStopButton = new JButton();
            ivjstartStopButton.setName("startStopButton");
            ivjstartStopButton.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
            ivjstartStopButton.setText("Start");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjstartStopButton;
   }

   /**
    *  Return the startStopButtonPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getstartStopButtonPanel() {
      if (ivjstartStopButtonPanel == null) {
         try {
            ivjstartStopButtonPanel = new JPanel();
            ivjstartStopButtonPanel.setName("startStopButtonPanel");
            ivjstartStopButtonPanel.setLayout(new java.awt.FlowLayout());
            getstartStopButtonPanel().add(getstartStopButton(), getstartStopButton().getName());
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjstartStopButtonPanel;
   }

   /**
    *  Return the statusPanel property value.
    *
    * @return javax.swing.JPanel
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private JPanel getstatusPanel() {
      if (ivjstatusPanel == null) {
         try {
            ivjstatusPanel = new JPanel();
            ivjstatusPanel.setName("statusPanel");
            ivjstatusPanel.setLayout(new BorderLayout());
            // The filler has the same 10 monospaced spaces as the status label on the east, so the
            // button stays centred.
            getstatusPanel().add(getfillerLabel(), "West");
            getstatusPanel().add(getstartStopButtonPanel(), "Center");
            getstatusPanel().add(getsnoopingLabel(), "East");
         } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
         }
      }
      return ivjstatusPanel;
   }

   /**
    *  Return a version string for this component (normally invoked from the
    *  class that is creating it to put it in the title bar).
    *
    * @return java.lang.String
    */
   public String getVersion() {
      // Built once and cached. Later calls, including one per animation tick, return the same
      // string.
      if (versionString != null)
         return versionString;
      // For example "v2.0-1", extended below with the build date or "build date unknown".
      versionString = "v" + moduleVersion;
      Class myClass = getClass();
      ClassLoader myClassLoader = myClass.getClassLoader();
      URL url = myClassLoader.getResource("com/prinonia/snooper/SnooperGui.class");
      // Only a class loaded from a jar gets a build date. A class loaded from a directory has a
      // "file:" URL and takes the else branch.
      if (url.toString().startsWith("jar:")) {
         // For "jar:file:/opt/s.jar!/com/prinonia/snooper/SnooperGui.class" the file part is
         // "file:/opt/s.jar!/com/prinonia/snooper/SnooperGui.class".
         String filename = url.getFile();
         int bang = filename.indexOf("!");
         // bang + 2 skips "!/", leaving the entry name "com/prinonia/snooper/SnooperGui.class".
         String className = filename.substring(bang + 2);
         String jarFileName = filename.substring(0, bang);
         // Drops the 5-character "file:" prefix, leaving "/opt/s.jar" to open.
         if (jarFileName.startsWith("file:"))
            jarFileName = jarFileName.substring(5);
         try (JarFile jf = new JarFile(jarFileName)) {
            ZipEntry ze = jf.getEntry(className);
            // The build date is the modification time stored for this class's entry in the jar.
            Date date = new Date(ze.getTime());
            versionString += " built at " + Dates.VMSDate(date);
         } catch (IOException e) {
            // A jar that can't be opened still yields a version, e.g. "v2.0-1 build date unknown".
            versionString += " build date unknown";
            logger.info("Can't get build date : " + e);
            logger.info("jarFileName = " + jarFileName);
            logger.info("classname   = " + className);
         }

      } else {
         versionString += " build date unknown";
         logger.info("Not running from jar file");
      }
      return versionString;
   }

   /**
    *  Handle any exception that I haven't heard about.
    *
    * @param exception java.lang.Throwable
    */
   private void handleException(java.lang.Throwable exception) {
      // Only prints the trace, and callers carry on. A getter that fails part-way therefore
      // returns a partly built component.
      System.out.println("--------- UNCAUGHT EXCEPTION ---------");
      exception.printStackTrace(System.out);
   }

   /**
    *  Initializes connections
    *
    * @exception java.lang.Exception
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private void initConnections() throws java.lang.Exception {
      getstartStopButton().addActionListener(ivjEventHandler);
      getdecoderCombo().addActionListener(ivjEventHandler);
   }

   /**
    *  Initialize the class.
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private void initialize() {
      try {
         setName("Snooper");
         setLayout(new BorderLayout());
         // The panel's initial size, which main also gives the frame.
         setSize(756, 497);
         add(getnorthPanel(), "North");
         add(getcenterPanel(), "Center");
         // Listeners are added only after every component exists, including the filled combo box.
         // Filling the combo box therefore fires no handler.
         initConnections();
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
      // Outside the try, so it runs even if building failed. It shows the first decoder's options
      // and fills in its default ports.
      showDecoderOptions();
      // Puts the button and inputs into the stopped state.
      makeUIConsistent();
   }

   /**
    *  The starting point to try out the component.
    */
   public static void main(String[] args) {
      // Any argument at all turns on INFO logging; with none, only warnings and above are logged.
      if (args.length != 0) {
         //
         // Produce fairly detailed output
         //
         logger.setLevel(Level.INFO);
      } else {
         //
         // Keep the regular output to the screen pretty quiet
         //
         logger.setLevel(Level.WARNING);
      }
      logger.log(Level.INFO, "SnooperGui is initializing");
      try {
         JFrame frame = new javax.swing.JFrame();
         SnooperGui aSnooperGui = new SnooperGui();
         // Must be set before snooping starts. The animator reads the frame when it is created, to
         // save and change the title.
         aSnooperGui.setParentFrame(frame);
         frame.setContentPane(aSnooperGui);
         // Set before the insets are known; corrected after the frame is shown.
         frame.setSize(aSnooperGui.getSize());
         frame.addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent e) {
               // Could do some tidying up here
               System.exit(0);
            }
         });
         // The same myClassName that the animator scrolls while snooping.
         frame.setTitle(SnooperGui.myClassName + " " + aSnooperGui.getVersion());
         frame.setLocation(200, 200);
         frame.show();
         // Insets are known only once the frame is shown, so the frame is grown by them
         // afterwards. This gives the content pane the panel's full 756x497. For example, insets
         // of 30 top and 4 on the other sides make the frame 764x531.
         Insets insets = frame.getInsets();
         frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top + insets.bottom);
         frame.setVisible(true);

      } catch (java.lang.Throwable exception) {
         System.err.println("Exception occurred in main() of javax.swing.JPanel");
         exception.printStackTrace(System.out);
      }
   }

   /**
    *  Main cleanup method when the server status changes. This details the
    *  colour of the start/stop button etc.
    */
   protected void makeUIConsistent() {
      //
      // Set the text on the start button
      //
      getstartStopButton().setText(snoopIsRunning ? "Abort connections and stop listening" : "Start listening for clients");
      // Every change of snoopIsRunning must be followed by a call here; the button text and colour
      // come only from that flag.
      getstartStopButton().setForeground(snoopIsRunning ? Color.red : new Color(0, 160, 0));
      //
      // When the pseudo-server is running, don't allow the various input boxes
      // to be altered.
      //
      getserverNameTextField().setEnabled(!snoopIsRunning);
      getserverPortTextField().setEnabled(!snoopIsRunning);
      getlistenPortTextField().setEnabled(!snoopIsRunning);
      getdecoderCombo().setEnabled(!snoopIsRunning);
   }

   /**
    *  Some UI stuff being done via the frame that hosts the GUI itself (e.g. the
    *  title bar) so we need to be able to get a reference to the frame so that
    *  the GUI itself can do it.
    *
    * @param frame javax.swing.JFrame
    */
   public void setParentFrame(javax.swing.JFrame frame) {
      parentFrame = frame;
   }

   /**
    *  The user has changed the decoder they want to use. This may mean twiddling
    *  with various options panels to get them in a sane state. This method is
    *  also called once the system is up and running to ensure it is in a sensible
    *  state ...
    */
   protected void showDecoderOptions() {
      //
      // Remove anything that was already there
      //
      getoptionsPanel().removeAll();
      // Cleared first so a decoder without options doesn't keep the previous decoder's titled
      // border.
      getoptionsPanel().setBorder(new EmptyBorder(0, 0, 0, 0));
      //
      // Get a reference to the current decoder.
      //
      int decoderId = getdecoderCombo().getSelectedIndex();
      // Relies on the combo box holding the decoders in array order.
      Class decoderClass = decoders[decoderId];
      try {
         //
         // Use this to suck out the GUI for the options panel and put it into our
         // options panel
         //
         Decoder d = (Decoder) decoderClass.newInstance();
         // This local shadows the decoderOptionsPanel field, which is left unchanged here.
         JPanel decoderOptionsPanel = d.getOptionsPanel();
         //
         // Put the options panel suitably customised into the space we have
         // created for it on this GUI
         //
         if (decoderOptionsPanel != null) {
            getoptionsPanel().add(decoderOptionsPanel, "Center");
            Border eb = new BevelBorder(BevelBorder.RAISED);
            TitledBorder tb = new TitledBorder(eb, d.getName() + " options");
            tb.setTitleColor(Color.blue);
            tb.setTitleJustification(TitledBorder.CENTER);
            getoptionsPanel().setBorder(tb);
         }
         //
         // Ponce around and make vague suggestions for a port number to use on the
         // server end of the input fields if these have not already been set by the
         // user
         //
         int defaultPort = d.getDefaultPort();
         // -1 means the decoder suggests no port. Fields are filled only when empty, so ports the
         // user typed, or filled in for an earlier decoder, survive a change of decoder.
         if (defaultPort != -1) {
            if (getserverPortTextField().getText().length() == 0)
               getserverPortTextField().setText(Integer.toString(defaultPort));
            if (getlistenPortTextField().getText().length() == 0)
               getlistenPortTextField().setText(Integer.toString(defaultPort));
         }
         //
         // If we can't create a decoder, then just leave the options panel empty.
         //
      } catch (InstantiationException | IllegalAccessException e) {
      }
      //
      // Refresh the display
      //
      invalidate();
      // Components were removed and maybe added, so the layout is redone and the panel repainted.
      validate();
      repaint();
   }

   /**
    *  Start snooping on a connection. We actually have all the necessary
    *  information at this time so can create the proxy server object to do all
    *  the work, start it running and then update the state of the start/stop
    *  button to indicate that.
    */
   protected void startSnooping() {
      // Start and stop share one button and follow the flag, so a call in the wrong state is a
      // programming error.
      if (snoopIsRunning)
         throw new RuntimeException("startSnooping called when snoop already running");
      // The name isn't checked here. A name that can't be resolved fails inside the proxy's try
      // below and is reported there.
      String serverName = getserverNameTextField().getText();
      int serverPort = -1;
      int listenPort = -1;
      try {
         // Empty or non-numeric text throws and is reported in a dialog. The range of the number
         // is not checked here.
         serverPort = Integer.parseInt(getserverPortTextField().getText());
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "Invalid information for server port : " + e, "Can't create snooper", JOptionPane.ERROR_MESSAGE);
         return;
      }
      try {
         listenPort = Integer.parseInt(getlistenPortTextField().getText());
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "Invalid information for listen port : " + e, "Can't create snooper", JOptionPane.ERROR_MESSAGE);
         return;
      }
      int decoder = getdecoderCombo().getSelectedIndex();
      Class decoderClass = decoders[decoder];
      try {
         proxy = new CDPProxy(InetAddress.getByName(serverName), serverPort, listenPort, getJTabbedPane1(), decoderClass);
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "Failed to create pseudo-server : " + e, "Can't create snooper", JOptionPane.ERROR_MESSAGE);
         return;
      }

      Thread t = new Thread(proxy);
      // Daemon, so a running proxy doesn't keep the program alive.
      t.setDaemon(true);
      t.start();
      // A thread counts as alive from start() until its run() returns, so this is false only if
      // the proxy thread has already finished; the UI then stays in its stopped state.
      snoopIsRunning = t.isAlive();       // The proxy thread tells us the status
      // Must come after snoopIsRunning is set: the animator draws one frame and then exits as soon
      // as it sees the flag false.
      createAnimator();
      // Disables the inputs so they keep showing the settings the running proxy was built with.
      makeUIConsistent();
   }

   /**
    *  User is pushing the start button, so we'll be doing something based on the
    *  contents of the fields on this panel.
    */
   public void startStopButton_Clicked(ActionEvent actionEvent) {
      if (snoopIsRunning)
         stopSnooping();
      else
         startSnooping();
   }

   /**
    *  Passes start/stop button clicks on, reporting any exception.
    */
   /* WARNING: THIS METHOD WILL BE REGENERATED. */
   private void startStopButtonConnection(ActionEvent arg1) {
      try {
         startStopButton_Clicked(arg1);
      } catch (java.lang.Throwable ivjExc) {
         handleException(ivjExc);
      }
   }

   /**
    *  Stop snooping: shut the proxy down and update the start/stop button.
    */
   protected void stopSnooping() {
      if (!snoopIsRunning)
         throw new RuntimeException("stopSnooping called when snoop not running");
      // proxy is the one set by the last successful startSnooping, since the flag becomes true
      // only after that.
      proxy.shutdown();
      // Clearing the flag also ends the animator loop at its next check, which restores the title.
      snoopIsRunning = false;
      makeUIConsistent();
   }
}
