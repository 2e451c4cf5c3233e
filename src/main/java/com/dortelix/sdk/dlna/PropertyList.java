package com.dortelix.sdk.dlna;

import java.util.Vector;

public class PropertyList
{
	
	Vector entries = new Vector();
	
	  /**
	   * Put the property copy into the given property.
	   */
	public final void copyPropertyInto(int position, Property p)
	{
		Property pr = (Property)this.entries.elementAt(position);
    p.name = pr.name;
    p.description = pr.description;
    p.kind = pr.kind;
    p.valueType = pr.valueType;
    p.parent = pr.parent;
    p.value = pr.getValue();
	}
	
	  /**
	   * Return the index of a property with the given name. Null, if not found.
	   */
	  private Integer indexOfName(String name)
	  {
	    for (int i = 0; i < this.entries.size(); i++) {
	      if (name.equals(((Property)this.entries.elementAt(i)).getName())) {
	        return new Integer(i);
	      }
	    }
	    return null;
	  }
	
	  protected final boolean sameProperties(PropertyList p)
	  {
	    int size = this.entries.size();
	    if (size != p.entries.size()) {
	      return false;
	    }
	    for (int i = 0; i < size; i++)
	    {
	      Property p1 = (Property)this.entries.elementAt(i);
	      Object val1 = p1.getValue();
	      if (p.indexOfName(p1.getName()) == null) {
	        return false;
	      }
	      Object val2 = p.indexOfName(p1.getName()) != null ? ((Property)p.entries.elementAt(p.indexOfName(p1.getName()))).getValue() : null;
	      if (val1 == null ? val2 != null : !val1.equals(val2)) {
	        return false;
	      }
	    }
	    return true;
	  }
	
	  /**
	   * Add one entry to the property list.
	   * 
	   * @param name name of the property
	   * @param value value of the property, may be null
	   */
	  public final void put(String name, Object value)
	  {
	    Property p = new Property();
	    p.name = name;
	    p.valueType = (value != null ? value.getClass() : Property.objectClass);
	    p.value = value;
	    add(p);
	  }
	
	  public final void add(Property p)
	  {
	    this.entries.addElement(p);
	  }
}
