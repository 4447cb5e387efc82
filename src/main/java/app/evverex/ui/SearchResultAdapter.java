/*
 * List adapter for track search results, reading TrackEntry rows from the list in searchState.f.
 * Each row shows the title, an optional note, distance with duration, a start-to-end time range, a
 * record count and an optional path. Rows are styled with font sizes from RecordStorage and a
 * fixed ColorPalette. The distance and count strings need reads through KukanAct, so they are
 * computed once per row position and kept in two caches.
 */
package app.evverex.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public final class SearchResultAdapter extends ArrayAdapter {
   public final com.google.android.gms.internal.auth.l_2 searchState;
   public final LayoutInflater inflater;
   /**
    * Fixed pattern: characters 0 to 10 are the date and a space. getView relies on this when it
    * shortens the end time.
    */
   public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
   /**
    * Both caches are keyed by row position, not by entry, so a cached string fits only while each
    * position keeps the same entry.
    */
   public final HashMap nameCache = new HashMap();
   public final HashMap lengthCache = new HashMap();
   public final ColorPalette colors;
   public final Context context;

   public SearchResultAdapter(com.google.android.gms.internal.auth.l_2 searchState, Context context) {
      // The same list also goes to the superclass, but getCount and getItem read searchState.f on
      // every call.
      super(context, R.layout.kukan_search_row, (ArrayList) searchState.f);
      this.searchState = searchState;
      this.context = context;
      LayoutInflater inf = (LayoutInflater)context.getSystemService("layout_inflater");
      this.inflater = inf;
      this.colors = ColorPalette.createDefault();
   }

   @Override
   public final int getViewTypeCount() {
      return 1;
   }

   @Override
   public final boolean hasStableIds() {
      return false;
   }

   @Override
   public final boolean isEmpty() {
      return this.getCount() == 0;
   }

   @Override
   public final boolean areAllItemsEnabled() {
      return false;
   }

   @Override
   public final boolean isEnabled(int position) {
      return true;
   }

   @Override
   public final int getCount() {
      ArrayList data = (ArrayList) this.searchState.f;
      // A null list is shown as an empty list instead of failing.
      if(data == null) {
         return 0;
      }

      return data.size();
   }

   @Override
   public final Object getItem(int position) {
      TrackEntry item = (TrackEntry) ((ArrayList) this.searchState.f).get(position);
      return item;
   }

   @Override
   public final long getItemId(int position) {
      // Ids are just positions, which matches hasStableIds returning false.
      return (long)position;
   }

   @Override
   public final int getItemViewType(int position) {
      return 0;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View newView = convertView;
      if(convertView == null) {
         LayoutInflater ltmp = this.inflater;
         newView = ltmp.inflate(R.layout.kukan_search_row, parent, false);
      }

      TextView v1 = (TextView)newView.findViewById(R.id.ltext1);
      TextView v2 = (TextView)newView.findViewById(R.id.ltext2);
      TextView v3 = (TextView)newView.findViewById(R.id.ltext3);
      TextView v4 = (TextView)newView.findViewById(R.id.ltext4);
      TextView v5 = (TextView)newView.findViewById(R.id.ltext1d);
      TextView v6 = (TextView)newView.findViewById(R.id.ltext7);
      Context act = this.context;
      ExternalUtil.setTextSizeIfPositive(v1, RecordStorage.getFontSizeTitle(act));
      ExternalUtil.setTextSizeIfPositive(v5, RecordStorage.getFontSizeDesc(act));
      ExternalUtil.setTextSizeIfPositive(v2, RecordStorage.getFontSizeDesc(act));
      ExternalUtil.setTextSizeIfPositive(v3, RecordStorage.getFontSizePosition(act));
      ExternalUtil.setTextSizeIfPositive(v4, RecordStorage.getFontSizePosition(act));
      ExternalUtil.setTextSizeIfPositive(v6, RecordStorage.getFontSizePosition(act));
      ColorPalette cs = this.colors;
      v1.setTextColor(cs.colorWhite);
      v5.setTextColor(cs.colorBeige);
      v2.setTextColor(cs.colorCyan);
      v3.setTextColor(cs.colorRed);
      v4.setTextColor(cs.colorYellow);
      v6.setTextColor(cs.colorGreen);
      TrackEntry display = (TrackEntry) ((ArrayList) this.searchState.f).get(position);
      v1.setText(display.title);
      // An empty or null note hides its view, so a reused row does not show an earlier note.
      if(TextUtils.isEmpty(display.note)) {
         v5.setVisibility(View.GONE);
      } else {
         v5.setText(display.note);
         v5.setVisibility(View.VISIBLE);
      }

      String s2 = (String)this.nameCache.get(Integer.valueOf(position));
      if(s2 == null) {
         // Whole seconds between start and end; for example, 5,400,000 ms gives 5400.
         int durationSec = (int)((display.endTime.getTime() - display.startTime.getTime()) / 1000);

         try {
            s2 = ExternalUtil.formatDistance(KukanAct.countTrackPoints(act, display))
                  + " (" + KukanAct.formatDuration(act, durationSec, false) + ")";
            this.nameCache.put(Integer.valueOf(position), s2);
         } catch (RuntimeException ex) {
            // A missing track file leaves s2 null and caches nothing, so the string is computed
            // again the next time this row is drawn. Any other runtime error is rethrown.
            if(!(ex.getCause() instanceof FileNotFoundException)) {
               throw ex;
            }
         }
      }

      v2.setText(s2);
      SimpleDateFormat dateFormat = this.dateFormat;
      String startStr = dateFormat.format(display.startTime);
      String newStr = dateFormat.format(display.endTime);
      // The start time is printed in full. substring(11) keeps only HH:mm of the end time, and a
      // fullwidth tilde joins the two.
      v3.setText(startStr + "\uff5e" + newStr.substring(11));
      String s3 = (String)this.lengthCache.get(Integer.valueOf(position));
      if(s3 == null) {
         // Record count in parentheses, read once per position and then served from the cache.
         s3 = "(" + KukanAct.readRecordCount(act, display) + ")";
         this.lengthCache.put(Integer.valueOf(position), s3);
      }

      v4.setText(s3);
      // The path line is shown, in brackets, only when the entry has a path.
      if(TextUtils.isEmpty(display.path)) {
         v6.setVisibility(View.GONE);
      } else {
         v6.setText("[" + display.path + "]");
         v6.setVisibility(View.VISIBLE);
      }

      return newView;
   }
}
