package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the adapter's output as one UTF-8 XML document; the JDK's writer escapes text and
 * attribute values.
 */
public class StaxXWriter implements XWriter
{
  private OutputStream m_out;
  private XMLStreamWriter m_xsw;

  public StaxXWriter(OutputStream out) throws Exception
  {
    m_out = out;
    // The encoding must match the one declared on the next line, or the declaration would not
    // describe the bytes.
    m_xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
    m_xsw.writeStartDocument("UTF-8", "1.0");
  }

  public void startElement(String name) throws Exception
  {
    m_xsw.writeStartElement(name);
  }

  public void attribute(String name, String value) throws Exception
  {
    m_xsw.writeAttribute(name, value);
  }

  public void characters(char[] ch, int start, int length) throws Exception
  {
    m_xsw.writeCharacters(ch, start, length);
  }

  public void endElement() throws Exception
  {
    m_xsw.writeEndElement();
  }

  /**
   * Ends the document and flushes it; the output stream stays open.
   */
  public void finish() throws Exception
  {
    m_xsw.writeEndDocument();
    // The stream writer must flush before the raw newline is written, or buffered XML could land
    // after the newline.
    m_xsw.flush();
    // Adds a trailing newline after the root element, written straight to the underlying stream.
    m_out.write('\n');
    m_out.flush();
  }
}
