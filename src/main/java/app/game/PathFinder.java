package app.game;

import java.util.Vector;

/**
 * Breadth-first search over the map grid for a scripted walk. path holds direction indices
 * (into dirs) from the start tile; when the goal cannot be reached, it leads to the reachable
 * tile nearest the goal, so a walk always ends.
 */
public final class PathFinder {
   byte[] path;

   /**
    * obstacles holds short[]{column, row} of the other sprites; grid is the map (grid[row][col]);
    * dirs[d] = {dColumn, dRow}. A tile is open when stage.isPassable says so and no obstacle
    * stands on it.
    */
   public PathFinder(Sprite mover, Vector obstacles, byte startCol, byte startRow, byte goalCol, byte goalRow, byte[][] dirs, int[][] grid) {
      int rows = grid == null ? 0 : grid.length;
      int cols = rows == 0 ? 0 : grid[0].length;
      if(startCol < 0 || startRow < 0 || startCol >= cols || startRow >= rows) {
         this.path = new byte[0];
         return;
      }

      // via[cell] is the direction that first reached the cell; -1 unvisited, 4 the start.
      byte[] via = new byte[rows * cols];
      for(int i = 0; i < via.length; ++i) {
         via[i] = -1;
      }

      for(int i = 0; i < obstacles.size(); ++i) {
         short[] p = (short[])obstacles.elementAt(i);
         if(p[0] >= 0 && p[1] >= 0 && p[0] < cols && p[1] < rows) {
            via[p[1] * cols + p[0]] = 5;
         }
      }

      int[] queue = new int[rows * cols];
      int head = 0;
      int tail = 0;
      int start = startRow * cols + startCol;
      int best = start;
      int bestDistance = Math.abs(goalCol - startCol) + Math.abs(goalRow - startRow);
      via[start] = 4;
      queue[tail++] = start;
      while(head < tail && bestDistance > 0) {
         int cell = queue[head++];
         for(int d = 0; d < dirs.length; ++d) {
            int c = cell % cols + dirs[d][0];
            int r = cell / cols + dirs[d][1];
            int next = r * cols + c;
            if(c >= 0 && r >= 0 && c < cols && r < rows && c < grid[r].length && via[next] == -1 && mover.stage.isPassable(c, r)) {
               via[next] = (byte)d;
               queue[tail++] = next;
               int distance = Math.abs(goalCol - c) + Math.abs(goalRow - r);
               if(distance < bestDistance) {
                  best = next;
                  bestDistance = distance;
               }
            }
         }
      }

      int steps = 0;
      for(int cell = best; via[cell] != 4; ++steps) {
         cell -= dirs[via[cell]][1] * cols + dirs[via[cell]][0];
      }

      this.path = new byte[steps];
      for(int cell = best; via[cell] != 4; ) {
         this.path[--steps] = via[cell];
         cell -= dirs[via[cell]][1] * cols + dirs[via[cell]][0];
      }
   }
}
