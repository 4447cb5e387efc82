/*
 * Handles a dialog button that sends the chart text in one of two ways. Mode 0 sends it through a
 * plain-text ACTION_SEND intent started by ExternalUtil. Any other mode puts it on the clipboard
 * under a "text_data" label and shows a short confirmation toast. The host's chart is the Context
 * for both paths.
 */
package app.evverex.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class ShareCopyListener implements DialogInterface.OnClickListener{
	public final String text;
	public final ChartClickListener host;
	public final int mode;

	public ShareCopyListener(ChartClickListener modal,String textToCopy, int mode){
		this.mode=mode;
		this.host=modal;
		this.text=textToCopy;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which){
		String textToCopy=text;
		ChartClickListener host=this.host;
		switch(mode){
		case 0:{
			Intent intent=new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToCopy);
			
			ExternalUtil.startShareIntent(host.chart, intent);
			break;
		}
		default:{
			final Context c = host.chart;
			// The ClipData is built directly so its description carries the "text_data" label with
			// a single text/plain type.
			ClipData.Item item = new ClipData.Item(textToCopy);
			String[] mimeTypes = { "text/plain" };
			ClipData clip2=new ClipData(new ClipDescription("text_data", mimeTypes), item);
			((ClipboardManager)c.getSystemService("clipboard")).setPrimaryClip(clip2);
			Toast.makeText(host.chart, R.string.ca_t_copied, Toast.LENGTH_SHORT).show();
			break;
		}
		}
	}
}
