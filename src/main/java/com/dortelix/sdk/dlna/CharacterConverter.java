/*
 * Converts text to its first character; an empty string yields null instead of a character.
 */
package com.dortelix.sdk.dlna;

public final class CharacterConverter extends ValueConverter
{
  @Override
  public final Object parse(String s) throws ConversionException
  {
    return (s.equals("")) ? null : Character.valueOf(s.charAt(0));
  }
}
