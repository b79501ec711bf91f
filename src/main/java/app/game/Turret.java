/*
 * A fixed sprite that shows an item icon and has a cooldown on collisions. The constructor looks
 * up the icon and packs the size of menuSheet frame set 16 into frameInfo. collides tests an area
 * against a box of that size, centred on the point pixelToTile gives for the sprite, but only
 * while ready. Once ready is cleared, update counts props[13] down and then sets it again.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Sprite {
   boolean ready = true;

   public Turret(GameMenu stage, int x, int y, int iconId) {
      super(stage, x, y);
      // A non-negative state[5] lets draw run.
      this.state[5] = 255;
      this.frames = new short[1][1];
      this.props[13] = 25;
      this.props[5] = (short)iconId;
      if(iconId == 0) {
         // iconId 0 leaves props[9] at -1, so draw shows no icon.
         this.props[9] = -1;
      } else {
         this.props[9] = (byte)this.stage.player.itemInfo(iconId, ItemTable.ICON, null);
         short iconWidth = this.stage.engine.frameWidth(this.stage.engine.menuSheet, 16, 0);
         short iconHeight = this.stage.engine.frameHeight(this.stage.engine.menuSheet, 16, 0);
         // Packs the icon size into the upper bytes: height in bits 24-31, width in bits 16-23.
         this.frameInfo <<= 8;
         this.frameInfo += iconHeight;
         this.frameInfo <<= 8;
         this.frameInfo += iconWidth;
         this.frameInfo <<= 16;
      }
   }

   final boolean collides(short[] area) {
      // Reads back the packed width and height. When frames is null, half the tile size plus 2
      // is used instead.
      int boxWidth = this.frameInfo >> 16 & 255;
      int boxHeight = this.frameInfo >>> 24;
      if(this.frames == null) {
         boxWidth = (this.stage.flags[10] >> 1) + 2;
         boxHeight = (this.stage.flags[11] >> 1) + 2;
      }

      short[] center = this.stage.pixelToTile(this.state[0], this.state[1], null, false);
      // Halves truncate: a width of 15 gives 7 on each side of the centre.
      short[] box = new short[]{(short)(center[0] - boxWidth / 2), (short)(center[1] - boxHeight / 2), (short)(center[0] + boxWidth / 2), (short)(center[1] + boxHeight / 2)};
      return this.ready && GameEngine.intersects(area, box);
   }

   final boolean update(int tick) {
      if(!this.ready) {
         // From 25 the count reaches 0 after 25 calls. ready returns on the 26th, and the count
         // goes back to 25.
         if(this.props[13] > 0) {
            --this.props[13];
         } else {
            this.props[13] = 25;
            this.ready = true;
         }
      }

      return false;
   }

   final void draw(Graphics graphics, short[] clip) {
      if(this.state[5] >= 0) {
         int drawX = this.state[0] + this.stage.viewport[6];
         int drawY = this.state[1] + this.stage.viewport[7];
         if(this.props[9] >= 0) {
            this.stage.pixelToTile(drawX, drawY, null, false);
            this.stage.engine.drawFrame(graphics, this.stage.engine.menuSheet, drawX, drawY, 16, this.props[9] - 1);
         }

      }
   }
}
