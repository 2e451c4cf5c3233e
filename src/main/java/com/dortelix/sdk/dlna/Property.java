/*
 * Holds one named value with a description, a type tag, an integer kind and a parent link. The
 * type tag defaults to the Object class and changes only through setValueType; setValue leaves it
 * alone.
 */
package com.dortelix.sdk.dlna;

import java.util.Vector;

public class Property
{
	public static final Class objectClass;
	public static final Class stringClass;
	public static final Class integerClass;
	public static final Class longClass;
	public static final Class booleanClass;
	public static final Class vectorClass;
	public static final Property EMPTY;
	public String name;
	public String description;
	/**
	 * Declared as Object, so it can hold a Class or any other tag.
	 */
	public Object valueType;
	protected Object value;
	public int kind;
	public Property parent;

	public Property()
	{
		this.valueType = Property.objectClass;
	}

	public final String getName()
	{
		return this.name;
	}

	public final void setName(final String name)
	{
		this.name = name;
	}

	public final String getDescription()
	{
		return this.description;
	}

	public final void setDescription(final String description)
	{
		this.description = description;
	}

	public final void setValueType(final Object valueType)
	{
		this.valueType = valueType;
	}

	public final Object getValue()
	{
		return this.value;
	}

	public final void setValue(final Object value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		final StringBuffer b = new StringBuffer();
		b.append(this.name);
		b.append(" : ");
		if (this.value != null)
		{
			b.append(this.value);
		}
		else
		{
			// A null value prints as the name plus " : (not set)", for example "title : (not
			// set)".
			b.append("(not set)");
		}
		return b.toString();
	}

	static
	{
		objectClass = new Object().getClass();
		stringClass = "".getClass();
		integerClass = new Integer(0).getClass();
		longClass = new Long(0L).getClass();
		booleanClass = new Boolean(true).getClass();
		vectorClass = new Vector().getClass();
		// Must run after objectClass is assigned, because the constructor reads it; created
		// earlier, EMPTY would get a null valueType.
		EMPTY = new Property();
	}
}
