package com.prinonia.util;

import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Provides a shared java.util.logging.Logger for the application.
 * Individual classes call PrinoniaLogHandler.getLogger() and log through it;
 * each record is printed to standard output prefixed with a VMS-like
 * timestamp.
 */
public class PrinoniaLogHandler extends ConsoleHandler
{
  private static Logger logger = Logger.getLogger("com.prinonia.logger") ;

  /**
   * Static initialiser for PrinoniaLogHandler logging class.
   */
  static
  {
    // This stops records also going to the root logger's handlers, so each message is printed
    // once.
    logger.setUseParentHandlers(false);
    logger.addHandler(new PrinoniaLogHandler());
  }

  public PrinoniaLogHandler()
  {
    // do nothing
  }

  public void publish (LogRecord logrec)
  {
    Date theDate = new Date(logrec.getMillis()) ;
    // Writes to standard output rather than ConsoleHandler's standard error. Only the raw message
    // text is printed, with no parameter substitution or level check in this method.
    System.out.println(Dates.VMSDate(theDate)
                       + ": "
                       + logrec.getMessage()) ;
  }

  public static Logger getLogger()
  {
    return logger ;
  }
}
