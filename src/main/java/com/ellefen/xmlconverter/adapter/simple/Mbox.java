/*
 * Converts an mbox byte stream into XML writer events: an opening mailbox element, then one mail
 * element per message on each call of next. next hands off to an inner cursor, which wraps the
 * source in a MatchInputStream keyed on "From " and parses each message with JavaMail's
 * MimeMessage. The cursor passes each non-empty message to dumpPart, which writes an envelope for
 * every Message and a content element whose body depends on the MIME type, recursing into nested
 * parts. initToXml must run before next, because it creates the cursor that next relies on.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.platform.MatchInputStream;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;

/**
 * Adapter that converts mbox mail files to XML.
 */
public class Mbox extends AdapterBase
{
  /**
   * Sent dates are written in this pattern with no zone offset, so they reflect the formatter's
   * default time zone; the instance is static and shared by all adapters.
   */
  private static SimpleDateFormat m_isodate =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Created by initToXml; next dereferences it, so calling next before initToXml fails.
   */
  private MboxCursor m_cursor;

  public String getUrlName()
  {
    return "MBox";
  }

  public String getDescription()
  {
    return "E-mail mbox";
  }

  public String getExtensions()
  {
    return "mbox,mbx";
  }

  public String getNativeEncodingString()
  {
    return null;
  }

  /**
   * The cursor reads the source through getSourceAsByteStream and leaves charset decoding to the
   * MIME parser and the per-part charset parameter.
   */
  public boolean requiresBinarySource()
  {
    return true;
  }

  /**
   * Only the mbox-to-XML direction exists, which matches the null XHandler below.
   */
  public boolean canFromXml()
  {
    return false;
  }
  
  protected XHandler getXHandlerImpl(){
    return null;
  }
  
  protected void initToXml(XWriter xw)
  {
    m_cursor = new MboxCursor(this, xw);
  }

  public boolean next() throws Exception
  {
    return m_cursor.next();
  }

  /**
   * Each element and attribute name is registered once through addnt when an Mbox is constructed,
   * and the strings it returns are the ones handed to the writer.
   */
  private String m_name_mailbox = addnt("mailbox");
  private String m_name_mail = addnt("mail");
  private String m_name_envelope = addnt("envelope");
  private String m_name_content = addnt("content");

  private String m_name_type = addnt("type");
  private String m_name_filename = addnt("filename");
  private String m_name_from = addnt("from");
  private String m_name_subject = addnt("subject");
  private String m_name_date = addnt("date");
  private String m_name_to = addnt("to");
  private String m_name_cc = addnt("cc");
  private String m_name_bcc = addnt("bcc");
  private String m_name_group = addnt("group");
  private String m_name_headers = addnt("headers");
  private String m_name_newshost = addnt("newshost");
  private String m_name_newsgroup = addnt("newsgroup");
  private String m_name_flags = addnt("flags");

  private String addnt(String s)
  {
    return super.getNameTable().Add(s);
  }

  /**
   * Keeps the read state between calls of next: m_bof means the mailbox element is not yet open,
   * and m_eof means it has been closed.
   */
  private class MboxCursor
  {
    private Mbox m_mbox;
    private MatchInputStream m_mis;
    private XWriter m_xw;
    private Session m_session;
    private boolean m_bof;
    private boolean m_eof;

    public MboxCursor(Mbox mbox, XWriter xw)
    {
      m_mbox = mbox;
      m_xw = xw;
      m_bof = true;
      m_eof = false;
      // A default session built from the system properties with no authenticator, used only as the
      // context for parsing messages.
      m_session = Session.getInstance(
        System.getProperties(), null);
      m_session.setDebug(false);
    }

