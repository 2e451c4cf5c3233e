/*
 * Parses a string by returning it unchanged, or null when it is empty; the constructor-set value
 * appears only in toString.
 */
package com.dortelix.sdk.dlna;

public final class StringConverter extends ValueConverter
{
  public String value;
  
  @Override
  public final Object parse(String s) throws ConversionException
  {
    return s.equals("") ? null : s;
  }
  
  public StringConverter(final String value) {
	this.value = value;
}
  
  @Override
public final String toString()
  {
    return "(" + getClass().getSimpleName() + ") '" + this.value + "'";
  }
}
