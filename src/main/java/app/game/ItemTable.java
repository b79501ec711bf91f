package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player: a sprite that walks tile by tile on the arrow keys, with the bag, equipment,
 * skills, quick slots, buffs, tasks and stats. Items come from table 33 (engine.itemData),
 * skills from table 32 (engine.skillData); the columns are listed in those files.
 */
public final class ItemTable extends Sprite {
   // Item table columns.
   static final int NAME = 0, KIND = 1, ICON = 2, STAT = 4, BONUS = 5, HEAL_HP = 6, HEAL_MP = 7, SECONDS = 8, PRICE = 9, NEEDED = 10;
   // Skill table columns (0 name, 1 description).
   static final int ACTIVE = 2, MAX_LEVEL = 3, COST = 4, SKILL_STAT = 5, PER_LEVEL = 6, MP_COST = 7, SKILL_SECONDS = 8, BUFF_SLOT = 9;
   /**
    * 0 HP, 1 MP, 2 attack, 3 defence, 4 experience, 5 strength, 6 vitality, 7 intellect,
    * 8 agility, 9 luck, 10 gold, 11 level, 12 hit, 13 dodge, 15 skill points, 19 max HP,
    * 20 max MP, 21 experience for the next level.
    */
   int[] stats = new int[22];
   /** Written last in the save by GameMenu: the number of tiles walked. */
   int tilesWalked;
   private int[] bonus = new int[22];
   private static final boolean[] bonusStat = {false, false, true, true, false, true, true, true, true, true, false, false, true, true, false, false, false, false, false, true, true, false};
   private boolean frozen;
   private int nextDir = -1;

   /** Rows {id, count, level}; id 0 is an empty row. Only the first inventorySize rows are used. */
   static short[][] inventory = new short[36][3];
   /** Slots 0-6 take kinds 1-7, slots 7 and 8 kind 8. Rows {id, level}. */
   static short[][] equipped = new short[9][2];
   static short[][] primaryBag = inventory;
   static short[][] secondaryBag = equipped;
   static int inventorySize;
   static int bagLevel;
   static int maxBagLevel = 1;
   /** Rows {quick-key mode or -1, max level, level}. */
   static short[][] skills = new short[9][3];
   static String[][] skillNames = new String[9][2];
   /** 0-3 the skill on keys 1, 3, 7, 9; 4 the HP potion row, 5 the MP potion row; -1 none. */
   static int[] hotkeys = new int[6];
   /** Rows {on, stat, amount}; 7 and 8 are timed by Tables.counts[0] and [1] (seconds). */
   static short[][] buffs = new short[9][3];
   /** Rows {state 0 none 1 taken 2 done, step, progress, goal}: written by scripts, saved. */
   static short[][] tasks = new short[32][4];
   /** Row of the player's title in the engine's nameTable and stringTable. */
   static int titleIndex;
   /** Experience gain in percent; a paid event raises it to baseValue. */
   static int activeValue = 100;
   static int baseValue = 200;
   static int storyFlags;
   /** The player is between two tiles. A level change clears it. */
   static boolean walking;
   static boolean screenCovered;
   static boolean dialogCovered;
   static boolean menuCovered;

   public ItemTable(GameMenu stage) {
      super(stage, 0, 0);
      this.resetState();
   }

   // ------------------------------------------------------------ tables

   int itemInfo(int itemId, int column, String[] out) {
      return GameEngine.readRecord(this.stage.engine.itemData, itemId, column, 0, out, false);
   }

   private int skillInfo(int skill, int column) {
      return GameEngine.readRecord(this.stage.engine.skillData, skill, column, 0, null, false);
   }

   private void loadNames() {
      for(int i = 0; i < skills.length; ++i) {
         String[] cell = new String[]{""};
         GameEngine.readRecord(this.stage.engine.skillData, i, 0, 0, cell, false);
         skillNames[i][0] = cell[0];
         GameEngine.readRecord(this.stage.engine.skillData, i, 1, 0, cell, false);
         skillNames[i][1] = cell[0];
         skills[i][1] = (short)this.skillInfo(i, MAX_LEVEL);
      }
   }

