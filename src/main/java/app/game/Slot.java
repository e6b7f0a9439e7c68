package app.game;

/**
 * Plain mutable holder; every field stays 0 until assigned.
 */
public final class Slot {
  public int kind;

  public int minLevel;

  public int maxLevel;

  public int value;

  public int flags;
}
