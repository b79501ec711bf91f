package app.game;

/**
 * A short-lived sprite drawn above the map (an effect). GameMenu appends it to the draw list
 * after every other sprite and leaves it out of the save.
 */
public final class Item extends Sprite {
   public Item(GameMenu stage, int x, int y) {
      super(stage, x, y);
   }

   /** Always last in the draw list, so the map walk in render stops at the first Item. */
   final int sortKey(int projection) {
      return Integer.MAX_VALUE;
   }
}
