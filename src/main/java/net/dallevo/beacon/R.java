package net.dallevo.beacon;

public final class R {
  private R() {}
}
