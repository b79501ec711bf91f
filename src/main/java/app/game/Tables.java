/*
 * Two-entry arrays; the fields are constant, but their elements can change.
 */
package app.game;

public interface Tables {
   byte[] kinds = new byte[]{2, 2};
   int[] counts = new int[2];
   int[] sizes = new int[]{40, 40};
}
