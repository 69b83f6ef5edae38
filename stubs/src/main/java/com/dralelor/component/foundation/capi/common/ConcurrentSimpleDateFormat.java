package com.dralelor.component.foundation.capi.common;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Stand-in for the platform's date format that is safe across threads, on java.time.
 */
public class ConcurrentSimpleDateFormat
{
    private final DateTimeFormatter formatter;

    public ConcurrentSimpleDateFormat(String pattern)
    {
        formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
    }

    public String format(Date date)
    {
        return formatter.format(date.toInstant());
    }
}
