/*
 * Comparator whose ordering is chosen by kind. Kinds 1 and 2 sort File entries latest modified
 * first, and 3 compares numeric strings as integers. Kinds 4 and 8 sort TrackEntry items by
 * descending startTime, 5 and 6 compare getDateText descending and ascending, and 7 compares
 * parsed day numbers. Any other kind compares plain strings.
 */
package location;

import android.os.Build;
import android.view.View;

import com.google.android.gms.location.ActivityTransition;
import com.google.api.services.drive.model.File;
import com.selrovio.evverex_impl.KukanAct;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.TrackEntry;

import java.util.Comparator;
import java.util.WeakHashMap;

public final class SortComparator implements Comparator
{
	public final int kind;

	public SortComparator(final int kind)
	{
		this.kind = kind;
	}

	@Override
	public final int compare(final Object o1, final Object o2)
	{
		switch (kind)
		{
		case 1:
			{
				File file1 = (File) o1;
				File file2 = (File) o2;
				// Negating the ascending result puts larger modified times first, so 2000 comes
				// before 1000.
				return -Long.valueOf(file1.getModifiedTime().getValue()).compareTo(Long.valueOf(file2.getModifiedTime().getValue()));
			}
		case 2:
			{
				File file1 = (File) o1;
				File file2 = (File) o2;
				return -Long.valueOf(file1.getModifiedTime().getValue()).compareTo(Long.valueOf(file2.getModifiedTime().getValue()));
			}
		case 3:
			// Parsing makes "9" sort before "10", unlike the plain string case; a non-numeric
			// string throws NumberFormatException.
			return Integer.valueOf((String) o1).compareTo(Integer.valueOf((String) o2));
		case 4:
			// The arguments are swapped, so a later startTime sorts first.
			return ((TrackEntry) o2).startTime.compareTo(((TrackEntry) o1).startTime);
		case 5:
			return -ExternalUtil.getDateText((TrackEntry) o1).compareTo(ExternalUtil.getDateText((TrackEntry) o2));
		case 6:
			return ExternalUtil.getDateText((TrackEntry) o1).compareTo(ExternalUtil.getDateText((TrackEntry) o2));
		case 7:
			{
				int day1 = KukanAct.parseDay(ExternalUtil.getDateText((TrackEntry) o1));
				int day2 = KukanAct.parseDay(ExternalUtil.getDateText((TrackEntry) o2));
				// Equal days give 0; otherwise the smaller day number sorts first.
				if (day1 == day2)
				{
					return 0;
				}
				return day1 < day2 ? -1 : 1;
			}
		case 8:
			return ((TrackEntry) o2).startTime.compareTo(((TrackEntry) o1).startTime);
		default:
			return ((String)o1).compareTo((String)o2);
		}
	}
}