   // ------------------------------------------------------------ stats

   int getStat(int index) {
      return this.stats[index] + this.bonus[index];
   }

   /** The part of stat 2 that the level and strength give, without equipment, skills or buffs. */
   int getAttackBase() {
      return this.stats[2];
   }

   int getDefenceBase() {
      return this.stats[3];
   }

   static int statFor(int level) {
      return level * (level + 4) * 20;
   }

   void addStat(int delta, int index) {
      if(index == 11) {
         this.setStat(Math.max(1, this.stats[11] + delta), 11, true);
         this.stats[21] = statFor(this.stats[11]);
         return;
      }

      this.stats[index] += index == 4 && delta > 0 ? delta * activeValue / 100 : delta;
      if(this.stats[index] < 0) {
         this.stats[index] = 0;
      }

      if(index == 4) {
         while(this.stats[11] < 99 && this.stats[4] >= this.stats[21]) {
            this.stats[4] -= this.stats[21];
            this.setStat(this.stats[11] + 1, 11, true);
            this.stats[21] = statFor(this.stats[11]);
         }
      } else if(index >= 5 && index <= 9) {
         this.recompute();
      }

      this.clampHpMp();
   }

   /** A level rise brings one skill point per level and full HP and MP. */
   void setStat(int value, int index, boolean recompute) {
      int old = this.stats[index];
      this.stats[index] = value;
      if(index == 11 && value > old) {
         this.stats[15] += value - old;
         this.stage.showMessage("等级提升到" + value + "级");
      }

      if(recompute) {
         this.recompute();
         if(index == 11 && value > old) {
            this.stats[0] = this.getStat(19);
            this.stats[1] = this.getStat(20);
         }
      }
   }

   /** Stats 2, 3, 12, 13, 19, 20 from level and attributes; bonus from equipment, skills, buffs. */
   void recompute() {
      int[] s = this.stats;
      s[19] = 80 + 20 * s[11] + 5 * s[6];
      s[20] = 40 + 10 * s[11] + 5 * s[7];
      s[2] = 8 + 2 * s[11] + 2 * s[5];
      s[3] = 4 + 2 * s[11] + s[6];
      s[12] = 10 + s[8];
      s[13] = 5 + s[8];
      for(int i = 0; i < this.bonus.length; ++i) {
         this.bonus[i] = 0;
      }

      for(int i = 0; i < equipped.length; ++i) {
         if(equipped[i][0] != 0) {
            // Each upgrade level adds a quarter of the item's bonus.
            this.addBonus(this.itemInfo(equipped[i][0], STAT, null), this.itemInfo(equipped[i][0], BONUS, null) * (4 + equipped[i][1]) / 4);
         }
      }

      for(int i = 0; i < skills.length; ++i) {
         if(skills[i][2] > 0 && this.skillInfo(i, ACTIVE) == 0) {
            this.addBonus(this.skillInfo(i, SKILL_STAT), this.skillInfo(i, PER_LEVEL) * skills[i][2]);
         }
      }

      for(int i = 0; i < buffs.length; ++i) {
         if(buffs[i][0] != 0) {
            this.addBonus(buffs[i][1], buffs[i][2]);
         }
      }

      this.clampHpMp();
   }

   private void addBonus(int stat, int amount) {
      if(stat >= 0 && stat < this.bonus.length && bonusStat[stat]) {
         this.bonus[stat] += amount;
      }
   }

   private void clampHpMp() {
      this.stats[0] = Math.max(0, Math.min(this.stats[0], this.getStat(19)));
      this.stats[1] = Math.max(0, Math.min(this.stats[1], this.getStat(20)));
   }

   /** Reward 8: the player's title. */
   void grant(int title) {
      titleIndex = title;
   }

   /** Reward 10: story flag bit on or off. */
   void setFlag(int bit, boolean on) {
      storyFlags = on ? storyFlags | 1 << bit : storyFlags & ~(1 << bit);
   }

