package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Fee data of the payment dialog, read once from the resource /fees.txt. texts are the dialog's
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
    * Lines are TAB-separated: "text, index, string", "showSpent, 0 or 1", "spendCap, yuan" and
    * "fee, index, mode, price, target, text". Fee indices missing from the file stay free (mode 0).
    */
   public static void load() {
      for(int i = 0; i < texts.length; ++i) {
         texts[i] = "";
      }

      for(int i = 0; i < feeTexts.length; ++i) {
         feeModes[i][0] = feeModes[i][1] = 0;
         feeTexts[i] = feeTargets[i] = "";
      }

      try {
         InputStream in = GameData.class.getResourceAsStream("/fees.txt");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int count;
         while((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         in.close();
         String data = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;

         while(start < data.length()) {
            int end = data.indexOf('\n', start);
            if(end < 0) {
               end = data.length();
            }

            String line = data.substring(start, end);
            start = end + 1;
            if(line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            if(line.length() == 0 || line.charAt(0) == '#') {
               continue;
            }

            String[] cell = cells(line);
            if(cell[0].equals("text") && cell.length > 2) {
               texts[Integer.parseInt(cell[1])] = cell[2];
            } else if(cell[0].equals("showSpent") && cell.length > 1) {
               showSpent = cell[1].equals("1");
            } else if(cell[0].equals("spendCap") && cell.length > 1) {
               spendCap = Integer.parseInt(cell[1]);
            } else if(cell[0].equals("fee") && cell.length > 5) {
               int fee = Integer.parseInt(cell[1]);
               feeModes[fee][0] = Integer.parseInt(cell[2]);
               feeModes[fee][1] = Integer.parseInt(cell[3]);
               feeTargets[fee] = cell[4];
               feeTexts[fee] = cell[5];
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      String url = Main.midlet == null?null:Main.midlet.getAppProperty("Billing-Url");
      texts[2] = url == null?"":url.trim();
   }

   // Splits a line at each TAB.
   private static String[] cells(String line) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while((end = line.indexOf('\t', start)) >= 0) {
         parts.addElement(line.substring(start, end));
         start = end + 1;
      }

      parts.addElement(line.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
