package com.ellefen.xmlconverter.interfaces;

/**
 * Receives the XML that an adapter produces.
 */
public interface XWriter
{
  /**
   * Each call must be balanced by one endElement.
   */
  void startElement(String name) throws Exception;

  /**
   * Adds an attribute to the element just started, before any content.
   */
  void attribute(String name, String value) throws Exception;

  /**
   * Only ch[start] to ch[start + length - 1] is written, as element text.
   */
  void characters(char[] ch, int start, int length) throws Exception;

  /**
   * Closes the element last opened.
   */
  void endElement() throws Exception;
}
