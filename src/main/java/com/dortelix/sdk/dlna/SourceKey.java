/*
 * Identifies a source by owner, kind and label, together with its PropertyList properties;
 * toString shows only the label.
 */
package com.dortelix.sdk.dlna;

public final class SourceKey
		extends PropertyList
{
	String owner;
	String kind;
	private String label;

	public SourceKey(final String owner, final String type, final String label)
	{
		this.owner = owner;
		this.kind = type;
		this.label = label;
	}

	@Override
	public final boolean equals(final Object o)
	{
		boolean result = false;
		if (o instanceof SourceKey)
		{
			final SourceKey key = (SourceKey) o;
			// kind must be non-null here, while owner and label may be null and then match only
			// null.
			if (this.kind.equals(key.kind))
			{
				result = ((this.owner == null) ? (key.owner == null) : this.owner.equals(key.owner));
				if (result)
				{
					result = ((this.label == null) ? (key.label == null) : this.label.equals(key.label));
				}
			}
			if (result)
			{
				result = this.sameProperties(key);
			}
		}
		return result;
	}

	@Override
	public final int hashCode()
	{
		// Label and properties are left out of the hash, so keys that equals treats as equal still
		// hash alike.
		return this.kind.hashCode() ^ ((this.owner == null) ? 0 : this.owner.hashCode());
	}

	@Override
	public final String toString()
	{
		return this.label;
	}
}
