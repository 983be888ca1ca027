package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Decoder for RFC1006, which detects complete TPKTs in the binary
 *  streams it receives, and decodes the TPDUs they carry.
 *  @see Decoder
 */
public class RFC1006Decoder extends ASN1Decoder
{
   private static String moduleVersion = "1.0";

   /** logging utility
    */
   private static Logger logger = PrinoniaLogHandler.getLogger();

   /** Set to true when an incomplete TSDU is encountered,
    *  cleared upon reassembly; see checkForCompleteMessage()
    */
   private boolean splitUserData = false;

   /** Cache for user data from split TSDUs; see checkForCompleteMessage()
    */
   private ByteArrayOutputStream asn1Stream = null;

   /** flag for the "Show User Data as ASN.1" option
    */
   protected static boolean optDecodeMessageAsAsn1   = true;

   /**
    * Static, so every instance shares one panel, and the options are global.
    */
   private static JPanel optionsPanel;

   /** flag for the "Show TPKT headers" option
    */
   protected static boolean optShowTpktHeaders       = false;

   /** flag for the "Dump User Data in Hex" option
    */
   protected static boolean optDecodeMessageAsHex    = false;

   /** flag for the "Show TPDU headers" option
    */
   protected static boolean optShowTPDUHeaders       = true;

   public RFC1006Decoder()
   {
      asn1Stream= new ByteArrayOutputStream();
   }

   /** Decodes every complete TPKT held in the cache, leaving any
    *  incomplete remainder there. The data is assumed to use RFC1006
    *  encapsulation; other data gives unpredictable output.
    */
   protected void checkForCompleteMessage()
   {
      boolean doneHeader = false;

      // A TPKT header is 4 bytes: version, a reserved byte, and a 16-bit big-endian length that
      // includes the header. For example, 03 00 00 1f gives a packet length of 31 carrying 27
      // bytes of TPDU.
      while(cache.size() >= 4)
      {
         byte[] message = cache.toByteArray();

         int packetLength = (message[2]&255)*256;

         packetLength = packetLength+ (message[3]&255);

         // A length below the header size cannot frame a packet. The whole cache is discarded
         // rather than resynchronised.
         if(packetLength < 4)
         {
            displayMessage("\n  Invalid TPKT packet length : "+ packetLength+ "\n");
            logger.info("RFC1006 decoder got invalid TPKT packet length : "+ packetLength);
            cache.reset();
            return;
         }

         // The partial packet stays in the cache until more bytes arrive.
         if(message.length < packetLength)
         {
            return; // incomplete
         }

         // The timestamp header is printed once per call, even when several TPKTs are decoded.
         if(!doneHeader)
         {
            displayMessage("\n\n"+ getTimestamp()+ " : "+ decoderName+ "\n");
            doneHeader = true;
         }

         if(optShowTpktHeaders)
         {
            displayMessage("TPKT version  = "+ (message[0]&255));
            displayMessage("; packet length = "+ packetLength +" (0x"+
                                                 Integer.toHexString(packetLength)+ ")\n");
         }

         try
         {
            TPDU tpdu = new TPDU(message, 4, packetLength -4);

            if(optShowTPDUHeaders)
            {
               displayMessage(tpdu.formatHeader("  "));
            }
            else
            {
               displayMessage("  TPDU type : "+ tpdu.getTpduName()+ "\n");
            }

            // ER, DR, CC and CR are reported as carrying no SPDUs. DT is the only type whose user
            // data is decoded, and other codes print only their header.
            switch(tpdu.getTpduCode())
            {
               case TPDU.ER:
               case TPDU.DR:
               case TPDU.CC:
               case TPDU.CR:
                  displayMessage("\n  This type of TPDU contains no SPDUs in class 0\n");
                  break;

               case TPDU.DT:
               {
                  try
                  {
                     // The first TPDU of a TSDU is parsed for SPDUs, and its user info seeds
                     // asn1Stream. Continuation TPDUs append their raw user data.
                     if(splitUserData == false)
                     {
                        displayMessage("\n  The TPDU's TSDU contains the following SPDUs..\n");

                        // A new TSDU starts, so an earlier TSDU's user info is not shown again.
                        asn1Stream.reset();

                        byte[] userData = tpdu.getUserData();

                        if(userData != null)
                        {
                           TSDU tsdu = new TSDU(userData);
                           displayMessage(tsdu.formatContents("    "));

                           byte[] userInfo = tsdu.getUserInfo();

                           if(userInfo != null)
                           {
                              asn1Stream.write(userInfo);
                           }
                        }
                     }
                     else
                     {
                        byte[] userData = tpdu.getUserData();

                        displayMessage("      -- continuation TPDU with "+
                                       userData.length+ " (0x"+ Integer.toHexString(userData.length)+
                                       ") bytes\n");

                        asn1Stream.write(userData);
                     }

                     // Split state lives in splitUserData and asn1Stream across calls, so one
                     // instance must serve only one direction.
                     if(!tpdu.isEOT())
                     {
                        // incomplete TPDU, waiting for rest..
                        splitUserData = true;
                     }
                     else
                     {
                        // complete TPDU has arrived..
                        splitUserData = false;

                        byte[] fullMessage = asn1Stream.toByteArray();

                        // Payloads of 0 or 1 bytes are not decoded. decodeTLV is given the last
                        // index, so 10 bytes pass 0 to 9.
                        if(fullMessage.length > 1)
                        {
                           if(optDecodeMessageAsAsn1)
                           {
                              displayMessage("      Decoding user info as ASN.1 :\n");

                              displayMessage(ASN1Decoder.decodeTLV(fullMessage, 0,
                                                   fullMessage.length-1, 8));
                           }

                           if(optDecodeMessageAsHex)
                           {
                              displayMessage("      Dumping user info in Hex :\n");

                              displayMessage(HexDecoder.hexify(fullMessage, "        "));
                           }
                        }
                     }
                  }
                  catch(Exception e)
                  {
                     // A user-data error is reported inline, and the remaining packets are still
                     // processed.
                     displayMessage("\n  Unable to decode user data for TSDU : "+ e+ "\n");
                  }

                  break;
               }
               default:
               {
                  break;
               }
            }
         }
         catch(ConformanceException | ArrayIndexOutOfBoundsException e)
         {
            // The packet is still consumed after a ConformanceException or a TPDU header longer
            // than the packet.
            displayMessage("  "+ e+ "\n");
            logger.info("RFC1006 decoder got : "+ e);
         }

         displayMessage("\n");

         // Drops the decoded packet and keeps the rest for the next pass. For example, 40 cached
         // bytes with a length of 31 leave 9.
         cache.reset();

         if(packetLength < message.length)
         {
            cache.write(message, packetLength, message.length- packetLength);
         }
      }
   }

