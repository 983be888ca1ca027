/*
 * Renders byte arrays as text hex dumps and, as a decoder, writes a timestamped dump of each
 * received buffer to its output. All hexify overloads funnel into the four-argument form, which
 * picks one of two layouts from a single static dump style. Because the style is static, a change
 * through setDumpStyle or the options combo affects every instance and every static caller at
 * once. The options panel is built once and shared, and its combo is kept in step with the style
 * both ways.
 */
package com.prinonia.snooper;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HexDecoder extends Decoder
{
   private static final String moduleVersion = "1.0";

   /**
    * Current layout; only DS_CLASSIC and DS_X500DUMP are acted on, and these values double as the
    * combo item indices.
    */
   private static int optDumpStyle = 0;

   private static JPanel optionsPanel;

   public static final int DS_CLASSIC   = 0;

   public static final int DS_X500DUMP  = 1;

   private static JComboBox optionsCombo = null;

   public void decodeData(byte[] byteArray)
   {
      decodeData(byteArray, byteArray.length);
   }

   /**
    * Writes a header line, then the dump of the first length bytes from position 0; length must
    * not exceed the array size.
    */
   public synchronized void decodeData(byte[] byteArray, int length)
   {
      setTimestamp();
      displayMessage(getTimestamp()+ " : " +decoderName+ "\n  ");
      String s = hexify(byteArray, length);
      displayMessage(s);
      displayMessage("\n\n");
   }

   /**
    * X.500 style: 16 bytes per row, each row on a new line led by the prefix, lowercase hex then
    * the ASCII column. A short last row gets three spaces per absent byte so its ASCII column
    * lines up. Zero length gives an empty string.
    */
   private static String dsaHexify(byte[] byteArray, int startPos, int length, String prefix)
   {
      if(prefix== null)
      {
         prefix= "";
      }

      String retval= "";

      if(length == 0)
      {
         return "";
      }

      int lastOffset = startPos + length;

      for(int offset = startPos ; offset < lastOffset; offset += 16)
      {
         String hexvals = "";
         String ascii   = "";

         for(int i=0; i<16; i++)
         {
            int byteOffset = offset+ i;

            if(byteOffset < lastOffset)
            {
               hexvals = hexvals+ byteToHex(byteArray[byteOffset])+ " ";

               // Masking with 127 drops the high bit, so 0xC1 shows as 'A'; control characters,
               // DEL included, become spaces.
               char c = (char)(byteArray[byteOffset]&127);

               if(Character.isISOControl(c))
               {
                  c = ' ';
               }
               ascii   = ascii  + c;
            }
            else
            {
               hexvals = hexvals+ "   ";
            }
         }

         retval= retval+ "\n";
         retval= retval+ prefix+ hexvals.toLowerCase()+ "   "+ ascii;
      }

      return retval+ "\n";
   }


   public String getName()
   {
      return "Simple Hex Decoder";
   }

   public synchronized JPanel getOptionsPanel()
   {
      if(optionsPanel!= null)
      {
         return optionsPanel;
      }

      JLabel dsLabel = new JLabel("Dump style");
      optionsCombo= new JComboBox();
      optionsCombo.addItem("Classic");
      optionsCombo.addItem("X.500 diagnostic trace");
      optionsCombo.setSelectedIndex(optDumpStyle);

      optionsCombo.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            optDumpStyle = optionsCombo.getSelectedIndex();
         }
      } );

      optionsPanel= new JPanel(new FlowLayout());
      optionsPanel.add(dsLabel);
      optionsPanel.add(optionsCombo);

      return optionsPanel;
   }

   /** Returns the module version as a string
   */
   public String getVersion()
   {
      return moduleVersion;
   }

   public static String hexify(byte[] byteArray)
   {
      return hexify(byteArray, 0, byteArray.length);
   }

   public static String hexify(byte[] byteArray, int length)
   {
      return hexify(byteArray, 0, length);
   }

   public static String hexify(byte[] byteArray, int startPos, int length)
   {
      return hexify(byteArray, startPos, length, "");
   }

   /**
    * Classic style: each 16-byte group becomes an ASCII line above its hex line, both led by a
    * four-digit hex offset. A group is flushed only when the next one starts, so the last group is
    * flushed after the loop.
    */
   public static String hexify(byte[] byteArray, int startPos, int length, String prefix)
   {
      if(optDumpStyle == DS_X500DUMP)
      {
         return dsaHexify(byteArray, startPos, length, prefix);
      }

      if(prefix== null)
      {
         prefix= "";
      }

      String newLine = "\n"+ prefix;

      String hex = "";

      String ascii = "";

      String result= prefix;

      if(length == 0)
      {
         return "";
      }

      for(int i=0; i<length; i++)
      {
         if(i%16 == 0)
         {
            if(i>0)
            {
               result = result +newLine+ ascii+ newLine+ hex+ newLine;

               hex    = null;

               ascii  = null;
            }

            // Zero-pads and keeps the low four hex digits: i=16 gives 000010, cut to 0010.
            String offset = "0000"+Integer.toHexString(i);

            offset = offset.substring(offset.length()-4, offset.length());

            hex   = offset+ " : ";

            ascii = hex;
         }

         hex   = hex   + byteToHex(byteArray[i+startPos]) + "  ";

         char c = (char)(byteArray[i+startPos]&127);

         if(Character.isISOControl(c))
         {
            c = '.';
         }

         ascii = ascii + " "+ c +"  ";
      }

      if(hex != null)
      {
         result = result +newLine+ ascii+ newLine+ hex+ newLine;
      }

      result= result + "\n";

      return result;
   }

   public static String hexify(byte[] byteArray, int length, String prefix)
   {
      return hexify(byteArray, 0, length, prefix);
   }

   public static String hexify(byte[] byteArray, String prefix)
   {
      return hexify(byteArray, 0, byteArray.length, prefix);
   }

   /**
    * Other values are ignored; the combo is updated only once the panel has been built.
    */
   public static void setDumpStyle(int dumpStyle)
   {
      if(dumpStyle == DS_CLASSIC || dumpStyle== DS_X500DUMP)
      {
         optDumpStyle = dumpStyle;

         if(optionsCombo != null)
         {
            optionsCombo.setSelectedIndex(optDumpStyle);
         }
      }
   }
}
