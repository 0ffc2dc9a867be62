/*
 * Pairs a timekeeping module with its session state, both exposed through getters only.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingStateData extends BaseModel
{
	private TimekeepingModule TimeKeepingModule;
	private TimekeepingState TimekeepingState;

	public TimekeepingModule getTimeKeepingModule()
	{
		return TimeKeepingModule;
	}

	public TimekeepingState getTimekeepingState()
	{
		return TimekeepingState;
	}
}
