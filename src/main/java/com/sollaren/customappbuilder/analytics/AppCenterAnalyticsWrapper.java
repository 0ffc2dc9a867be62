/*
 * Sends a named custom event to the App Center Analytics library; null or empty names are dropped,
 * and the property map is omitted when it is null or empty.
 */
package com.sollaren.customappbuilder.analytics;

import java.util.Map;

public class AppCenterAnalyticsWrapper {
  public void logCustom(String eventName, Map<String, String> properties)
  {
    if (eventName== null || eventName.length()==0)
    {
      return;
    }
    if (properties==null || properties.isEmpty())
    {
      com.microsoft.appcenter.analytics.Analytics.trackEvent(eventName);
    }
    else
    {
      com.microsoft.appcenter.analytics.Analytics.trackEvent(eventName, properties);
    }
  }
}
