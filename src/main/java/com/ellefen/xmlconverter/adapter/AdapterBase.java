package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.NameTable;

import java.io.InputStream;

/**
 * Base of the adapters, which turn a source format into XML step by step.
 */
public abstract class AdapterBase
{
  /**
   * Built with the base object, so subclass field initializers can already add names.
   */
  private NameTable m_nametable = new NameTable();

  private InputStream m_source;

  public abstract String getUrlName();

  public abstract String getDescription();

  public abstract String getExtensions();

  public abstract String getNativeEncodingString();

  public abstract boolean requiresBinarySource();

  public abstract boolean canFromXml();

  protected abstract XHandler getXHandlerImpl();

  protected abstract void initToXml(XWriter xw);

  /**
   * Writes one step of output; returns false once the conversion is complete.
   */
  public abstract boolean next() throws Exception;

  protected NameTable getNameTable()
  {
    return m_nametable;
  }

  /**
   * Null until toXml has been called.
   */
  protected InputStream getSourceAsByteStream()
  {
    return m_source;
  }

  /**
   * Converts the source stream to XML, written to xw.
   */
  public void toXml(InputStream source, XWriter xw) throws Exception
  {
    // The source is set before initToXml, so both it and next() can reach it through
    // getSourceAsByteStream.
    m_source = source;
    initToXml(xw);
    // All the work happens in next(). If next() never returns false, this loop never ends.
    while (next())
    {
    }
  }
}
