/*
 * Holds setup values: company name, two long counters, a layout string, three logo URLs of
 * different sizes, a user id, a theme and a handset security level.
 */
package com.sollaren.customappbuilder.models;

public class Setup extends BaseModel
{
	private String CompanyName;
	private long CounterMax;
	private long CounterBase;
	private String Layout;
	private String LargeLogoUrl;
	private String MediumLogoUrl;
	private String SmallLogoUrl;
	private String UserId;
	/**
	 * Created eagerly, so on a fresh object getTheme returns a Theme instance rather than null.
	 */
	private Theme Theme = new Theme();
	/**
	 * Has a getter but no setter and no default value, so on a fresh object it returns null.
	 */
	private HandsetSecurityLevelType HandsetSecurityLevel;

	public String getCompanyName()
	{
		return CompanyName;
	}

	public long getCounterBase()
	{
		return CounterBase;
	}

	public long getCounterMax()
	{
		return CounterMax;
	}

	public HandsetSecurityLevelType getHandsetSecurityLevel()
	{
		return HandsetSecurityLevel;
	}

	public String getLargeLogoUrl()
	{
		return LargeLogoUrl;
	}

	public String getLayout()
	{
		return Layout;
	}

	public String getMediumLogoUrl()
	{
		return MediumLogoUrl;
	}

	public String getSmallLogoUrl()
	{
		return SmallLogoUrl;
	}

	public Theme getTheme()
	{
		return Theme;
	}

	public String getUserId()
	{
		return UserId;
	}

	public void setCompanyName(String companyName)
	{
		CompanyName = companyName;
	}

	public void setCounterBase(long counterBase)
	{
		CounterBase = counterBase;
	}

	public void setCounterMax(long counterMax)
	{
		CounterMax = counterMax;
	}

	public void setLargeLogoUrl(String largeLogoUrl)
	{
		LargeLogoUrl = largeLogoUrl;
	}

	public void setLayout(String layout)
	{
		Layout = layout;
	}

	public void setMediumLogoUrl(String mediumLogoUrl)
	{
		MediumLogoUrl = mediumLogoUrl;
	}

	public void setSmallLogoUrl(String smallLogoUrl)
	{
		SmallLogoUrl = smallLogoUrl;
	}

	public void setUserId(String userId)
	{
		UserId = userId;
	}
}
