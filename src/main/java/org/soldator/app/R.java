package org.soldator.app;

public final class R {
  private R() {}
}
