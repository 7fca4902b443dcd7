package oracle.aurora.util.http;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * A point in time broken into its calendar fields in GMT, as HTTP dates are written.
 */
public class HttpDate {
    /** day of the week, 0 = Sunday */
    public int wday;
    /** day of the month, 1-31 */
    public int mday;
    /** month, 0 = January */
    public int mon;
    /** years since 1900 */
    public int year;
    public int hour;
    public int min;
    public int sec;

    /** The current time. */
    public HttpDate() {
	setTime(getCurrentTime());
    }

    public long getCurrentTime() {
	return System.currentTimeMillis();
    }

    /** Sets the fields from milliseconds since 1970-01-01 00:00:00 GMT. */
    public void setTime(long ms) {
	ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC);
	wday = t.getDayOfWeek().getValue() % 7;
	mday = t.getDayOfMonth();
	mon = t.getMonthValue() - 1;
	year = t.getYear() - 1900;
	hour = t.getHour();
	min = t.getMinute();
	sec = t.getSecond();
    }
}