   /** Reward 11: restores (or, negative, takes) percent of max HP and MP. */
   void restorePercent(int percent) {
      this.stats[0] += this.getStat(19) * percent / 100;
      this.stats[1] += this.getStat(20) * percent / 100;
      this.clampHpMp();
   }

   /** Bag level; at maxBagLevel the locked rows of the bag page are no longer marked. */
   void applyUpgrade(int levels) {
      bagLevel = Math.min(maxBagLevel, bagLevel + levels);
   }

   /** More bag rows. */
   void applyEffect(int rows) {
      inventorySize = Math.min(inventory.length, inventorySize + rows);
   }

   private void startBuff(int slot, int stat, int amount, int seconds) {
      buffs[slot][0] = 1;
      buffs[slot][1] = (short)stat;
      buffs[slot][2] = (short)amount;
      Tables.counts[slot - 7] = seconds;
      this.recompute();
   }

   void removeBuff(int slot) {
      buffs[slot][0] = 0;
      this.recompute();
      this.stage.showMessage("状态效果消失了");
   }

   // ------------------------------------------------------------ bag

   private boolean stacks(int id) {
      return this.itemInfo(id, KIND, null) > 8;
   }

   private int findStack(int id, int level) {
      for(int i = 0; i < inventorySize; ++i) {
         if(inventory[i][0] == id && inventory[i][2] == level && inventory[i][1] < 99) {
            return i;
         }
      }

      return -1;
   }

   private static int freeRow() {
      for(int i = 0; i < inventorySize; ++i) {
         if(inventory[i][0] == 0) {
            return i;
         }
      }

      return -1;
   }

   static boolean isBagFull() {
      return freeRow() < 0;
   }

   /** The rows still free: the 6-item pack of the mall needs 6. */
   static int freeSlots() {
      int n = 0;
      for(int i = 0; i < inventorySize; ++i) {
         if(inventory[i][0] == 0) {
            ++n;
         }
      }

      return n;
   }

   boolean hasRoom(int id, int level) {
      return this.stacks(id) && this.findStack(id, level) >= 0 || freeRow() >= 0;
   }

   /** Kinds above 8 stack up to 99 in one row. */
   boolean addItem(int id, int level) {
      int row = id <= 0 ? -1 : this.stacks(id) ? this.findStack(id, level) : -1;
      if(row >= 0) {
         ++inventory[row][1];
         return true;
      } else if(id <= 0 || (row = freeRow()) < 0) {
         return false;
      } else {
         inventory[row][0] = (short)id;
         inventory[row][1] = 1;
         inventory[row][2] = (short)level;
         return true;
      }
   }

   void take(int id, int level, String[] name) {
      this.addItem(id, level);
      this.itemInfo(id, NAME, name);
   }

   /** One piece less; an emptied row also leaves the quick slots. */
   static void removeItem(int index) {
      if(index < 0 || index >= inventory.length || inventory[index][0] == 0) {
         return;
      }

      if(--inventory[index][1] <= 0) {
         inventory[index][0] = inventory[index][1] = inventory[index][2] = 0;
         for(int k = 4; k < 6; ++k) {
            if(hotkeys[k] == index) {
               hotkeys[k] = -1;
            }
         }
      }
   }

   static int countItem(int id) {
      return count(id, inventory);
   }

   static int lookupItem(int id) {
      for(int i = 0; i < inventory.length; ++i) {
         if(inventory[i][0] == id) {
            return i;
         }
      }

      return -1;
   }

   /** bag is inventory ({id, count, level}) or equipped ({id, level}, one piece each). */
   static boolean contains(int id, short[][] bag) {
      return count(id, bag) > 0;
   }

   /** At least the item's NEEDED column (1 when empty). */
   static boolean containsEnough(int id, short[][] bag) {
      return count(id, bag) >= Math.max(1, GameEngine.readRecord(Main.canvas.itemData, id, NEEDED, 0, null, false));
   }

   private static int count(int id, short[][] bag) {
      int n = 0;
      for(int i = 0; i < bag.length; ++i) {
         if(bag[i][0] == id) {
            n += bag == inventory ? bag[i][1] : 1;
         }
      }

      return n;
   }

