package app.game;

import java.util.Vector;

/**
 * Fee data of the payment dialog, read once from table 42 (t/42.txt). texts are the dialog's
 * own strings, not the engine's. texts[2], the billing address, is the MIDlet property
 * Billing-Url; without it texts[2] stays empty and every request fails.
 */
public final class GameData {
   public static String[] texts = new String[16];
   // Per fee index {mode, price}: mode is the number of paid requests the fee needs (0 = free, show
   // returns true at once), price the yuan added to PagedDialog.spent by each paid request.
   public static int[][] feeModes = new int[128][2];
   public static String[] feeTexts = new String[128];
   // Appended to texts[2] to give the request address of each fee.
   public static String[] feeTargets = new String[128];
   public static boolean showSpent = false;
   public static int spendCap = 0;

   static {
      load();
   }

   private GameData() {
   }

   /**
    * Rows are "text, index, -, -, -, string", "showSpent, 0 or 1", "spendCap, yuan" and
    * "fee, index, mode, price, target, text". Fee indices missing from the table stay free (mode 0).
    */
   public static void load() {
      for(int i = 0; i < texts.length; ++i) {
         texts[i] = "";
      }

      for(int i = 0; i < feeTexts.length; ++i) {
         feeModes[i][0] = feeModes[i][1] = 0;
         feeTexts[i] = feeTargets[i] = "";
      }

      Vector table = new Vector();
      Main.canvas.loadTable(42, table, false);
      String[] cell = {""};
      for(int row = 0, rows = GameEngine.rows(table); row < rows; ++row) {
         GameEngine.readRecord(table, row, 0, 0, cell, false);
         int index = GameEngine.readRecord(table, row, 1, 0, null, false);
         if(cell[0].equals("text")) {
            GameEngine.readRecord(table, row, 5, 0, cell, false);
            texts[index] = cell[0];
         } else if(cell[0].equals("showSpent")) {
            showSpent = index == 1;
         } else if(cell[0].equals("spendCap")) {
            spendCap = index;
         } else if(cell[0].equals("fee")) {
            feeModes[index][0] = GameEngine.readRecord(table, row, 2, 0, null, false);
            feeModes[index][1] = GameEngine.readRecord(table, row, 3, 0, null, false);
            GameEngine.readRecord(table, row, 4, 0, cell, false);
            feeTargets[index] = cell[0];
            GameEngine.readRecord(table, row, 5, 0, cell, false);
            feeTexts[index] = cell[0];
         }
      }

      String url = Main.midlet == null?null:Main.midlet.getAppProperty("Billing-Url");
      texts[2] = url == null?"":url.trim();
   }
}
