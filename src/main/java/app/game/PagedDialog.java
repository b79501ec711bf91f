/*
 * Shows a full-screen fee confirmation for one entry and holds the caller until the user is done
 * with it. show wraps the fee and help texts, makes the dialog current and starts run on a new
 * thread. It then repaints every 70 ms until run clears active. run reads keys and scrolls; on
 * confirm it calls performPayment, which starts a PaymentTask and waits on running. paint picks
 * its layout from RequestManager status and the entry's counter. Most state is static and shared
 * by these threads: active, running, succeeded, the wrapped lines and the scroll offsets.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import platform.device.DeviceInfo;

public final class PagedDialog extends Canvas implements Runnable, MessageListener {
   private static PagedDialog instance;
   private String message = "";
   public static String headline = null;
   public static String footer = null;
   private static String suffix = null;
   /**
    * Set by performPayment before its task starts; the wait loop there ends only when this is
    * cleared.
    */
   public static boolean running = false;
   public static boolean succeeded = false;
   /**
    * show's repaint loop runs while this is true, and only run clears it.
    */
   private static boolean active = false;
   private static String[] feeLines = null;
   private static String[] helpLines = null;
   /**
    * Rows that fit in the height less 30 px, capped at the line count. For mode 2 entries paint
    * recomputes it from the help lines.
    */
   private static int visibleRows = 0;
   private static int feeScroll = 0;
   private static int helpScroll = 0;
   RequestManager requestManager = null;
   private int width = GameEngine.screenWidth;
   private int height = GameEngine.screenHeight;
   private static Font font = Font.getDefaultFont();
   private int lineHeight = font.getHeight();
   /**
    * -1 while no dialog is up, so paint draws only the black background.
    */
   int feeIndex = -1;
   private int elapsed;
   boolean aborted = false;
   private DeviceInfo deviceInfo = new DeviceInfo(Main.midlet);
   /**
    * Scratch list for wrapText, discarded after each call.
    */
   private static Vector lines = null;
   int resultCode = -1;
   /**
    * Per-entry counters indexed by feeIndex, which paint and run compare with the entry's feeModes
    * value.
    */
   public static int[] counters = new int[15];
   public static int spent = 0;
   public static int limit = 0;

   private PagedDialog() {
      super();
      // Full screen before it is first shown: the host lays out a canvas by its mode when it is
      // shown, and paint's own call comes too late for that.
      this.setFullScreenMode(true);
   }

   public static PagedDialog getInstance() {
      if(instance == null) {
         instance = new PagedDialog();
      }

      return instance;
   }

   /**
    * Returns true without showing anything when the entry's mode is 0. Otherwise the calling
    * thread stays here until run ends; then the previous canvas comes back and succeeded is
    * returned.
    */
   public final boolean show(Canvas previous, int type, int index) {
      Main.canvas.clearKeys();
      this.feeIndex = index;
      headline = this.deviceInfo.readHeadline();
      footer = this.deviceInfo.readFooter();
      suffix = "";
      if(GameData.feeModes[index][0] == 0) {
         return true;
      } else {
         if(GameData.showSpent) {
            // With showSpent the spent amount is added, capped at spendCap: spent 12 with a cap of
            // 10 shows 10.
            feeLines = wrapText((new StringBuffer()).append(GameData.feeTexts[index]).append("; 已消费").append(spent < GameData.spendCap?spent:GameData.spendCap).append("元").append(suffix).toString(), '|', this.width);
         } else {
            feeLines = wrapText((new StringBuffer()).append(GameData.feeTexts[index]).append(suffix).toString(), '|', this.width);
         }

         helpLines = wrapText(GameData.texts[15], '|', this.width);
         // For example, a height of 320 with a line height of 20 gives 14 rows. A shorter fee text
         // lowers this to its line count.
         visibleRows = (this.height - 30) / this.lineHeight;
         if(visibleRows > feeLines.length) {
            visibleRows = feeLines.length;
         }

         feeScroll = helpScroll = 0;
         this.requestManager = RequestManager.getInstance(this, 0);
         Display.getDisplay(Main.midlet).setCurrent(this);
         this.repaint();
         // Without a manager no key thread starts; the dialog stays up for 300 ms and show returns
         // false.
         if(this.requestManager == null) {
            succeeded = false;

            try {
               Thread.sleep(300L);
            } catch (InterruptedException ignored) {
               ;
            }
         } else {
            active = true;
            (new Thread(this)).start();

            while(active) {
               try {
                  this.repaint();
                  Thread.sleep(70L);
               } catch (InterruptedException ignored) {
                  ;
               }
            }
         }

         PagedDialog dialog = this;
         // feeIndex returns to -1 so later repaints draw only the background. clearStatus sets
         // status back to 0, which send needs before it accepts another request.
         this.feeIndex = -1;
         Main.canvas.clearKeys();
         RequestManager.clearStatus();
         dialog.elapsed = 0;
         this.repaint();
         Display.getDisplay(Main.midlet).setCurrent(previous);
         // Keys are cleared on both sides of the switch, so presses made on the dialog do not
         // reach the previous canvas.
         Main.canvas.clearKeys();
         return succeeded;
      }
   }

   // Breaks the text at '|' and wherever a line gets wider than maxWidth pixels.
   private static String[] wrapText(String text, char separator, int maxWidth) {
      // Width adds up per character. A '|' ends the line and is dropped. An overflow ends the line
      // before the current character, which starts the next line with its own width. With maxWidth
      // 10 and characters 4 px wide, "abcd" gives "ab" and "cd".
      int pos = 0;
      int start = 0;
      int lineWidth = 0;
      int length = text.length();
      if(lines == null) {
         lines = new Vector();
      }

      lines.removeAllElements();
      int count = 0;

      while(true) {
         // The last piece is always added, so empty text or a trailing '|' gives an empty final
         // line.
         if(pos >= length) {
            lines.addElement(text.substring(start, pos));
            String[] result = new String[count = lines.size()];

            for(int n = 0; n < count; ++n) {
               result[n] = (String)lines.elementAt(n);
            }

            lines.removeAllElements();
            lines = null;
            System.gc();
            return result;
         }

         char ch = text.charAt(pos);
         lineWidth += font.charWidth(ch);
         if(ch == '|') {
            lines.addElement(text.substring(start, pos));
            lineWidth = 0;
            start = ++pos;
         } else if(lineWidth > maxWidth) {
            lines.addElement(text.substring(start, pos));
            lineWidth = font.charWidth(ch);
            start = pos++;
         } else {
            ++pos;
         }
      }
   }

   private static void handleScroll() {
      // Key -1 moves up and -2 moves down, and both offsets move together. Each is clamped from 0
      // to the line count minus visibleRows: 20 lines with 14 rows allow 0 to 6, and a text
      // shorter than the view stays at 0.
      if(Main.canvas.key == -1 || Main.canvas.key == -2) {
         if(Main.canvas.key == -1) {
            --feeScroll;
         } else if(Main.canvas.key == -2) {
            ++feeScroll;
         }

         if(feeScroll <= 0) {
            feeScroll = 0;
         } else if(feeScroll >= feeLines.length - visibleRows) {
            feeScroll = Math.max(0, feeLines.length - visibleRows);
         }

         if(Main.canvas.key == -1) {
            --helpScroll;
         } else if(Main.canvas.key == -2) {
            ++helpScroll;
         }

         if(helpScroll <= 0) {
            helpScroll = 0;
         } else if(helpScroll >= helpLines.length - visibleRows) {
            helpScroll = Math.max(0, helpLines.length - visibleRows);
         }
      }

   }

   // Starts the payment task and blocks until it clears the running flag.
   private boolean performPayment() {
      // Both flags are set before the task starts, so the wait below cannot see a stale value from
      // an earlier attempt.
      running = true;
      succeeded = false;
      this.elapsed = 0;
      long startTime = System.currentTimeMillis();
      this.resultCode = -1;
      (new Thread(new PaymentTask(this))).start();

      while(running) {
         try {
            Thread.sleep(70L);
         } catch (InterruptedException ignored) {
            ;
         }
      }

      // Elapsed time in ms covers the whole task. It is written to the stage, with resultCode,
      // only on success.
      this.elapsed = (int)(System.currentTimeMillis() - startTime);
      running = false;
      if(succeeded) {
         Main.canvas.stage.handleEvent(this.feeIndex, this.elapsed, this.resultCode);
      }

      // Saves the globals (unlock flags, counters, spent) whether or not the payment succeeded.
      GameMenu.saveGlobals();
      return succeeded;
   }

   public final void keyPressed(int keyCode) {
      // Keys go to the main canvas, where run's pollKey reads them while this dialog is current.
      Main.canvas.keyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      Main.canvas.keyReleased(keyCode);
   }

   public final void setMessage(String message) {
      this.message = message;
   }

   /**
    * The layout follows RequestManager status. 0 shows the fee text and soft-key labels, 1 to 3 a
    * centred message, 4 and 5 the result. Any other status, or no fee (show has ended), leaves
    * only the black background.
    */
   protected final void paint(Graphics graphics) {
      this.setFullScreenMode(true);
      graphics.setFont(font);
      graphics.setColor(0);
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      switch(this.feeIndex < 0?-1:RequestManager.getStatus()) {
         case 0:
            graphics.setColor(255, 0, 0);
            // For a mode 2 entry whose counter is 1, the message sits at the top and the help text
            // replaces the fee text.
            if(GameData.feeModes[this.feeIndex][0] == 2 && counters[this.feeIndex] == 1) {
               graphics.drawString(this.message, this.getWidth() >> 1, 0, 17);
            }

            graphics.setColor(-1);
            // Null until show has wrapped the fee text.
            if(feeLines == null) {
               return;
            }

            // Centres the rows vertically: 14 rows of 20 px on a 320 px screen start at 20.
            int top = (this.getHeight() - this.lineHeight * visibleRows) / 2;
            if(GameData.feeModes[this.feeIndex][0] == 2) {
               if(counters[this.feeIndex] == 1) {
                  // visibleRows is shared with handleScroll, so this recount from the help lines
                  // also sets the scroll limit of the fee text.
                  visibleRows = (this.height - 30) / this.lineHeight;
                  if(visibleRows > helpLines.length) {
                     visibleRows = helpLines.length;
                  }

                  int helpTop = (this.getHeight() - this.lineHeight * visibleRows) / 2;

                  for(int row = 0; row < visibleRows && row + helpScroll < helpLines.length; ++row) {
                     graphics.drawString(helpLines[helpScroll + row], 0, helpTop + this.lineHeight * row, 0);
                  }
               } else {
                  for(int row = 0; row < visibleRows && row + feeScroll < feeLines.length; ++row) {
                     graphics.drawString(feeLines[feeScroll + row], 0, top + this.lineHeight * row, 0);
                  }
               }
            } else {
               for(int row = 0; row < visibleRows && row + feeScroll < feeLines.length; ++row) {
                  graphics.drawString(feeLines[feeScroll + row], 0, top + this.lineHeight * row, 0);
               }
            }

            int areaHeight = this.height;
            int areaWidth = this.width;
            // Up and down triangles 20 px above the bottom follow feeScroll; each shows when lines
            // lie above or below the view.
            int arrowY = areaHeight - 20;
            graphics.setColor(-1);
            if(feeScroll > 0) {
               graphics.drawLine(areaWidth >> 1, arrowY, (areaWidth >> 1) - 5, arrowY + 5);
               graphics.drawLine(areaWidth >> 1, arrowY, (areaWidth >> 1) + 5, arrowY + 5);
               graphics.drawLine((areaWidth >> 1) + 5, arrowY + 5, (areaWidth >> 1) - 5, arrowY + 5);
            }

            if(feeScroll + visibleRows < feeLines.length) {
               graphics.drawLine(areaWidth >> 1, arrowY + 15, (areaWidth >> 1) - 5, arrowY + 5 + 5);
               graphics.drawLine(areaWidth >> 1, arrowY + 15, (areaWidth >> 1) + 5, arrowY + 5 + 5);
               graphics.drawLine((areaWidth >> 1) + 5, arrowY + 5 + 5, (areaWidth >> 1) - 5, arrowY + 5 + 5);
            }

            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which put texts[11] and
            // texts[12] in the bottom corners.
            graphics.drawString(GameData.texts[11], 0, this.getHeight(), 36);
            graphics.drawString(GameData.texts[12], this.getWidth(), this.getHeight(), 40);
            return;
         case 1:
         case 2:
         case 3:
            graphics.setColor(255, 0, 0);
            // Anchor 17 is TOP|HCENTER, so the top of the message sits at mid height.
            graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() >> 1, 17);
            return;
         case 4:
         case 5:
            graphics.setColor(255, 0, 0);
            // Anchor 33 (BOTTOM|HCENTER) puts the bottom of the message at a quarter of the
            // height. A mode 2 entry with counter 1 keeps it at the top instead.
            if(GameData.feeModes[this.feeIndex][0] == 2) {
               if(counters[this.feeIndex] == 1) {
                  graphics.drawString(this.message, this.getWidth() >> 1, 0, 17);
               } else {
                  graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() >> 2, 33);
               }
            } else {
               graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() >> 2, 33);
            }

            if(GameData.feeModes[this.feeIndex][0] == 2) {
               if(counters[this.feeIndex] == 1) {
                  graphics.setColor(-1);
                  if(helpLines == null) {
                     return;
                  }

                  // Same layout as status 0, but here the arrows follow helpScroll.
                  visibleRows = (this.height - 30) / this.lineHeight;
                  if(visibleRows > helpLines.length) {
                     visibleRows = helpLines.length;
                  }

                  int listTop = (this.getHeight() - this.lineHeight * visibleRows) / 2;

                  for(int row = 0; row < visibleRows && row + helpScroll < helpLines.length; ++row) {
                     graphics.drawString(helpLines[helpScroll + row], 0, listTop + this.lineHeight * row, 0);
                  }

                  int panelHeight = this.height;
                  int panelWidth = this.width;
                  int markY = panelHeight - 20;
                  graphics.setColor(-1);
                  if(helpScroll > 0) {
                     graphics.drawLine(panelWidth >> 1, markY, (panelWidth >> 1) - 5, markY + 5);
                     graphics.drawLine(panelWidth >> 1, markY, (panelWidth >> 1) + 5, markY + 5);
                     graphics.drawLine((panelWidth >> 1) + 5, markY + 5, (panelWidth >> 1) - 5, markY + 5);
                  }

                  if(helpScroll + visibleRows < helpLines.length) {
                     graphics.drawLine(panelWidth >> 1, markY + 15, (panelWidth >> 1) - 5, markY + 5 + 5);
                     graphics.drawLine(panelWidth >> 1, markY + 15, (panelWidth >> 1) + 5, markY + 5 + 5);
                     graphics.drawLine((panelWidth >> 1) + 5, markY + 5 + 5, (panelWidth >> 1) - 5, markY + 5 + 5);
                  }

                  graphics.drawString(GameData.texts[11], 0, this.getHeight(), 36);
                  graphics.drawString(GameData.texts[12], this.getWidth(), this.getHeight(), 40);
               }

               // For mode 2, texts[10] shows only once the counter reaches the mode value; other
               // modes always show it.
               if(counters[this.feeIndex] != GameData.feeModes[this.feeIndex][0]) {
                  return;
               }
            }

            graphics.drawString(GameData.texts[10], this.getWidth() >> 1, this.getHeight() >> 1, 17);
            return;
         default:
      }
   }

   /**
    * There are three phases. First wait for confirm (-6) or cancel (-7). If the entry's counter is
    * still below its mode value (a refusal, or the first of two payments), confirm pays again and
    * any other key leaves. Then stay open until any key is pressed.
    */
   public final void run() {
      boolean waiting;
      // Phase one repaints after each pass and polls every 40 ms.
      for(waiting = true; waiting; this.repaint()) {
         // Stored in Main.canvas.key because handleScroll reads the key from there.
         Main.canvas.key = Main.canvas.pollKey();
         handleScroll();
         if(Main.canvas.key == -6) {
            try {
               // waiting is cleared before the call, so an exception during the payment still ends
               // this phase.
               waiting = false;
               succeeded = this.performPayment();
            } catch (Exception ignored) {
               ;
            }
         } else if(Main.canvas.key == -7) {
            succeeded = false;
            // Cancel releases show at once with a false result.
            active = false;
            return;
         }

         try {
            Thread.sleep(40L);
         } catch (InterruptedException ignored) {
            ;
         }
      }

      Main.canvas.clearKeys();
      if(counters[this.feeIndex] < GameData.feeModes[this.feeIndex][0]) {
         waiting = true;

         while(waiting) {
            Main.canvas.key = Main.canvas.pollKey();
            handleScroll();
            if(Main.canvas.key == -6) {
               try {
                  waiting = false;
                  succeeded = this.performPayment();
               } catch (Exception ignored) {
                  ;
               }
            } else if(Main.canvas.key != 0 && Main.canvas.key != -1 && Main.canvas.key != -2) {
               // Any key but confirm and the scroll keys leaves, as texts[10] on the result says.
               succeeded = false;
               active = false;
               return;
            }

            try {
               Thread.sleep(40L);
            } catch (InterruptedException ignored) {
               ;
            }

            this.repaint();
         }
      }

      // Phase three: any nonzero key clears active, which ends both this loop and show's wait.
      Main.canvas.clearKeys();

      while(true) {
         Main.canvas.key = Main.canvas.pollKey();
         if(Main.canvas.key != 0) {
            active = false;
         }

         try {
            Thread.sleep(40L);
         } catch (InterruptedException ignored) {
            ;
         }

         if(!active) {
            return;
         }

         this.repaint();
      }
   }
}
