/*
 * Describes a timekeeping module through a root status definition, an ordered list of break
 * definitions and the engine version they target. Status lookups search the root first and then
 * the breaks. Equality compares the breaks in order, then the engine version and the root. The
 * company module id and module versions are transient, so Java serialization skips them.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimekeepingModuleDefinition extends BaseModel implements Serializable
{
	/**
	 * Highest engine version accepted here; isEngineVersionSupported and getEngineVersionsStr both
	 * use it.
	 */
	private static final int SUPPORTED_ENGINE_VERSION = 1;
	private static final long serialVersionUID = 1L;
	private static final Logger Log = LoggerFactory.getLogger(TimekeepingModuleDefinition.class);
	private int EngineVersion;
	private TimekeepingStatusDefinition Root;
	private List<TimekeepingStatusDefinition> Breaks = new ArrayList<>();
	/**
	 * Set when the definition is handed out in ScreenOptions; not part of the stored JSON.
	 */
	private transient Long companyModuleId;
	/**
	 * Transient like companyModuleId, so it reads back as null after a Java serialization round
	 * trip.
	 */
	private transient List<String> moduleVersions;

	/**
	 * Builds calculations for the root's start and end forms only; break forms are not touched. A
	 * form whose own engine version is unsupported is skipped with an error log. Root must be
	 * non-null.
	 */
	public void buildCalculations()
	{
		if (Root.getStartForm() != null)
		{
			if (Root.getStartForm().isEngineVersionSupported())
			{
				Root.getStartForm().buildCalculations();
			}
			else
			{
				Log.error("Won't build start form calcs due to form engine version not supported - {}", Root.getStartForm().getEngineVersionsStr());
			}
		}

		if (Root.getEndForm() != null)
		{
			if (Root.getEndForm().isEngineVersionSupported())
			{
				Root.getEndForm().buildCalculations();
			}
			else
			{
				Log.error("Won't build end form calcs due to form engine version not supported - {}", Root.getEndForm().getEngineVersionsStr());
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimekeepingModuleDefinition)) return false;
		TimekeepingModuleDefinition otherDefinition = (TimekeepingModuleDefinition) o;

		// The size check comes first so the loop below can index both lists safely. Order matters,
		// so the same breaks in a different order are unequal.
		if (this.Breaks.size() != otherDefinition.Breaks.size())
		{
			return false;
		}

		for (int i = 0, size = this.Breaks.size(); i < size; i++)
		{
			if (!this.Breaks.get(i).equals(otherDefinition.Breaks.get(i)))
			{
				return false;
			}
		}

		return (this.EngineVersion == otherDefinition.EngineVersion)
				&& ((this.Root != null && otherDefinition.Root != null && this.Root.equals(otherDefinition.Root))
				|| this.Root == null && otherDefinition.Root == null);
	}

	/**
	 * Returns the root when its id matches, otherwise the first break with that id in list order,
	 * or null when none matches. Root must be non-null.
	 */
	public TimekeepingStatusDefinition findStatusDefinitionByStatusId(int statusId)
	{
		if (Root.getStatusId() == statusId)
		{
			return Root;
		}

		for (TimekeepingStatusDefinition breakDefinition : Breaks)
		{
			if (breakDefinition.getStatusId() == statusId)
			{
				return breakDefinition;
			}
		}

		return null;
	}

	public List<TimekeepingStatusDefinition> getBreaks()
	{
		return Breaks;
	}

	/**
	 * For example, EngineVersion 2 gives "Supported: 1 Actual: 2".
	 */
	public String getEngineVersionsStr()
	{
		return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
	}

	public Long getCompanyModuleId()
	{
		return companyModuleId;
	}

	public List<String> getModuleVersions()
	{
		return moduleVersions;
	}

	public void setCompanyModuleId(Long companyModuleId)
	{
		this.companyModuleId = companyModuleId;
	}

	public void setModuleVersions(List<String> moduleVersions)
	{
		this.moduleVersions = moduleVersions;
	}

	public TimekeepingStatusDefinition getRoot()
	{
		return Root;
	}

	/**
	 * Versions 0 and 1 pass; any higher value, such as 2, is rejected.
	 */
	public boolean isEngineVersionSupported()
	{
		return EngineVersion <= SUPPORTED_ENGINE_VERSION;
	}
}
