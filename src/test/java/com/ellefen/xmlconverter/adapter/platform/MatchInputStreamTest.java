/*
 * Checks that MatchInputStream ends a section only before a later line that starts with the match
 * string, and that restart moves on to the next section and returns false once the stream is used
 * up.
 */
package com.ellefen.xmlconverter.adapter.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MatchInputStreamTest
{
  @Test
  void splitsOnlyAtLaterLinesStartingWithMatch() throws Exception
  {
    // Neither "say From" nor ">From" starts a line with "From ", so the first section runs up to
    // "From c".
    String first = "From a\r\nsay From here\n>From b\n";
    String second = "From c\nend";
    MatchInputStream mis = new MatchInputStream(new ByteArrayInputStream(
      (first + second).getBytes(StandardCharsets.ISO_8859_1)), "From ");

    assertEquals(first, section(mis));
    assertTrue(mis.restart());
    assertEquals(second, section(mis));
    assertFalse(mis.restart());
  }

  private static String section(MatchInputStream mis) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int c;
    while ((c = mis.read()) != -1)
      out.write(c);
    return out.toString("ISO-8859-1");
  }
}
