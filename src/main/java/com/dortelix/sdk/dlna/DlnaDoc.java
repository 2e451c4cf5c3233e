/*
 * Parses a DLNA document string such as "DMR-1.50" into a name and a version, and gives the result
 * value equality over both parts. parse is the only way to build one. toString always joins the
 * parts with a hyphen, so "DMR 1.50" parses and prints back as "DMR-1.50".
 */
package com.dortelix.sdk.dlna;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaDoc
{
  /**
   * matches() needs the whole input to match, so the lazy name still reaches the last separator
   * before the version: "M-DMS-1.50" gives name "M-DMS" and version "1.50".
   */
  private static Pattern DOC_PATTERN = Pattern.compile("(.+?)[ -]([0-9].[0-9]{2})");
  private final String name;
  private final String version;
  
  private DlnaDoc(String name, String version)
  {
    this.name = name;
    this.version = version;
  }
  
  public static DlnaDoc parse(String s) throws ConversionException
  {
    Matcher matcher = DOC_PATTERN.matcher(s);
    if (!matcher.matches()) {
      throw new ConversionException("Can't parse DLNADoc: " + s);
    }
    return new DlnaDoc(matcher.group(1), matcher.group(2));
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
    DlnaDoc that = (DlnaDoc)o;
    if (!this.name.equals(that.name))
    {
      return false;
    }
    if (!this.version.equals(that.version))
    {
      return false;
    }
    return true;
  }
  
  @Override
  public final int hashCode()
  {
    int result = this.name.hashCode();
    result = 31 * result + this.version.hashCode();
    return result;
  }
  
  @Override
  public final String toString()
  {
    return this.name + "-" + this.version;
  }
}
