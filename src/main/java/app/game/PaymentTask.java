package app.game;

/**
 * Carries out one payment of the dialog's fee through RequestManager.send. The fee counts as paid
 * only once its counter reaches the number of payments its mode asks for (feeModes[fee][0]).
 */
final class PaymentTask implements Runnable {
   private PagedDialog dialog;

   PaymentTask(PagedDialog dialog) {
      this.dialog = dialog;
   }

   public final void run() {
      try {
         int fee = this.dialog.feeIndex;
         // A refused attempt leaves status 5, and send answers -3 until it is cleared, so a retry
         // needs this.
         RequestManager.clearStatus();
         int result = this.dialog.requestManager.send(GameData.feeTargets[fee], (new StringBuffer()).append("fee=").append(fee).append("&price=").append(GameData.feeModes[fee][1]).toString());
         this.dialog.resultCode = result;
         if(result == 4) {
            ++PagedDialog.counters[fee];
            PagedDialog.spent += GameData.feeModes[fee][1];
            PagedDialog.succeeded = PagedDialog.counters[fee] >= GameData.feeModes[fee][0];
         }
      } catch (Throwable ex) {
         ex.printStackTrace();
      } finally {
         // performPayment waits for this flag.
         PagedDialog.running = false;
      }
   }
}
