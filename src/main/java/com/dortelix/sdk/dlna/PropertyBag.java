package com.dortelix.sdk.dlna;

import java.util.Vector;

/**
 * Ordered list of Property entries, identified by name and type. Lookups scan linearly and the
 * first matching name wins.
 */
public class PropertyBag
		extends PropertyList
		implements PropertyAccess
{
	private Vector props;
	private String type;
	private String name;

	public PropertyBag(final String name, final String type)
	{
		this.props = new Vector();
		this.name = name;
		this.type = type;
	}

	/**
	 * Equal when type, name and property count match, and each property here has a same-named
	 * property in obj with an equal value, and sameProperties also holds. Type and name here must
	 * be non-null.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		boolean result = false;
		if (!(obj instanceof PropertyBag))
		{
			return result;
		}
		final PropertyBag bag = (PropertyBag) obj;
		if (this.type.equals(bag.type) && this.name.equals(bag.name))
		{
			final int n = this.props.size();
			if (n == bag.props.size())
			{
				result = true;
				for (int i = 0; i < n; ++i)
				{
					final Property p = (Property) this.props.elementAt(i);
					final Object value = p.getValue();
					if (bag.indexOf(p.getName()) == null)
					{
						result = false;
						break;
					}
					if (value == null ? bag.indexOfName(p.getName()) != null : !value.equals(bag.indexOfName(p.getName())))
					{
						result = false;
						break;
					}
				}
				result = (result && this.sameProperties(bag));
			}
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return 31 * this.type.hashCode() + this.name.hashCode();
	}

	public final String getType()
	{
		return this.type;
	}

	public final String getName()
	{
		return this.name;
	}

	@Override
	public final Object get(final int i)
	{
		return ((Property) this.props.elementAt(i)).getValue();
	}

	/**
	 * Returns the value of the first property with this name; an unknown name throws
	 * RuntimeException.
	 */
	public final Object indexOfName(final String name)
	{
		final Integer index = this.indexOf(name);
		if (index == null)
		{
			throw new RuntimeException("illegal property: " + name);
		}
		return this.get(index);
	}

	/**
	 * Returns null, not -1, when no property has this name. Name must be non-null.
	 */
	private Integer indexOf(final String name)
	{
		Integer index = null;
		for (int i = 0; i < this.props.size(); ++i)
		{
			final Property p = (Property) this.props.elementAt(i);
			if (name.equals(p.getName()))
			{
				index = new Integer(i);
				break;
			}
		}
		return index;
	}

	@Override
	public final int size()
	{
		return this.props.size();
	}

	// copies the description of property i (not its value) into newProperty
	@Override
	public final void set(final int i, final Property newProperty)
	{
		final Property p = (Property) this.props.elementAt(i);
		newProperty.name = p.name;
		newProperty.description = p.description;
		newProperty.kind = p.kind;
		newProperty.valueType = p.valueType;
		newProperty.parent = p.parent;
	}

	/**
	 * The copy shares the same Property objects, so setting a value through the copy also changes
	 * this bag. Each entry is copied, value included, into a new Property among the copy's entries.
	 */
	public final PropertyBag copy()
	{
		final PropertyBag b = new PropertyBag(this.name, this.type);
		for (int i = 0; i < this.props.size(); ++i)
		{
			b.appendProperty((Property) this.props.elementAt(i));
		}
		for (int i = 0; i < this.entries.size(); ++i)
		{
			final Property p = new Property();
			this.copyPropertyInto(i, p);
			b.add(p);
		}
		return b;
	}

	@Override
	public final void set(final int i, final Object newValue)
	{
		((Property) this.props.elementAt(i)).setValue(newValue);
	}

	/**
	 * The value type is taken from the value's runtime class, or Object when the value is null.
	 * Duplicate names are accepted, but lookups only ever find the first. Returns this for
	 * chaining.
	 */
	public final PropertyBag addProperty(final String name, final Object value)
	{
		final Property theProperty = new Property();
		theProperty.name = name;
		theProperty.valueType = ((value == null) ? Property.objectClass : value.getClass());
		theProperty.value = value;
		return this.appendProperty(theProperty);
	}

	private PropertyBag appendProperty(final Property p)
	{
		this.props.addElement(p);
		return this;
	}

	@Override
	public String toString()
	{
		// For example, "T{a=1; b=2; }".
		final StringBuffer buf = new StringBuffer(this.type + "{");
		for (int i = 0; i < this.props.size(); ++i)
		{
			buf.append(((Property) this.props.elementAt(i)).getName() + "=" + this.get(i) + "; ");
		}
		buf.append("}");
		return buf.toString();
	}
}
