/*
 * Holds the expiration time of a server-supplied URL, kept in UTC. checkExpirationDate reports
 * whether that time is near or past and, when it is, moves it 30 minutes ahead.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BaseUrlItem extends BaseModel
{
    private static final int EXPIRATION_AGE_LIMIT = 10*60*1000; // In milliseconds
    private static final int EXPIRATION_OFFSET = 3*EXPIRATION_AGE_LIMIT; // In milliseconds
    private DateTime Expiration;

    public boolean checkExpirationDate()
    {
        DateTime currentTime = DateTime.now(DateTimeZone.UTC);
        // Expiration must be set before this call. With 5 minutes left, 300,000 < 600,000, so
        // Expiration becomes now plus 1,800,000 ms and the method returns true.
        if (Expiration.getMillis() - currentTime.getMillis() < EXPIRATION_AGE_LIMIT)
        {
            Expiration = currentTime.plusMillis(EXPIRATION_OFFSET);
            return true;
        }
        return false;
    }

    public DateTime getExpiration()
    {
        return Expiration;
    }

    public void setExpiration(DateTime date)
    {
        Expiration = date;
    }
}
