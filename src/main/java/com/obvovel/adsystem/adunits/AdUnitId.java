/*
 * Immutable value pairing an ad unit id string with a category string; two instances are equal
 * only when both strings match, and hashCode combines the same two fields so instances work as map
 * keys or set members.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;

import java.util.Objects;

public class AdUnitId
{
	@NonNull
	private final String id;
	@NonNull
	private final String category;

	public AdUnitId(@NonNull String id, @NonNull String category)
	{
		this.id = id;
		this.category = category;
	}

	@NonNull
	public String GetStringId()
	{
		return id;
	}

	@NonNull
	public String GetCategory()
	{
		return category;
	}

	@Override
	public final boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AdUnitId)) return false;

		AdUnitId adUnitId = (AdUnitId)o;

		return
			Objects.equals(id, adUnitId.id) &&
			Objects.equals(category, adUnitId.category);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, category);
	}

	@Override
	@NonNull
	public String toString()
	{
		return "{ id='" + id + "', category='" + category + "' }";
	}
}
