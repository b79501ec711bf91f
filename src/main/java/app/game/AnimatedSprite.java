/*
 * Animates a sprite through rows of frames, plus an optional overlay layer, each on its own delay
 * counter. setAction picks a row and restarts it. update runs once per tick: it advances the frame
 * and the overlay index and flags the stage for redraw. drawLayer draws the overlay raised above
 * the sprite by the height of the first base frame.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {
   public AnimatedSprite(GameMenu stage, int x, int y) {
      super(stage, x, y);
   }

   /**
    * A direction above 3 is replaced by a random one from 0 to 3. The row is direction plus 4
    * times action, so direction 2 with action 1 selects row 6, from frame 0. Without frames,
    * state[5] becomes -1 and update skips animation.
    */
   final void setAction(int direction, int action) {
      if(direction > 3) {
         direction = this.stage.randomBelow(4);
      }

      this.props[8] = (byte)direction;
      this.props[9] = (byte)action;
      if(this.frames == null) {
         this.state[5] = -1;
      } else {
         this.state[9] = 0;
         this.state[5] = (short)(this.props[8] + 4 * this.props[9]);
         this.showFrame(this.state[5], this.state[9]);
      }
   }

   final boolean update(int tick) {
      if(this.state[5] >= 0 && this.frames != null) {
         int delay;
         // The delay is the low 4 bits of frameInfo times frameDelay. Below 2 the frame steps on
         // every call. Otherwise state[3] is reset here and incremented at the end, so with a
         // delay of 3 the frame steps on every third call.
         if((delay = (this.frameInfo & 15) * this.frameDelay) < 2 || this.state[3] % delay == 0) {
            this.state[3] = 0;
            int frameCount = this.frames[this.state[5]].length;
            if(this.state[9] + 1 < frameCount) {
               ++this.state[9];
            } else {
               this.state[9] = 0;
            }

            this.showFrame(this.state[5], this.state[9]);
            this.stage.dirtyMask |= 5;
         }

         delay = (this.overlayInfo & 15) * this.overlayDelay;
         if(this.overlay != null && (delay < 2 || this.state[4] % delay == 0)) {
            this.state[4] = 0;
            int overlayCount = this.overlay.length;
            if(this.props[17] + 1 < overlayCount) {
               ++this.props[17];
            } else {
               this.props[17] = 0;
            }

            this.stage.dirtyMask |= 5;
         }
      }

      ++this.state[3];
      ++this.state[4];
      return false;
   }

   final void drawLayer(Graphics graphics, short[] clip) {
      if(this.overlay != null && this.frames != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.stage.engine.measure(0, 0, this.frames[0][0], bounds, -1);
         this.stage.engine.drawFrames(graphics, this.overlay, this.state[0] + this.stage.viewport[6], this.state[1] + this.stage.viewport[7] - (bounds[3] - bounds[1]), Math.min(this.props[17], this.overlay.length - 1), -1, clip);
      }
   }
}
