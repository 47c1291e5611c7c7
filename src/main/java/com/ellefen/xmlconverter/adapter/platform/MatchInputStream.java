package com.ellefen.xmlconverter.adapter.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Splits a stream into sections, each ending just before a line that begins with the match
 * string. A section's own first line never ends it, so each section starts with its matched line.
 */
public class MatchInputStream extends InputStream
{
  private PushbackInputStream m_in;
  private byte[] m_match;
  private byte[] m_peek;
  private boolean m_first;
  private boolean m_bol;
  private boolean m_end;
  private boolean m_eos;

  public MatchInputStream(InputStream in, String match)
  {
    // ISO-8859-1 gives one byte per char, so the match can be compared byte by byte with the raw
    // stream.
    m_match = match.getBytes(StandardCharsets.ISO_8859_1);
    m_peek = new byte[m_match.length];
    // The pushback room equals the match length, which is enough for matches() to unread a full
    // peek.
    m_in = new PushbackInputStream(in, m_match.length);
    m_first = true;
    m_bol = true;
  }

  public int read() throws IOException
  {
    // Once a section has ended, every read returns -1 until restart().
    if (m_end)
      return -1;

    // The check runs only at a line start. m_first keeps the section's own opening line from
    // ending it.
    if (m_bol && !m_first && matches())
    {
      m_end = true;
      return -1;
    }

    int c = m_in.read();
    if (c == -1)
    {
      m_end = true;
      // Records a true end of stream, as distinct from a match, so restart() can tell the two
      // apart.
      m_eos = true;
      return -1;
    }

    m_first = false;
    // Only '\n' starts a new line. A "\r\n" ending also works because it ends in '\n'.
    m_bol = (c == '\n');
    return c;
  }

  /**
   * Skips what is left of the current section. Returns false at the end of the stream, else
   * begins the next section and returns true.
   */
  public boolean restart() throws IOException
  {
    while (read() != -1)
    {
    }

    if (m_eos)
      return false;

    m_end = false;
    m_first = true;
    m_bol = true;
    return true;
  }

  // Looks ahead at the start of a line, then pushes the bytes back.
  private boolean matches() throws IOException
  {
    int n = 0;
    int r;

    // Near the end of the stream fewer bytes than the match length may arrive. That short peek
    // never matches.
    while (n < m_peek.length && (r = m_in.read(m_peek, n, m_peek.length - n)) > 0)
      n += r;

    // Whatever was peeked is pushed back, so the next read sees it again.
    m_in.unread(m_peek, 0, n);

    return n == m_peek.length && Arrays.equals(m_peek, m_match);
  }
}
