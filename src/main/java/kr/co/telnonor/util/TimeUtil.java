/*
 * Formats the current time or a given Date with a caller-given pattern, and gives the gap in
 * milliseconds between two timestamps written as yyyy-MM-dd HH:mm:ss.
 */
package kr.co.telnonor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil
{
    private static TimeUtil timeUtil = new TimeUtil();
    
    public static TimeUtil getInstance(){
        return timeUtil;
    }
    
    public String getCurrentDatetime(String format)
    {
        // A new SimpleDateFormat is created on each call, so no formatter is shared between
        // threads.
        SimpleDateFormat sdfNow = new SimpleDateFormat(format);
        
        return sdfNow.format(new Date());
    }
    
    public long substractDate(String nowDate, String paramDate)
    {
        DateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        try
        {
            Date now = fm.parse(nowDate); // 현재 시간
            Date to = fm.parse(paramDate); // 비교할 시간
            // The result is positive when paramDate is earlier; two seconds apart gives 2000. A
            // parse failure also returns 0, the same as equal times.
            return now.getTime() - to.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return 0;
        }
    }
    
    public String translateDateTime(String format, Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        
        return sdf.format(date);
    }
}
