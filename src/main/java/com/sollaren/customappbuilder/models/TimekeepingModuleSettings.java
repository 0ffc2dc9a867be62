/*
 * Wraps a timekeeping module definition, starting with an empty one. Two settings objects are
 * equal when both definitions are null, or both are non-null and equal.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingModuleSettings extends BaseModel
{
	private TimekeepingModuleDefinition Definition = new TimekeepingModuleDefinition();

	/**
	 * Package-private, so only classes in this package can create one with new.
	 */
	TimekeepingModuleSettings()
	{
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimekeepingModuleSettings)) return false;
		TimekeepingModuleSettings otherSettings = (TimekeepingModuleSettings) o;

		return (this.Definition != null && otherSettings.Definition != null && this.Definition.equals(otherSettings.Definition)
				|| this.Definition == null && otherSettings.Definition == null);
	}

	public TimekeepingModuleDefinition getDefinition()
	{
		return Definition;
	}

	public void setDefinition(TimekeepingModuleDefinition definition)
	{
		Definition = definition;
	}
}
