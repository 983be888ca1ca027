package com.prinonia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpful methods for dates, times etc etc
 */
public class Dates
{
  public static final String VMSdateFormatPattern = "dd-MMM-yyyy HH:mm:ss" ;
  /**
   * Gives a two-digit day, a short month name in the default locale, a four-digit year and 24-hour
   * time.
   */
  public static SimpleDateFormat VMSdateFormat = new SimpleDateFormat(VMSdateFormatPattern);

  /**
   * Make a VMS-like date from a java Date
   * @param theDate to format
   * @return formatted date
   */
  public static String VMSDate (Date theDate)
  {
    return VMSdateFormat.format(theDate) ;
  }

  /**
   * Make a VMS-like date from today's date
   * @return today's date (formatted)
   */
  public static String VMSDate ()
  {
    return VMSDate (new Date()) ;
  }
}
