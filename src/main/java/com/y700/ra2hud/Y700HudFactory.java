/*
 * Builds a game HUD from a VeraBridgeClient and a Y700HudView, returned as an anonymous GameHud
 * that exposes the view and forwards foreground changes to it.
 */
package com.y700.ra2hud;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.soldator.GameHud;
import org.soldator.GameHudBridge;
import org.soldator.GameHudFactory;

public final class Y700HudFactory implements GameHudFactory {
  private static final String TAG = "Y700Hud";

  @Override
  public GameHud create(Activity activity, GameHudBridge bridge) {
    Log.i(TAG, "Y700HudFactory.create(): attaching frosted-glass pure-gesture HUD");
    final VeraBridgeClient client = new VeraBridgeClient(activity, bridge);
    // The view takes the client, so the client is created first.
    final Y700HudView view = new Y700HudView(activity, client);
    return new GameHud() {
      @Override
      public View getView() {
        return view;
      }

      @Override
      public boolean ownsHardwarePress(MotionEvent event) {
        // Events injected by the HUD itself are never claimed back by it.
        if (client.isSyntheticEvent(event)) return false;
        // Only non-synthetic presses reach this line, and the view decides whether to claim them.
        return view.ownsHardwarePress(event);
      }

      @Override
      public void setForeground(boolean foreground) {
        view.setHudForeground(foreground);
      }
    };
  }
}