   // ------------------------------------------------------------ equipment

   /**
    * Puts bag row invIndex on slot. The item it replaces goes back to the bag, except in
    * slots 7 and 8, where the old one is destroyed.
    */
   void equip(int slot, int invIndex) {
      if(slot < 0 || slot >= equipped.length || invIndex < 0 || invIndex >= inventory.length || inventory[invIndex][0] == 0) {
         return;
      }

      short oldId = equipped[slot][0];
      short oldLevel = equipped[slot][1];
      equipped[slot][0] = inventory[invIndex][0];
      equipped[slot][1] = inventory[invIndex][2];
      removeItem(invIndex);
      int row;
      if(oldId != 0 && slot < 7 && (row = inventory[invIndex][0] == 0 ? invIndex : freeRow()) >= 0) {
         inventory[row][0] = oldId;
         inventory[row][1] = 1;
         inventory[row][2] = oldLevel;
      }

      this.recompute();
   }

   void unequip(int slot) {
      int row;
      if(slot >= 0 && slot < equipped.length && equipped[slot][0] != 0 && (row = freeRow()) >= 0) {
         inventory[row][0] = equipped[slot][0];
         inventory[row][1] = 1;
         inventory[row][2] = equipped[slot][1];
         equipped[slot][0] = equipped[slot][1] = 0;
         this.recompute();
      }
   }

   /** Uses a potion (kinds 9-12): HP, MP and a timed buff (slot 7 for kinds 9-10, 8 for 11-12). */
   void consume(int invIndex) {
      int id = invIndex < 0 || invIndex >= inventory.length ? 0 : inventory[invIndex][0];
      int kind = this.itemInfo(id, KIND, null);
      if(id == 0 || kind < 9 || kind > 12) {
         return;
      }

      this.stats[0] += this.itemInfo(id, HEAL_HP, null);
      this.stats[1] += this.itemInfo(id, HEAL_MP, null);
      int seconds = this.itemInfo(id, SECONDS, null);
      if(seconds > 0) {
         this.startBuff(kind <= 10 ? 7 : 8, this.itemInfo(id, STAT, null), this.itemInfo(id, BONUS, null), seconds);
      }

      this.clampHpMp();
      String[] name = new String[]{""};
      this.itemInfo(id, NAME, name);
      removeItem(invIndex);
      this.stage.showMessage("使用了" + name[0]);
   }

   /** Pays the upgrade of bag row invIndex (gold and stones, costTable by level / 4). */
   void finishUpgrade(int invIndex, boolean success) {
      short[] row = inventory[invIndex];
      if(row[0] == 0) {
         return;
      }

      short[] cost = this.stage.costTable[Math.min(row[2] / 4, this.stage.costTable.length - 1)];
      this.addStat(-cost[1], 10);
      for(int stones = cost[0], i; stones > 0 && (i = lookupItem(166)) >= 0; --stones) {
         removeItem(i);
      }

      if(success && row[2] < 9) {
         ++row[2];
      }

      this.stage.showMessage(success ? "强化成功" : "强化失败");
   }

   // ------------------------------------------------------------ skills

   /** Spends the skill's COST in skill points (stat 15) for one level, up to MAX_LEVEL. */
   void upgradeSkill(int skill) {
      int cost = Math.max(1, this.skillInfo(skill, COST));
      if(skills[skill][2] >= this.skillInfo(skill, MAX_LEVEL)) {
         this.stage.showMessage("技能已达最高等级");
      } else if(this.stats[15] < cost) {
         this.stage.showMessage("技能点不足");
      } else {
         this.stats[15] -= cost;
         ++skills[skill][2];
         this.recompute();
         this.stage.showMessage(skillNames[skill][0] + "提升到" + skills[skill][2] + "级");
      }
   }

   /** Puts the skill on quick key mode (0-3: keys 1, 3, 7, 9), off any other key. */
   static void setSkillMode(int mode, int skill) {
      for(int m = 0; m < 4; ++m) {
         if(hotkeys[m] == skill || m == mode && hotkeys[m] >= 0) {
            skills[hotkeys[m]][0] = -1;
            hotkeys[m] = -1;
         }
      }

      hotkeys[mode] = skill;
      skills[skill][0] = (short)mode;
   }

