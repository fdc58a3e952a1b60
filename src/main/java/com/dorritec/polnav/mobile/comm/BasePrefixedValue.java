/*
 * Stores a prefix and a value as plain strings for CoordinateValue implementations.
 */
package com.dorritec.polnav.mobile.comm;

public abstract class BasePrefixedValue
 implements CoordinateValue
{
  protected String prefix;
  protected String value;

  @Override
  public String getValue()
  {
    return this.value;
  }

  @Override
  public String getPrefix()
  {
    return this.prefix;
  }

  @Override
  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  @Override
  public String toString()
  {
    // Joined with no separator; a null field appears as "null" through string concatenation.
    return this.prefix + this.value;
  }
}
