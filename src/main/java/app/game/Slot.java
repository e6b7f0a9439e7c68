/*
 * Plain holder of five public int fields, with no logic of its own.
 */
package app.game;

public final class Slot {
  public int dieX;

  public int dieY;

  public int dieLiftY;

  public int dieFallY;

  public int dieDriftX;
}
