package app.game;

import java.util.Vector;

public final class StatusRecord {
   public int code = 0;
   public int kind = 0;
   public int value = 0;
   public boolean visible = false;
   public Sprite owner = null;
   public int index = 0;
   public int count = 0;
   public Vector children = new Vector();
   private boolean autoValue = false;
   private boolean refreshed = false;
   public int[] stats = new int[6];

   public StatusRecord() {
   }

   public StatusRecord(int code, int kind, int value, Sprite owner) {
      this(code, kind, value, owner, false);
   }

   public StatusRecord(int code, int kind, int value, Sprite owner, boolean flag) {
      this.owner = owner;
      this.code = code;
      this.kind = kind;
      this.value = value;
      this.autoValue = flag;
   }

   /**
    * value is taken from the stage at most once, and only when autoValue is set and there is an
    * owner. refreshed latches after the first call.
    */
   public final void refresh() {
      if(this.autoValue && !this.refreshed && this.owner != null) {
         this.value = Main.canvas.stage.cellAt(-1, this.owner.props[7], 0, false);
      }

      this.refreshed = true;
   }
}
