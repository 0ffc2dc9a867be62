/*
 * Receives calculation results by name and condition outcomes per control.
 */
package com.sollaren.customappbuilder.ui.fragment;

public interface CalcCondResultsListener{

	public void setCalculationResult(String name, Object result);
	
	public void setConditionResult(String control, boolean result);
	
}
