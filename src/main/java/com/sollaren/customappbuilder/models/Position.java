/*
 * Holds a latitude and longitude pair, built from either an Android location or the app's own
 * Location model. Equality is exact on both doubles, and toString passes each coordinate through
 * SanitizedLocationUtility before printing it.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.io.Serializable;

public class Position extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double Latitude, Longitude;

	/**
	 * Copies only latitude and longitude, so altitude, accuracy and time on the Android location
	 * are dropped.
	 */
	public static Position fromLocation(android.location.Location location)
	{
		Position position = new Position();
		position.Latitude = location.getLatitude();
		position.Longitude = location.getLongitude();

		return position;
	}

	public static Position fromLocation(com.sollaren.customappbuilder.models.Location location)
	{
		Position position = new Position();
		position.Latitude = location.getLatitude();
		position.Longitude = location.getLongitude();

		return position;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Position)) return false;
		Position otherPosition = (Position)other;

		// Uses ==, so the results of 0.1+0.2 and 0.3 differ, and NaN coordinates never match, not
		// even against themselves.
		return Latitude == otherPosition.Latitude && Longitude == otherPosition.Longitude;
	}

	public double getLatitude()
	{
		return Latitude;
	}

	public double getLongitude()
	{
		return Longitude;
	}

	public void setLatitude(double latitude)
	{
		Latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		Longitude = longitude;
	}

	public String toString()
	{
		return "Position{" + "Latitude=" + SanitizedLocationUtility.sanitizeLatLong(Latitude) + ", Longitude=" + SanitizedLocationUtility.sanitizeLatLong(Longitude) + "}";
	}
}
