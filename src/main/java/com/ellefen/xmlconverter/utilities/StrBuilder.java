/*
 * Wraps a StringBuilder so a growable buffer can be passed on as a CharSequence; append and delete
 * forward to the inner builder and return this for chaining.
 */
package com.ellefen.xmlconverter.utilities;

/**
 * A growable character sequence that can be handed on wherever a CharSequence is read.
 */
public class StrBuilder implements CharSequence
{
  private StringBuilder m_sb;

  public StrBuilder()
  {
    m_sb = new StringBuilder();
  }

  public StrBuilder(int capacity)
  {
    m_sb = new StringBuilder(capacity);
  }

  public StrBuilder append(char c)
  {
    m_sb.append(c);
    return this;
  }

  public StrBuilder append(String s)
  {
    m_sb.append(s);
    return this;
  }

  /**
   * Removes characters from start up to but not including end, so delete(0, 2) on "abcd" leaves
   * "cd".
   */
  public StrBuilder delete(int start, int end)
  {
    m_sb.delete(start, end);
    return this;
  }

  public int length()
  {
    return m_sb.length();
  }

  public char charAt(int index)
  {
    return m_sb.charAt(index);
  }

  public CharSequence subSequence(int start, int end)
  {
    return m_sb.subSequence(start, end);
  }

  public String toString()
  {
    return m_sb.toString();
  }
}
