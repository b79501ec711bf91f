package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A map sprite: position, frames and script id. Plain sprites show one frame of their set;
 * AnimatedSprite, Turret and ItemTable override the package-private methods below.
 */
public class Sprite {
   GameMenu stage;
   /**
    * 0 x and 1 y in map pixels (before the scroll), 2 script value, 3 frame tick, 4 overlay tick,
    * 5 frame set (dir + 4 * action; -1 none, 255 a pickup), 6 sprite id, 9 frame index.
    */
   short[] state = new short[10];
   /**
    * 0 column, 1 row, 5 item id of a pickup, 7 script id, 8 facing, 9 action (Turret: icon + 1),
    * 11 category (2 sprite, 3 code marker), 13 Turret cooldown, 14/15 path goal column/row,
    * 16 script mark (action 7), 17 overlay frame index.
    */
   short[] props = new short[18];
   /** frames[set][i] is a frame id; null means no graphic (a code marker). */
   short[][] frames;
   /** Bits 0-3 frame delay, 4-9 class, 16-23 hit-box width, 24-31 hit-box height. */
   int frameInfo;
   int frameDelay = 1;
   short[] overlay;
   int overlayInfo;
   int overlayDelay = 1;
   /** The route of a scripted walk: direction indices into GameMenu.directions. */
   byte[] path;
   int pathIndex;
   /** Progress inside the current step, in units where stage.flags[11] is one tile. */
   int pathTimer;
   int pathDir = -1;
   boolean released;

   public Sprite(GameMenu stage, int x, int y) {
      this.stage = stage;
      this.state[0] = (short)x;
      this.state[1] = (short)y;
      this.state[5] = -1;
   }

   /** Level placement. Facing and action (props[8], props[9]) are kept. */
   void place(int col, int row, int spriteId, int scriptId, int category) {
      this.state[6] = (short)spriteId;
      this.props[7] = (short)scriptId;
      this.props[11] = (short)category;
      if(spriteId >= 0 && spriteId < GameEngine.images.length) {
         this.frames = GameEngine.images[spriteId];
         this.frameInfo = GameEngine.spriteInfo[spriteId];
      } else {
         this.frames = null;
         this.frameInfo = 0;
      }

      this.moveTo(col, row, true);
      this.reset();
      // A script cell of 8 or more takes the sprite off the map, as refresh() does.
      if(scriptId > 0 && this.stage.cellAt(-1, scriptId, 0, false) >= 8) {
         this.release();
      }
   }

   void moveTo(int x, int y, boolean tiles) {
      short[] p;
      if(tiles) {
         this.props[0] = (short)x;
         this.props[1] = (short)y;
         p = this.stage.tileToPixel(x, y, null);
         this.state[0] = p[0];
         this.state[1] = p[1];
      } else {
         this.state[0] = (short)x;
         this.state[1] = (short)y;
         p = this.stage.pixelToTile(x, y, null, true);
         this.props[0] = p[0];
         this.props[1] = p[1];
      }

      this.stage.dirtyMask |= 3;
   }

   void setTileX(int col) {
      this.moveTo(col, this.props[1], true);
   }

   void setTileY(int row) {
      this.moveTo(this.props[0], row, true);
   }

