package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.simple.Mbox;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Command line start: converts an mbox file to XML on standard output.
 */
public class Convert
{
  public static void main(String[] args) throws Exception
  {
    System.exit(run(args, System.out, System.err));
  }

  /**
   * Returns the exit status, so callers other than main can run it.
   */
  static int run(String[] args, OutputStream out, PrintStream err) throws Exception
  {
    Mbox mbox = new Mbox();

    if (args.length == 0)
    {
      err.println("usage: java -jar xmlconverter.jar FILE   (" + mbox.getUrlName() + ": "
        + mbox.getDescription() + "; " + mbox.getExtensions() + ")");
      // Status 2 marks a usage error. The text comes from the adapter's own name, description and
      // extensions, and the test expects it exactly.
      return 2;
    }

    // Only the first argument is read. If the file can't be opened, this throws before the try, so
    // there is nothing to close.
    InputStream in = new BufferedInputStream(new FileInputStream(args[0]));
    try
    {
      StaxXWriter xw = new StaxXWriter(out);
      mbox.toXml(in, xw);
      xw.finish();
    }
    finally
    {
      // Closes the input even when conversion throws. The output stream is left open for the
      // caller.
      in.close();
    }
    return 0;
  }
}