   /** An active skill: costs MP; adds to a stat at once, or as a timed buff. */
   private void cast(int mode) {
      int skill = hotkeys[mode];
      if(skill < 0 || skills[skill][2] <= 0 || this.skillInfo(skill, ACTIVE) == 0) {
         return;
      }

      int cost = this.skillInfo(skill, MP_COST);
      if(this.stats[1] < cost) {
         this.stage.showMessage("法力不足");
         return;
      }

      this.stats[1] -= cost;
      int stat = this.skillInfo(skill, SKILL_STAT);
      int amount = this.skillInfo(skill, PER_LEVEL) * skills[skill][2];
      int seconds = this.skillInfo(skill, SKILL_SECONDS);
      if(seconds > 0) {
         this.startBuff(this.skillInfo(skill, BUFF_SLOT) == 8 ? 8 : 7, stat, amount, seconds);
      } else if(stat >= 0 && stat < this.stats.length) {
         this.stats[stat] += amount;
      }

      this.clampHpMp();
      this.stage.showMessage("施展" + skillNames[skill][0]);
   }

   // ------------------------------------------------------------ tasks

   /** part 0 takes the task (at step value), 1 sets its step, 2 its goal. */
   void setTask(int id, int part, int arg, int value) {
      if(part == 0) {
         tasks[id][0] = 1;
         tasks[id][2] = 0;
         this.stage.showMessage("接受新任务");
      }

      tasks[id][part == 2 ? 3 : 1] = (short)value;
   }

   void completeTask(int id, int part) {
      tasks[id][0] = 2;
      this.stage.showMessage("任务完成");
   }

   /** field < 0 resets the progress; mode 0 adds value to it, mode 1 takes it away. */
   void updateTask(int id, int field, int value, int mode) {
      tasks[id][2] = (short)(field < 0 ? 0 : Math.max(0, tasks[id][2] + (mode == 0 ? value : -value)));
   }

   // ------------------------------------------------------------ walking

   void freeze() {
      if(walking) {
         this.stopMoving();
      }

      this.frozen = true;
      this.nextDir = -1;
   }

   void unfreeze() {
      this.frozen = false;
   }

   void clearKeys() {
      this.nextDir = -1;
   }

   /** Ends a step at once on its target tile and stands. */
   void stopMoving() {
      if(walking) {
         walking = false;
         this.pathTimer = 0;
         this.moveTo(this.props[0] + GameMenu.directions[this.props[8]][0], this.props[1] + GameMenu.directions[this.props[8]][1], true);
      }

      this.nextDir = -1;
      this.setAction(this.props[8], 0);
   }

   void settle() {
      this.stopMoving();
      this.stage.scrollView(this.state[0], this.state[1], false, true);
   }

   /** Back from the menu. */
   void resume() {
      this.nextDir = -1;
      this.setAction(this.props[8], 0);
      this.stage.dirtyMask = 127;
   }

   /** The tables are loaded: the skill names, stats and the view on the player. */
   void resetPosition() {
      this.loadNames();
      this.recompute();
      if(this.stage.flags != null) {
         this.moveTo(this.props[0], this.props[1], true);
         this.setAction(this.props[8], 0);
         this.stage.scrollView(this.state[0], this.state[1], false, true);
      }
   }

   /** The level is ready (new level or a loaded game). */
   void startLevel() {
      walking = false;
      this.pathTimer = 0;
      this.resetPosition();
   }

   /** A new game: level 1, an empty bag with a few potions, nothing learned. */
   void resetState() {
      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = 0;
      }

      clear(inventory);
      clear(equipped);
      clear(skills);
      clear(buffs);
      clear(tasks);
      for(int i = 0; i < hotkeys.length; ++i) {
         hotkeys[i] = -1;
      }

      for(int i = 0; i < skills.length; ++i) {
         skills[i][0] = -1;
         skillNames[i][0] = skillNames[i][1] = "";
      }

