/*
 * Dialog click listener whose behaviour is fixed by the action code passed at construction.
 */
package app.evverex.ui;

import android.content.DialogInterface;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
   /**
    * Action code read by onClick. Only the value 5 has an effect there.
    */
   public final int action;

   public DialogClickListener2(int action0) {
      this.action = action0;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Codes 0 to 4 and any unlisted code leave the dialog untouched. Code 5 dismisses the
      // clicked dialog whichever button was pressed, because the which argument is not read.
      switch(this.action) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         break;
      case 5:
         dialog.dismiss();
         break;
      default:
         return;
      }

   }

   private void onActionA(DialogInterface dialog, int which) {
   }

   private void onActionB(DialogInterface dialog, int which) {
   }

   private void onActionC(DialogInterface dialog, int which) {
   }

   private void onActionD(DialogInterface dialog, int which) {
   }

   private void onActionE(DialogInterface dialog, int which) {
   }

   private void onActionF(DialogInterface dialog, int which) {
   }

   private void onActionG(DialogInterface dialog, int which) {
   }

   private void onActionH(DialogInterface dialog, int which) {
   }

   private void onActionI(DialogInterface dialog, int which) {
   }

   private void onActionJ(DialogInterface dialog, int which) {
   }

   private void onActionK(DialogInterface dialog, int which) {
   }

   private void onActionL(DialogInterface dialog, int which) {
   }

   private void onActionM(DialogInterface dialog, int which) {
   }
}