    public boolean next() throws Exception
    {
      // The stream is opened lazily on the first call, so the source is not touched until the
      // first next.
      if (m_mis == null)
        m_mis = new MatchInputStream(m_mbox.getSourceAsByteStream(), "From ");

      if (m_eof)
        return false;

      // The first call writes only the mailbox start tag and returns true before any message is
      // parsed.
      if (m_bof)
      {
        m_bof = false;
        m_xw.startElement(m_name_mailbox);
        return true;
      }

      MimeMessage msg = new MimeMessage(m_session, m_mis);

      /*
			 * Try to skip empty messages.
			 */
      boolean skip_bad = ((msg.getAllHeaderLines() == null || 
          !msg.getAllHeaderLines().hasMoreElements()) && 
          (msg.getAllRecipients() == null || 
          msg.getAllRecipients().length == 0));

      // A message is also skipped when its content is null, an empty byte array or an empty
      // string, so a parsed separator with nothing behind it produces no mail element.
      if (!skip_bad)
        skip_bad = (msg.getContent() == null);
      if (!skip_bad && (msg.getContent() instanceof byte[]))
        skip_bad = (((byte[]) msg.getContent()).length == 0);
      if (!skip_bad && (msg.getContent() instanceof String))
        skip_bad = (((String) msg.getContent()).length() == 0);

      if (!skip_bad)
      {
        m_xw.startElement(m_name_mail);
        dumpPart(m_mbox, m_xw, msg, 0);
        m_xw.endElement();
      }

      // When restart returns false, the mailbox element is closed and the cursor is marked
      // finished. This call still returns true, and the following call returns false. A skipped
      // message also returns true without writing anything.
      if (!m_mis.restart())
      {
        m_xw.endElement();
        m_eof = true;
      }

      return true;
    }
  }

  /**
   * Writes a part as an optional envelope followed by one content element. The content element
   * carries the normalized content type and, if present, the filename as attributes.
   */
  private static void dumpPart(Mbox mbox, XWriter xw, Part part, int depth) throws Exception
  {
    Multipart mp;
    int count;

    if (part instanceof Message)
    {
      // The finally block keeps the envelope element balanced even if reading a header throws.
      try
      {
        xw.startElement(mbox.m_name_envelope);
        dumpEnvelope(mbox, xw, (Message) part);
      }
      finally
      {
        xw.endElement();
      }
    }

    ContentType ct = new ContentType(part.getContentType());

    xw.startElement(mbox.m_name_content);
    attribute(xw, mbox.m_name_type, ct.toString());

    String n = part.getFileName();
    if (n != null)
      attribute(xw, mbox.m_name_filename, n);

    if (part.isMimeType("text/plain"))
    {
      String cs = ct.getParameter("charset");
      Reader r = null;
      // Fetched once: stream content is a new stream on each call
      Object o = part.getContent();

      // Without a charset parameter, streams and byte arrays are decoded as ISO-8859-1.
      if (o instanceof CharSequence)
        characters(xw, (CharSequence) o);
      else if (o instanceof Reader)
        r = (Reader) o;
      else if (o instanceof InputStream)
        r = new InputStreamReader((InputStream) o,
          (cs == null ? "ISO-8859-1" : cs));
      else if (o instanceof byte[])
        r = new InputStreamReader(new ByteArrayInputStream(
          (byte[]) o), (cs == null ? "ISO-8859-1" : cs));

      if (r != null)
      {
        // Reads take at most 8000 chars, leaving one slot free. If a chunk ends in CR, the next
        // char is appended so that a CRLF split across reads still reaches characters as a pair
        // and loses its CR.
        char[] buf = new char[8000 + 1];
        int charsRead;
        int c;

        try
        {
          while ((charsRead = r.read(buf, 0, buf.length - 1)) > 0)
          {
            // Keep a trailing CR together with the following character
            if (buf[charsRead - 1] == '\r')
            {
              if ((c = r.read()) != -1)
                buf[charsRead ++] = (char) c;
            }

            characters(xw, buf, 0, charsRead);
          }
        }
        finally
        {
          r.close();
        }
      }
    }
    else if (part.isMimeType("multipart/*"))
    {
      int i;

      // Each body part is written recursively, so its content element nests inside this one.
      mp = (Multipart) part.getContent();

      count = mp.getCount();
      for (i = 0; i < count; i ++)
        dumpPart(mbox, xw, mp.getBodyPart(i), depth + 1);
    }
    else if (part.isMimeType("message/rfc822"))
      dumpPart(mbox, xw, (Part) part.getContent(), depth + 1);
    else
    {
      // A String body that ends in a NUL char has that last char dropped before writing.
      Object o = part.getContent();

      if (o instanceof String)
      {
        char[] ca = ((String) o).toCharArray();
        int end = ca.length;
        if (end > 0 && ca[end - 1] == '\000')
          end --;

        characters(xw, ca, 0, end);
      }
      else if (o instanceof InputStream)
      {
        InputStream is = (InputStream) o;

        if (!(is instanceof BufferedInputStream))
          is = new BufferedInputStream(is);

        int i;
        int byteCount = 0;
        StrBuilder sb = new StrBuilder(80);

        try
        {
          // Write binary content as hex, 36 bytes per line
          while ((i = is.read()) != -1)
          {
            // Before the 37th, 73rd and later bytes, the current line is flushed with a newline.
            // For example, 40 bytes give 72 hex digits plus a newline, then 8 digits with no
            // newline.
            if (byteCount > 0 && byteCount % 36 == 0)
            {
              sb.append('\n');
              characters(xw, sb);
              sb.delete(0, sb.length());
            }

            // Each byte becomes two uppercase hex digits, high nibble first; for example 0xA7
            // becomes "A7".
            sb.append("0123456789ABCDEF".charAt((i >> 4) & 0x0F));
            sb.append("0123456789ABCDEF".charAt(i & 0x0F));
            byteCount ++;
          }

          // Writes the last partial line; an empty stream writes nothing, because characters
          // ignores zero-length input.
          characters(xw, sb);
        }
        finally
        {
          is.close();
        }
      }
      else
        characters(xw, o.toString());
    }

    xw.endElement();
  }