   /** A direction above 3 is a random one of 4; the frame set is direction + 4 * action. */
   void setAction(int direction, int action) {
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

   void showFrame(int set, int index) {
      this.state[5] = (short)set;
      this.state[9] = (short)index;
      this.stage.dirtyMask |= 1;
   }

   /** Back to frame 0 of the set that facing and action select (after frames were replaced). */
   void reset() {
      this.state[3] = this.state[4] = this.state[9] = this.props[17] = 0;
      if(this.frames == null) {
         this.state[5] = -1;
      } else {
         int set = this.props[8] + 4 * this.props[9];
         this.showFrame(set < this.frames.length ? set : 0, 0);
      }
   }

   /** Re-reads the script cell: 8 or more takes the sprite off the map. */
   void refresh() {
      if(this.props[7] > 0 && this.stage.cellAt(-1, this.props[7], 0, false) >= 8) {
         this.release();
      }
   }

   /** Per-frame tick. A plain sprite has nothing to animate; true would stop the caller's loop. */
   boolean update(int tick) {
      return false;
   }

   /** Advances the frame of the current set by the delay in frameInfo (as AnimatedSprite does). */
   final void animate() {
      if(this.frames != null && this.state[5] >= 0 && this.state[5] < this.frames.length) {
         int delay = (this.frameInfo & 15) * this.frameDelay;
         if(delay < 2 || this.state[3] % delay == 0) {
            this.state[3] = 0;
            this.showFrame(this.state[5], this.state[9] + 1 < this.frames[this.state[5]].length ? this.state[9] + 1 : 0);
            this.stage.dirtyMask |= 5;
         }
      }

      ++this.state[3];
   }

   /** Field tick (GameMenu.notifySprites, once a frame in state 6); true stops the round. */
   boolean onEvent(int event) {
      return !this.released && this.update(event);
   }

   /** One frame of a scripted walk (StatusRecord index 6); leaves rec.children at the end. */
   void update(StatusRecord rec) {
      if(this.path == null || this.pathIndex >= this.path.length) {
         this.path = null;
         this.pathTimer = 0;
         this.setAction(this.props[8], 0);
         rec.children.removeElement(this);
         this.stage.dirtyMask |= 3;
         return;
      }

      int d = this.path[this.pathIndex];
      if(d != this.pathDir) {
         this.pathDir = d;
         this.setAction(d, this.walkAction(d));
      }

      this.animate();
      if(this.walkStep(d)) {
         ++this.pathIndex;
      }
   }

   /** Action 1 (walk) when the walk set exists, else 0. */
   final int walkAction(int d) {
      return this.frames != null && this.frames.length > d + 4 ? 1 : 0;
   }

   /**
    * Moves a quarter tile from the current tile toward direction d. True once the next tile is
    * reached: props[0..1] change only then.
    */
   final boolean walkStep(int d) {
      int unit = this.stage.flags[11];
      this.pathTimer += Math.max(1, unit >> 2);
      if(this.pathTimer >= unit) {
         this.pathTimer = 0;
         this.moveTo(this.props[0] + GameMenu.directions[d][0], this.props[1] + GameMenu.directions[d][1], true);
         return true;
      }

      short[] p = this.stage.tileToPixel(this.props[0], this.props[1], null);
      p = this.stage.offsetByDirection(p[0], p[1], this.pathTimer, d);
      this.state[0] = p[0];
      this.state[1] = p[1];
      this.stage.dirtyMask |= 5;
      return false;
   }

   void draw(Graphics graphics, short[] clip) {
      if(!this.released && this.frames != null && this.state[5] >= 0 && this.state[5] < this.frames.length) {
         short[] set = this.frames[this.state[5]];
         // A finished one-shot animation leaves state[9] one past the end: the last frame stays.
         this.stage.engine.drawFrames(graphics, set, this.state[0] + this.stage.viewport[6], this.state[1] + this.stage.viewport[7], Math.min(this.state[9], set.length - 1), -1, clip);
      }
   }

   void drawLayer(Graphics graphics, short[] clip) {
   }

   /** area is in the scaled tile space of GameMenu.pixelToTile(.., false). */
   boolean collides(short[] area) {
      if(this.released) {
         return false;
      }

      int boxWidth = this.frameInfo >> 16 & 255;
      int boxHeight = this.frameInfo >>> 24;
      if(this.frames == null) {
         boxWidth = (this.stage.flags[10] >> 1) + 2;
         boxHeight = (this.stage.flags[11] >> 1) + 2;
      }

      short[] center = this.stage.pixelToTile(this.state[0], this.state[1], null, false);
      short[] box = new short[]{(short)(center[0] - boxWidth / 2), (short)(center[1] - boxHeight / 2), (short)(center[0] + boxWidth / 2), (short)(center[1] + boxHeight / 2)};
      return GameEngine.intersects(area, box);
   }

   /** Whether the sprite belongs in the draw list: every live sprite does, wherever it stands. */
   boolean fitsIn(short[] bounds) {
      return !this.released;
   }

   /** Row ascending, then column descending: the order of the map walk in GameMenu.render. */
   int sortKey(int projection) {
      return (this.props[1] << 8) + (255 - this.props[0]);
   }

   /** Off the map: not drawn, not hit, never triggers. It stays in activeSprites for the save. */
   void release() {
      this.released = true;
      this.stage.entries.removeElement(this);
      this.stage.effects.removeElement(this);
      this.stage.dirtyMask |= 3;
   }

   boolean claim(int trigger) {
      int id = this.props[7];
      return !this.released && id > 0 && id < GameMenu.gridData.length && GameMenu.matchesEntry(GameMenu.gridData[id], trigger, this.stage.cellAt(-1, id, 0, false));
   }

   /** Runs this sprite's script for the trigger; true when it changed the level. */
   boolean advance(int trigger) {
      if(!this.claim(trigger)) {
         return false;
      }

      StatusRecord rec = new StatusRecord(this.props[7], trigger, this.stage.cellAt(-1, this.props[7], 0, false), this);
      this.stage.commands.addElement(rec);
      boolean changed = this.stage.processCommands(rec);
      if(!changed && this.stage.commands.contains(rec)) {
         // A dialog, a wait or a walk: the script runner (state 13) finishes it.
         this.stage.accessStat(0, 13, true);
      }

      return changed;
   }

   int kind() {
      return this.frameInfo >> 4 & 63;
   }

   int getId() {
      return this.props[7];
   }

   void save(DataOutputStream out) throws IOException {
      GameEngine.writeArray(out, this.state, 2);
      GameEngine.writeArray(out, this.props, 2);
      out.writeBoolean(this.released);
   }

   void load(DataInputStream in) throws IOException {
      this.state = (short[])GameEngine.readArray(in, 0, 2);
      this.props = (short[])GameEngine.readArray(in, 0, 2);
      this.released = in.readBoolean();
      if(this.released) {
         this.release();
      }
   }
}