   public int getDefaultPort()
   {
      // RFC1006 uses TCP port 102.
      return 102;
   }

   public String getName()
   {
      return "RFC1006 Decoder";
   }

   public synchronized JPanel getOptionsPanel()
   {
      if(optionsPanel != null)
      {
         return optionsPanel;
      }

      // Handlers write static options, so a change applies to all instances from the next packet
      // onward.
      JCheckBox cb1 = new JCheckBox(" Show TPKT headers");
      cb1.setSelected(optShowTpktHeaders);

      cb1.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            optShowTpktHeaders = cb1.isSelected();
         }
      } );

      JCheckBox cb4 = new JCheckBox(" Show TPDU headers");
      cb4.setSelected(optShowTPDUHeaders);

      cb4.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            optShowTPDUHeaders = cb4.isSelected();
         }
      } );

      JCheckBox cb2 = new JCheckBox(" Show User Data as ASN.1");
      cb2.setSelected(optDecodeMessageAsAsn1);

      cb2.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            optDecodeMessageAsAsn1 = cb2.isSelected();
         }
      } );

      JCheckBox cb3 = new JCheckBox(" Dump User Data in Hex");
      cb3.setSelected(optDecodeMessageAsHex);

      cb3.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            optDecodeMessageAsHex = cb3.isSelected();

            // Turning this on switches the shared HexDecoder style for all hex output. Turning it
            // off does not restore the previous style.
            if(optDecodeMessageAsHex)
            {
               HexDecoder.setDumpStyle(HexDecoder.DS_X500DUMP);
            }
         }
      } );

      // A 2x2 grid filled row by row in the order the boxes are added.
      optionsPanel = new JPanel(new GridLayout(2,2));

      optionsPanel.add(cb1);
      optionsPanel.add(cb4);
      optionsPanel.add(cb2);
      optionsPanel.add(cb3);

      return optionsPanel;
   }

   /** Returns the module version as a string
    */
   public String getVersion()
   {
      return moduleVersion;
   }
}
