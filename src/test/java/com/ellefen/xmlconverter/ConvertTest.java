/*
 * Runs Convert.run end to end on a sample mailbox and checks the resulting XML with XPath queries;
 * a second test checks the usage message and exit status 2 when no file is given.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ConvertTest
{
  @Test
  void convertsSampleMailbox() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Status 0 means the file was opened and converted; out collects the UTF-8 document that
    // StaxXWriter writes.
    assertEquals(0, Convert.run(new String[] {"src/test/resources/sample.mbox"}, out, System.err));
    String xml = out.toString("UTF-8");
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
    // No carriage return may reach the XML text.
    assertFalse(xml.contains("\r"));

    // Parsing the bytes again fails the test if the output is not well-formed XML.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(out.toByteArray()));
    XPath x = XPathFactory.newInstance().newXPath();

    // The third section holds only its separator, so it is skipped.
    assertEquals("2", x.evaluate("count(/mailbox/mail)", doc));

    String a = "/mailbox/mail[1]/envelope/";
    assertEquals("Alice <alice@example.com>", x.evaluate(a + "from", doc));
    assertEquals("Plans", x.evaluate(a + "subject", doc));
    assertEquals("2025-01-06T09:00:00", x.evaluate(a + "date", doc));
    assertEquals("bob@example.com", x.evaluate(a + "to[1]", doc));
    // Joining both values with a bar checks the two group members and their order in one
    // assertion.
    assertEquals("carol@example.com|dave@example.com",
      x.evaluate(a + "to[2]/group[1]", doc) + "|" + x.evaluate(a + "to[2]/group[2]", doc));
    assertEquals("erin@example.com", x.evaluate(a + "cc", doc));
    assertEquals("alt.test|comp.mail.misc",
      x.evaluate(a + "news[1]/@newsgroup", doc) + "|" + x.evaluate(a + "news[2]/@newsgroup", doc));
    assertEquals("0", x.evaluate("count(//rfc822)", doc));
    assertEquals("TestMail 1.0", x.evaluate(a + "headers/X-Mailer", doc));
    // Headers that already appear as envelope fields must not appear again under headers; only
    // others, such as X-Mailer, do.
    assertEquals("0", x.evaluate("count(" + a + "headers/*[name()='From' or name()='To' or name()='Cc'"
      + " or name()='Subject' or name()='Date'])", doc));
    assertEquals("Hello Bob,\n>From the start it worked.\n",
      x.evaluate("/mailbox/mail[1]/content", doc));

    String b = "/mailbox/mail[2]/content/";
    assertEquals("multipart/mixed; boundary=XYZ", x.evaluate(b + "@type", doc));
    assertEquals("text/plain; charset=us-ascii", x.evaluate(b + "content[1]/@type", doc));
    assertEquals("data.bin", x.evaluate(b + "content[2]/@filename", doc));
    // The attachment's bytes 0x00 to 0x27 appear as uppercase hex: 36 bytes (72 characters) on the
    // first line, then a newline and the last 4 bytes.
    assertEquals("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20212223\n"
      + "24252627", x.evaluate(b + "content[2]", doc));
    assertEquals("Inner", x.evaluate(b + "content[3]/envelope/subject", doc));
    assertEquals("Inner body.", x.evaluate(b + "content[3]/content", doc));
  }

  @Test
  void printsUsageWithoutArgument() throws Exception
  {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    assertEquals(2, Convert.run(new String[0], new ByteArrayOutputStream(),
      new PrintStream(err, true, "UTF-8")));
    // The text in parentheses comes from the Mbox adapter's name, description and extensions, so
    // changing any of them changes this string.
    assertEquals("usage: java -jar xmlconverter.jar FILE   (MBox: E-mail mbox; mbox,mbx)",
      err.toString("UTF-8").trim());
  }
}
