/*
 * Times up to 18 slots. pause records the moment it was called so elapsed stops growing, and
 * resume moves the start forward by the paused span. start and elapsed index the arrays directly,
 * so init must come first.
 */
package app.game;

public final class Stopwatch {
   private static long[] startTimes;
   private static long[] pauseTimes;

   public static void init(int count) {
      startTimes = new long[18];
      pauseTimes = new long[18];
   }

   public static final long elapsed(int slot) {
      return pauseTimes[slot] != 0L?pauseTimes[slot] - startTimes[slot]:System.currentTimeMillis() - startTimes[slot];
   }

   public static final void pause(int slot) {
      if(pauseTimes != null && pauseTimes[slot] == 0L) {
         pauseTimes[slot] = System.currentTimeMillis();
      }

   }

   public static final void resume(int slot) {
      if(pauseTimes != null && pauseTimes[slot] != 0L) {
         long pausedFor = System.currentTimeMillis() - pauseTimes[slot];
         // Started at 1000, paused at 1500 and resumed at 2000, the start becomes 1500.
         startTimes[slot] += pausedFor;
         pauseTimes[slot] = 0L;
      }

   }

   public static final void start(int slot) {
      startTimes[slot] = System.currentTimeMillis();
      pauseTimes[slot] = 0L;
   }
}
