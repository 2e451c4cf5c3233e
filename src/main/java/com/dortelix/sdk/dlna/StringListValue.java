/*
 * Holds a list of strings parsed from comma-separated text, with equality and hashing based on the
 * array contents. parse turns null or empty input into an empty list, and otherwise splits on
 * commas and trims each piece; toString joins the values through ArrayUtils.
 */
package com.dortelix.sdk.dlna;

import java.util.Arrays;

public final class StringListValue
{
  private String[] values;
  
  private StringListValue(String[] values)
  {
    this.values = values;
  }
  
  public static StringListValue parse(String s) throws ConversionException
  {
    if ((s == null) || (s.length() == 0))
    {
      return new StringListValue(new String[0]);
    }
    else
    {
	    // String.split drops trailing empty pieces, so "a, b," gives [a, b], while " , a" keeps a
	    // leading piece that trims to an empty string, giving ["", "a"].
	    String[] tmp = s.split(",");
	    String[] values = new String[tmp.length];
	    for (int i = 0; i < tmp.length; i++)
	    {
	      values[i] = tmp[i].trim();
	    }
	    return new StringListValue(values);
    }
  }
  
  @Override
public final boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }
    StringListValue that = (StringListValue)o;
    if (!Arrays.equals(this.values, that.values))
    {
      return false;
    }
    return true;
  }
  
  @Override
public final int hashCode()
  {
    return Arrays.hashCode(this.values);
  }
  
  @Override
public final String toString()
  {
    return ArrayUtils.join(this.values);
  }
}