      Tables.counts[0] = Tables.counts[1] = 0;
      inventorySize = 8;
      bagLevel = 0;
      titleIndex = 0;
      activeValue = 100;
      storyFlags = 0;
      walking = screenCovered = dialogCovered = menuCovered = false;
      this.tilesWalked = 0;
      this.frozen = false;
      this.nextDir = -1;
      this.stats[11] = 1;
      this.stats[10] = 100;
      this.stats[21] = statFor(1);
      this.recompute();
      this.stats[0] = this.getStat(19);
      this.stats[1] = this.getStat(20);
      inventory[0][0] = 9;
      inventory[0][1] = 3;
      inventory[1][0] = 11;
      inventory[1][1] = 2;
      hotkeys[4] = 0;
      hotkeys[5] = 1;
   }

   private static void clear(short[][] rows) {
      for(int i = 0; i < rows.length; ++i) {
         for(int j = 0; j < rows[i].length; ++j) {
            rows[i][j] = 0;
         }
      }
   }

   /** Arrows and 2/4/6/8 ask for a step; fire talks; 1/3/7/9 cast, * and # drink. */
   boolean consumeKey(int key) {
      if(this.frozen) {
         return false;
      }

      switch(key) {
         case -1: case 50:
            this.nextDir = 2;
            break;
         case -2: case 56:
            this.nextDir = 0;
            break;
         case -3: case 52:
            this.nextDir = 3;
            break;
         case -4: case 54:
            this.nextDir = 1;
            break;
         case -5: case 53:
            return !walking && this.talk();
         case 49:
            this.cast(0);
            break;
         case 51:
            this.cast(1);
            break;
         case 55:
            this.cast(2);
            break;
         case 57:
            this.cast(3);
            break;
         case 42:
            this.consume(hotkeys[4]);
            break;
         case 35:
            this.consume(hotkeys[5]);
            break;
      }

      return false;
   }

   /** Fire: the sprite on the facing tile runs its trigger-4 script. True once one is queued. */
   private boolean talk() {
      int d = this.props[8];
      short[] p = this.stage.tileToPixel(this.props[0] + GameMenu.directions[d][0], this.props[1] + GameMenu.directions[d][1], null);
      Sprite hit = this.stage.findHitSprite(p[0], p[1], 0, 0, this, true);
      if(hit != null && hit != this && hit.frames != null && hit.claim(4)) {
         this.stage.commands.addElement(new StatusRecord(hit.props[7], 4, this.stage.cellAt(-1, hit.props[7], 0, false), hit));
         this.stage.accessStat(0, 13, true);
      }

      // findHitSprite queues a code marker's script by itself.
      return this.stage.accessStat(0, 0, false) == 13;
   }

   /** One field frame: animation, the step in progress or the next one, auto potions. */
   void updateState() {
      this.animate();
      if(walking) {
         if(!this.walkStep(this.props[8])) {
            this.stage.scrollView(this.state[0], this.state[1], false, false);
            return;
         }

         walking = false;
         ++this.tilesWalked;
         this.stage.scrollView(this.state[0], this.state[1], false, false);
         if(this.nextDir < 0) {
            this.setAction(this.props[8], 0);
         }
      }

      if(this.nextDir >= 0 && !this.frozen) {
         int d = this.nextDir;
         this.nextDir = -1;
         this.step(d);
      }

      this.autoUse(4, 0, 19, Tables.sizes[0], HEAL_HP);
      this.autoUse(5, 1, 20, Tables.sizes[1], HEAL_MP);
   }

   /** Turns to d and starts a step when the next tile is free (pickups there are taken). */
   private void step(int d) {
      int col = this.props[0] + GameMenu.directions[d][0];
      int row = this.props[1] + GameMenu.directions[d][1];
      short[] p = this.stage.tileToPixel(col, row, null);
      Sprite hit = this.stage.findHitSprite(p[0], p[1], 0, 0, this, true);
      boolean free = hit == null && row >= 0 && row < GameMenu.bitmap.length && col >= 0 && col < GameMenu.bitmap[row].length && this.stage.isPassable(col, row);
      if(free) {
         walking = true;
         this.pathTimer = 0;
      }

      if(this.props[8] != d || this.props[9] != (free ? this.walkAction(d) : 0)) {
         this.setAction(d, free ? this.walkAction(d) : 0);
      }
   }

   /** Drinks the potion of the quick slot while stat is below percent of stat maxStat. */
   private void autoUse(int slot, int stat, int maxStat, int percent, int column) {
      int row = hotkeys[slot];
      if(row >= 0 && inventory[row][0] != 0 && this.itemInfo(inventory[row][0], column, null) > 0 && this.stats[stat] * 100 < this.getStat(maxStat) * percent) {
         this.consume(row);
      }
   }

   // ------------------------------------------------------------ drawing

   /** HUD: HP and MP bars with the level, and the two potion quick slots. */
   void drawStatus(Graphics g) {
      GameEngine e = this.stage.engine;
      e.drawBox(g, 1, 2, 2, 96, 24, -50, 2, 0, 0);
      bar(g, 6, 6, this.stats[0], this.getStat(19), 0xE03030);
      bar(g, 6, 15, this.stats[1], this.getStat(20), 0x3060F0);
      e.drawText(g, "Lv" + this.stats[11], 70, 6, 0, 0xFFE000);
      for(int k = 4; k < 6; ++k) {
         int x = GameEngine.screenWidth - 48 + (k - 4) * 23;
         int y = GameEngine.screenHeight - 24;
         e.drawBox(g, 1, x, y, 22, 22, -50, 2, 0, 0);
         int row = hotkeys[k];
         int icon = row < 0 ? 0 : this.itemInfo(inventory[row][0], ICON, null);
         if(icon > 0) {
            e.drawFrame(g, e.menuSheet, x + 11, y + 11, 16, icon - 1);
            e.drawNumber(g, x + 12, y + 11, inventory[row][1], 1, false);
         }
      }
   }

   private static void bar(Graphics g, int x, int y, int value, int max, int color) {
      g.setColor(0x202020);
      g.fillRect(x, y, 60, 6);
      g.setColor(color);
      g.fillRect(x, y, max > 0 ? 60 * Math.min(value, max) / max : 0, 6);
   }

   /** Over the menu pages, where render leaves the HUD out. */
   void paint(Graphics g) {
      this.drawStatus(g);
   }

   // ------------------------------------------------------------ save

   void save(DataOutputStream out) throws IOException {
      super.save(out);
      GameEngine.writeArray(out, this.stats, 1);
      write(out, inventory);
      write(out, equipped);
      write(out, skills);
      write(out, buffs);
      write(out, tasks);
      GameEngine.writeArray(out, hotkeys, 1);

      out.writeInt(titleIndex);
      out.writeInt(bagLevel);
      out.writeInt(inventorySize);
      out.writeInt(activeValue);
      out.writeInt(storyFlags);
   }

   void load(DataInputStream in) throws IOException {
      super.load(in);
      this.stats = (int[])GameEngine.readArray(in, 0, 1);
      read(in, inventory);
      read(in, equipped);
      read(in, skills);
      read(in, buffs);
      read(in, tasks);
      hotkeys = (int[])GameEngine.readArray(in, 0, 1);

      titleIndex = in.readInt();
      bagLevel = in.readInt();
      inventorySize = in.readInt();
      activeValue = in.readInt();
      storyFlags = in.readInt();
      walking = false;
      this.frozen = false;
      this.nextDir = -1;
   }

   private static void write(DataOutputStream out, short[][] rows) throws IOException {
      for(int i = 0; i < rows.length; ++i) {
         GameEngine.writeArray(out, rows[i], 2);
      }
   }

   /** Row by row into the same outer array (primaryBag and secondaryBag point at it). */
   private static void read(DataInputStream in, short[][] rows) throws IOException {
      for(int i = 0; i < rows.length; ++i) {
         rows[i] = (short[])GameEngine.readArray(in, 0, 2);
      }
   }
}
