/*
 * Runs one outgoing request at a time through shared static state. getInstance registers the
 * listener and mode. send stores url and body, sets status 1 and starts a RequestTask, which reads
 * them through getUrl, getBody and getMode. send then polls status every 100 ms until it is final
 * or 200 s pass. Text for the user reaches the listener through report. Status must return to 0,
 * through clearStatus, before the next send.
 */
package app.game;

public final class RequestManager {
   private static int mode = 0;
   public static int status = 0;
   private static String body;
   private static String url;
   private static RequestManager manager = null;
   private static MessageListener listener = null;
   private static Thread worker = null;

   /**
    * A null listener, or a mode outside 0 to 2, gives null. Otherwise the single manager is
    * returned with its listener and mode replaced.
    */
   public static RequestManager getInstance(MessageListener messageListener, int requestMode) {
      if(messageListener == null) {
         return null;
      } else if(requestMode >= 0 && requestMode <= 2) {
         listener = messageListener;
         mode = requestMode;
         if(manager == null) {
            manager = new RequestManager();
         }

         return manager;
      } else {
         return null;
      }
   }

   private RequestManager() {
      reset();
   }

   /**
    * Returns -2 for no listener or empty arguments, -3 while an earlier status is not cleared, -4
    * on timeout and -1 if polling throws. Otherwise it returns the final status: 4, 5 or negative.
    * Modes 0 and 1 put texts[2] before the target; mode 2 uses the target whole.
    */
   public final int send(String target, String content) {
      if(listener == null) {
         return -2;
      } else if(mode >= 0 && mode <= 2) {
         if(target != null && !target.equals("")) {
            if(content != null && !content.equals("")) {
               if(status != 0) {
                  return -3;
               } else {
                  if(mode != 2) {
                     url = new String((new StringBuffer()).append(GameData.texts[2]).append(target).toString());
                  } else {
                     url = new String(target);
                  }

                  body = new String(content);
                  status = 1;
                  worker = new Thread(new RequestTask(this));
                  worker.start();
                  long startTime = System.currentTimeMillis();
                  int result = -1;

                  try {
                     // Polls until the worker reports a final status or the timeout passes.
                     while(true) {
                        long waited = System.currentTimeMillis() - startTime;
                        if(status == 4 || status == 5 || status <= -1) {
                           return status;
                        }

                        // 200000 ms is 200 s. Status 5 makes the dialog show its result layout
                        // with texts[3].
                        if(waited > 200000L) {
                           status = 5;
                           notifyListener(GameData.texts[3]);
                           return -4;
                        }

                        Thread.currentThread();
                        Thread.sleep(100L);
                     }
                  } catch (Exception ex) {
                     Exception caught = ex;
                     ex.printStackTrace();
                     return result;
                  }
               }
            } else {
               return -2;
            }
         } else {
            return -2;
         }
      } else {
         return -2;
      }
   }

   /**
    * Waits, in 200 ms steps, for any earlier worker to end.
    */
   private static void reset() {
      status = 0;
      if(worker != null) {
         while(worker.isAlive()) {
            try {
               Thread.sleep(200L);
            } catch (InterruptedException ignored) {
               ;
            }
         }

         worker = null;
      }
   }

   private static void notifyListener(String text) {
      if(listener != null) {
         listener.setMessage(text);
      }

   }

   public static int getStatus() {
      return status;
   }

   public static void clearStatus() {
      status = 0;
   }

   static int getMode() {
      return mode;
   }

   static void report(String text) {
      notifyListener(text);
   }

   static String getUrl() {
      return url;
   }

   static String getBody() {
      return body;
   }
}
