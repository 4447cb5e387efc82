/*
 * Converts the RFC 3339 text in timeText to a Date. It first normalizes the text into a form
 * Time.parse3339 accepts, then parses it with a reused Time set to UTC. Each call overwrites that
 * shared Time, so one instance handles one conversion at a time.
 */
package app.evverex.ui;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.Date;

public final class Rfc3339Parser{
	public final Time time=new Time();

	public Rfc3339Parser(){
		time.switchTimezone("UTC");
	}

	public byte kind;
	public String timeText;
	public String timeZone;
	public int day;
	public int month;
	public int year;
	
	public final Date toDate() throws WrappedException{
		String time=this.timeText;
		// Blank or missing text maps to the epoch, Date(0), instead of failing.
		if(time == null || time.trim().length() == 0){
			return new Date(0);
		}
		if(time.contains("Z")){
			// already carries a zone designator
		}else if(time.length() == 19){
			time=time+"Z";
		}else if(time.lastIndexOf("+") < 0 && time.lastIndexOf("-") < time.indexOf(':')){
			// No zone sign after the time of day (for example fractional seconds only), so it is treated as UTC.
			time=time+"Z";
		}else{
			// Explicit offset: in "…T10:20:30+09:00" the character four places before '+' is '0',
			// not '.', so ".000" is inserted to give "…T10:20:30.000+09:00"; in "…30.123+09:00"
			// the '.' sits there and the text is kept.
			int tzStartMark=time.lastIndexOf("+");
			if(tzStartMark < 0){
				tzStartMark=time.lastIndexOf("-");
			}
			if(tzStartMark < 0){
				GpxUtil.logDebug("ERR:time='" + timeText + "'");
				throw new WrappedException(new IllegalArgumentException("time='" + timeText + "'"));
			}
			String miliSep=time.substring(tzStartMark - 4, tzStartMark - 3);
			if(miliSep.equals(".")){
				// milliseconds already present
			}else{
				String bef=time.substring(0, tzStartMark);
				String aft=time.substring(tzStartMark);
				time = bef + ".000" + aft;
			}
		}
		Time t=this.time;
		try{
			t.parse3339(time);
		}catch(TimeFormatException e){
			GpxUtil.logDebug("ERR:time='" + timeText + "'");
			throw new WrappedException(new IllegalArgumentException("time='" + timeText + "'"));
		}
		// normalize(false) returns the parsed time as milliseconds since the epoch.
		long tm2=t.normalize(false);
		return new Date(tm2);
	}
}
