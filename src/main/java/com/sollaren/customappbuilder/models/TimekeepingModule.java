/*
 * Module subtype that carries timekeeping settings, created with empty settings by default.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingModule extends Module
{
	private static final long serialVersionUID = 1L;

	private TimekeepingModuleSettings Settings = new TimekeepingModuleSettings();

	/**
	 * Equality looks only at Settings: two modules are equal when both settings are null, or both
	 * are non-null and equal. Fields inherited from Module are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimekeepingModule)) return false;
		TimekeepingModule otherModule = (TimekeepingModule) o;
		return (this.Settings != null && otherModule.Settings != null && this.Settings.equals(otherModule.Settings)
				|| this.Settings == null && otherModule.Settings == null);
	}

	public TimekeepingModuleSettings getSettings()
	{
		return Settings;
	}
}
