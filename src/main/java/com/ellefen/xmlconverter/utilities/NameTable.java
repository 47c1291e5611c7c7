package com.ellefen.xmlconverter.utilities;

import java.util.HashMap;

/**
 * Keeps one shared String instance per distinct name.
 */
public class NameTable
{
  private HashMap<String, String> m_names = new HashMap<String, String>();

  /**
   * Returns the instance first added for this name.
   */
  public String Add(String name)
  {
    String s = m_names.get(name);
    if (s == null)
    {
      // The name is stored as its own value, so later equal names get this first instance back.
      m_names.put(name, name);
      s = name;
    }
    return s;
  }
}