  /**
   * The subject element is written even when the subject is null, which leaves it empty; the date
   * element appears only if a sent date exists.
   */
  private static void dumpEnvelope(Mbox mbox, XWriter xw, Message m) throws Exception
  {
    Address[] a;
    int i;

    a = m.getFrom();
    for (i = 0; a != null && i < a.length; i ++)
    {
      xw.startElement(mbox.m_name_from);
      characters(xw, a[i].toString());
      xw.endElement();
    }

    xw.startElement(mbox.m_name_subject);
    characters(xw, m.getSubject());
    xw.endElement();

    Date d = m.getSentDate();
    if (d != null)
    {
      xw.startElement(mbox.m_name_date);
      characters(xw, m_isodate.format(d));
      xw.endElement();
    }

    int j, k;

    // Passes 0 to 2 write To, Cc and Bcc recipients under fixed names. Pass 3 takes all recipients
    // and names each element after its address type, for example "news" for a NewsAddress.
    for (j = 0; j < 4; j ++)
    {
      if (j < 3)
        a = m.getRecipients(new Message.RecipientType[]
          {Message.RecipientType.TO, Message.RecipientType.CC,
          Message.RecipientType.BCC }[j]);
      else
        a = m.getAllRecipients();

      for (i = 0; a != null && i < a.length; i ++)
      {
        // Passes 0 to 2 wrote the internet ("rfc822") addresses.
        if (j == 3 && a[i].getType().equals("rfc822"))
        {
          continue;
        }

        xw.startElement(new String[]
          {mbox.m_name_to, mbox.m_name_cc, mbox.m_name_bcc, mbox.addnt(a[i].getType()) }[j]);

        if (a[i] instanceof NewsAddress)
        {
          NewsAddress na = (NewsAddress) a[i];

          if (na.getHost() != null)
            attribute(xw, mbox.m_name_newshost, na.getHost());

          if (na.getNewsgroup() != null)
            attribute(xw, mbox.m_name_newsgroup, na.getNewsgroup());
        }

        // News addresses whose text equals their newsgroup get no text, because the newsgroup
        // attribute already carries it.
        if (!(a[i] instanceof NewsAddress)
          || ((NewsAddress) a[i]).getNewsgroup() == null
          || !((NewsAddress) a[i]).getNewsgroup().equals(a[i].toString()))
        {
          characters(xw, a[i].toString());
        }

        // For an address group, each member is written as a group child element using non-strict
        // parsing.
        if (a[i] instanceof InternetAddress && ((InternetAddress) a[i]).isGroup())
        {
          InternetAddress[] g = ((InternetAddress) a[i]).getGroup(false);
          for (k = 0; k < g.length; k ++)
          {
            xw.startElement(mbox.m_name_group);
            characters(xw, g[k].toString());
            xw.endElement();
          }
        }

        xw.endElement();
      }
    }

    Header h = null;
    for (Enumeration e = m.getAllHeaders(); e.hasMoreElements(); )
    {
      // The headers element opens at the first enumerated header, even if every header is then
      // filtered out, and h being non-null later signals that it must be closed.
      if (h == null)
        xw.startElement(mbox.m_name_headers);

      h = (Header) e.nextElement();

      //Trying to not show headers shown above already.
      if (h.getValue() == null || h.getValue().length() == 0)
        continue;
      if (h.getName() == null || h.getName().length() == 0)
        continue;

      // Name comparisons are case-sensitive, so, for example, a header named "FROM" is written
      // again here.
      if (h.getName().charAt(0) == '>'
        || h.getName().startsWith("From ")
        || h.getName().equals("From")
        || h.getName().equals("To")
        || h.getName().equals("Cc")
        || h.getName().equals("Bcc")
        || h.getName().equals("Subject")
        || h.getName().equals("Date"))
      {
        continue;
      }

      xw.startElement(mbox.addnt(h.getName()));
      characters(xw, h.getValue());
      xw.endElement();
    }

    if (h != null)
      xw.endElement();

    Flags f = m.getFlags();
    StrBuilder sb = new StrBuilder();
    Flags.Flag[] sf = f.getSystemFlags();
    // System flags are written as IMAP-style names and other system flags are ignored. User flags
    // follow, all separated by spaces; for example SEEN plus user flag "work" gives "\Seen work".
    // The flags element is always written, even when empty.
    for (i = 0; i < sf.length; i ++)
    {
      String flag;

      if (sf[i] == Flags.Flag.ANSWERED)
        flag = "\\Answered";
      else if (sf[i] == Flags.Flag.DELETED)
        flag = "\\Deleted";
      else if (sf[i] == Flags.Flag.DRAFT)
        flag = "\\Draft";
      else if (sf[i] == Flags.Flag.FLAGGED)
        flag = "\\Flagged";
      else if (sf[i] == Flags.Flag.RECENT)
        flag = "\\Recent";
      else if (sf[i] == Flags.Flag.SEEN)
        flag = "\\Seen";
      else
        continue;

      if (sb.length() > 0)
        sb.append(' ');
      sb.append(flag);
    }

    String[] uf = f.getUserFlags();
    for (i = 0; i < uf.length; i ++)
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(uf[i]);
    }

    xw.startElement(mbox.m_name_flags);
    characters(xw, sb);
    xw.endElement();
  }

  // The following helpers drop the CR of each CRLF pair before writing.
  static void attribute(XWriter xw, String qName, String value)
    throws Exception
  {
    int len = value.length();
    char[] buf = new char[len];
    int j = 0;

    for (int i = 0; i < len; i ++)
    {
      char c = value.charAt(i);

      // Only a CR directly followed by LF is dropped, so "a\r\nb" becomes "a\nb" while a lone CR
      // stays.
      if (c == '\r' && i + 1 < len && value.charAt(i + 1) == '\n')
      {
      }
      else
        buf[j ++] = c;
    }

    // If nothing was dropped, the original string is passed through instead of a copy.
    if (j == len)
      xw.attribute(qName, value);
    else
      xw.attribute(qName, new String(buf, 0, j));
  }

  /**
   * Null and empty input write nothing. A CR at the very end cannot see an LF in a later call, so
   * it is kept.
   */
  static void characters(XWriter xw, CharSequence cs) throws Exception
  {
    if (cs == null)
      return;

    int len = cs.length();
    if (len == 0)
      return;

    int j = 0;
    char[] buf = new char[len];

    for (int i = 0; i < len; i ++)
    {
      char c = cs.charAt(i);

      if (c == '\r' && i + 1 < len && cs.charAt(i + 1) == '\n')
      {
      }
      else
        buf[j ++] = c;
    }

    xw.characters(buf, 0, j);
  }

  /**
   * Compacts the caller's array in place from index 0, so the buffer's contents change after the
   * call.
   */
  static void characters(XWriter xw, char[] ca, int start, int len)
    throws Exception
  {
    int j = 0;

    for (int i = 0; i < len; i ++)
    {
      char c = ca[i];

      if (c == '\r' && i + 1 < len && ca[i + 1] == '\n')
      {
      }
      else
        ca[j ++] = c;
    }

    xw.characters(ca, 0, j);
  }
}
