/*
 * Wraps a GameHudBridge: turns HUD actions into small JSON commands whose "c" key names the
 * command, passes them to command(), pulls the raw state string, and injects synthetic mouse
 * events into the Activity. Each command builder catches its own exceptions and send logs bridge
 * failures, so callers never see a throw. Synthetic events carry device id -99 and are dispatched
 * while inSyntheticDispatch is true, so isSyntheticEvent can recognize them both during dispatch
 * and later by device id.
 */
package com.y700.ra2hud;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.soldator.GameHudBridge;

/** soldator 命令桥客户端。
 *  本类只负责 JSON 化命令并调用 {@link GameHudBridge#command(String)}，
 *  以及 state() 拉取，另外负责合成鼠标事件。 */
final class VeraBridgeClient {

    /** 合成鼠标事件使用的 deviceId。 */
    static final int SYNTHETIC_DEVICE_ID = -99;

    private static final String TAG = "Y700Hud";

    /** 合成事件分发期间为 true。 */
    private volatile boolean inSyntheticDispatch;

    private final Activity activity;
    private final GameHudBridge bridge;

    /**
     * Start at -1 so the first report always sends: reportSafeAreaNormalized requires a positive
     * width and height, so -1 can never match.
     */
    private float lastSafeX = -1f, lastSafeY = -1f, lastSafeW = -1f, lastSafeH = -1f;

    VeraBridgeClient(Activity activity, GameHudBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /** 拿到 GameHudBridge 对象。 */
    GameHudBridge rawBridge() { return bridge; }

    // —— 状态 ——

    String pollStateRaw() {
        // A failing bridge yields null, which HudState.updateFrom treats as no new state.
        try { return bridge.state(); } catch (Throwable t) { return null; }
    }

    // —— synthetic detection ——

    boolean isSyntheticEvent(MotionEvent ev) {
        // The flag catches events re-entering handlers during a synchronous dispatch; the device
        // id catches them when they are seen outside it.
        return inSyntheticDispatch || (ev != null && ev.getDeviceId() == SYNTHETIC_DEVICE_ID);
    }

    // —— 命令发送 + 包装 ——

    private void send(JSONObject o) {
        // Bridge failures are logged and the command is dropped; there is no retry.
        try { bridge.command(o.toString()); } catch (Throwable t) { Log.w(TAG, "command failed: " + t.getMessage()); }
    }

    /** 把 host 测到的安全区 Rect 上报给 soldator（归一化 0..1）；与上次相同则不发送。 */
    void reportSafeAreaNormalized(float x, float y, float w, float h) {
        // Rects with no width or height are never reported.
        if (w <= 0 || h <= 0) return;
        // A change of less than 0.0001 on every value counts as the same rect; e.g. a width moving
        // from 0.9 to 0.90005 sends nothing.
        if (Math.abs(x - lastSafeX) < 1e-4f && Math.abs(y - lastSafeY) < 1e-4f
                && Math.abs(w - lastSafeW) < 1e-4f && Math.abs(h - lastSafeH) < 1e-4f) return;
        // Remembered before sending, so if the send fails the same rect is not sent again until it
        // changes.
        lastSafeX = x; lastSafeY = y; lastSafeW = w; lastSafeH = h;
        try {
            JSONObject o = new JSONObject();
            o.put("c", "safe");
            o.put("x", x); o.put("y", y); o.put("w", w); o.put("h", h);
            send(o);
        } catch (Throwable ignore) {}
    }

    void panDp(float dxDp, float dyDp) {
        // A pan is dropped only when both axes are under 0.05 dp; if one axis is larger both
        // values are sent.
        if (Math.abs(dxDp) < 0.05f && Math.abs(dyDp) < 0.05f) return;
        try {
            JSONObject o = new JSONObject();
            o.put("c", "pan");
            o.put("dx", dxDp); o.put("dy", dyDp);
            send(o);
        } catch (Throwable ignore) {}
    }

    /**
     * Sends a command object holding only the "c" key.
     */
    void simple(String c) {
        try { JSONObject o = new JSONObject(); o.put("c", c); send(o); } catch (Throwable ignore) {}
    }

    /**
     * The wire names differ from some method names: centerBase sends "base" and jumpEvent sends
     * "event".
     */
    void deselect() { simple("deselect"); }
    void confirm() { simple("confirm"); }
    void cancelAim() { simple("cancelAim"); }
    void centerBase() { simple("base"); }
    void jumpEvent() { simple("event"); }

    /** 作战命令，lock=true 时附带 lock 标志。 */
    void order(String orderName, boolean lock) {
        try {
            JSONObject o = new JSONObject();
            o.put("c", "order");
            o.put("order", orderName);
            // The lock key is omitted rather than sent as false.
            if (lock) o.put("lock", true);
            send(o);
        } catch (Throwable ignore) {}
    }

    /** 建筑操作命令。 */
    void buildingAction(String action) {
        try {
            JSONObject o = new JSONObject();
            o.put("c", "building");
            o.put("action", action);
            send(o);
        } catch (Throwable ignore) {}
    }

    /** 编队组：select / assign / add / clear。 */
    void groupSelect(int n, boolean center) {
        try {
            JSONObject o = new JSONObject();
            o.put("c", "group");
            o.put("n", n);
            // A plain select sends only n, plus center when requested; assign, add and clear below
            // each add one boolean flag to the same "group" command.
            if (center) o.put("center", true);
            send(o);
        } catch (Throwable ignore) {}
    }

    void groupAssign(int n) {
        try { JSONObject o = new JSONObject(); o.put("c", "group"); o.put("n", n); o.put("assign", true); send(o); } catch (Throwable ignore) {}
    }

    void groupAdd(int n) {
        try { JSONObject o = new JSONObject(); o.put("c", "group"); o.put("n", n); o.put("add", true); send(o); } catch (Throwable ignore) {}
    }

    void groupClear(int n) {
        try { JSONObject o = new JSONObject(); o.put("c", "group"); o.put("n", n); o.put("clear", true); send(o); } catch (Throwable ignore) {}
    }

    /** 按 id 选择该类型。 */
    void selectType(String unitId) {
        // Empty or null ids are dropped without sending.
        if (unitId == null || unitId.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("c", "selectType");
            o.put("id", unitId);
            send(o);
        } catch (Throwable ignore) {}
    }

    /** 按 id 选中所有同类型单位。 */
    void selectAllType(String unitId) {
        // Same empty-id check as selectType, but sends the "selectAllType" command.
        if (unitId == null || unitId.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("c", "selectAllType");
            o.put("id", unitId);
            send(o);
        } catch (Throwable ignore) {}
    }

    // —— 合成鼠标触摸/悬停/滚轮 ——

    /** 合成鼠标触摸分发（dispatchTouchEvent，期间置 inSynthetic 标志）。 */
    void dispatchMouseTouch(int action, float x, float y, long downTime, long eventTime, int buttonState) {
        // Builds a one-pointer mouse event with pointer id 0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[1];
        props[0] = new MotionEvent.PointerProperties();
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;

        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;
        // Up and cancel carry zero pressure and every other action full pressure, so the release
        // looks like a lifted button.
        coords[0].pressure = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? 0f : 1f;
        coords[0].size = 0f;

        // Meta state, edge flags and event flags are 0; the button state comes from the caller,
        // and the device id marks the event as synthetic.
        MotionEvent ev = MotionEvent.obtain(
                downTime, eventTime, action,
                1, props, coords,
                0, buttonState,
                1f, 1f, SYNTHETIC_DEVICE_ID, 0,
                InputDevice.SOURCE_MOUSE, 0);

        if (ev == null) return;

        // Dispatch is synchronous, so the flag covers every handler that sees this event; finally
        // clears it and recycles the event even when dispatch throws.
        inSyntheticDispatch = true;
        try {
            activity.dispatchTouchEvent(ev);
        } catch (Throwable t) {
            Log.w(TAG, "synthetic mouse touch failed: " + t.getMessage());
        } finally {
            inSyntheticDispatch = false;
            ev.recycle();
        }
    }

    /** 合成左键点击：down + 12ms 后 up。 */
    void dispatchMousePrimaryClick(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both halves share the same down time, and the up comes 12 ms later with no buttons held,
        // so the pair reads as one press and release.
        dispatchMouseTouch(MotionEvent.ACTION_DOWN, x, y, now, now, MotionEvent.BUTTON_PRIMARY);
        dispatchMouseTouch(MotionEvent.ACTION_UP, x, y, now, now + 12, 0);
    }

    /** 合成中键点击：中键 down + 12ms 后 up。 */
    void dispatchMouseMiddleReset(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Same press and release pattern as the primary click, using the middle button.
        dispatchMouseTouch(MotionEvent.ACTION_DOWN, x, y, now, now, MotionEvent.BUTTON_TERTIARY);
        dispatchMouseTouch(MotionEvent.ACTION_UP, x, y, now, now + 12, 0);
    }

    /** 合成 ACTION_HOVER_MOVE，把鼠标光标移到指定坐标。 */
    void dispatchMouseHover(float x, float y) {
        // Hover goes through dispatchGenericMotionEvent because it is not a touch event; it
        // carries no buttons and no pressure.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[1];
        props[0] = new MotionEvent.PointerProperties();
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;

        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;

        MotionEvent ev = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_HOVER_MOVE,
                1, props, coords,
                0, 0,
                1f, 1f, SYNTHETIC_DEVICE_ID, 0,
                InputDevice.SOURCE_MOUSE, 0);
        if (ev == null) return;

        inSyntheticDispatch = true;
        try {
            activity.dispatchGenericMotionEvent(ev);
        } catch (Throwable t) {
            Log.w(TAG, "synthetic mouse hover failed: " + t.getMessage());
        } finally {
            inSyntheticDispatch = false;
            ev.recycle();
        }
    }

    /** 合成鼠标滚轮事件（垂直滚动）。 */
    void dispatchMouseWheel(float x, float y, float vscroll) {
        // Scroll amounts under 0.0001 are treated as no scroll and nothing is dispatched.
        if (Math.abs(vscroll) < 0.0001f) return;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[1];
        props[0] = new MotionEvent.PointerProperties();
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;

        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;
        // The scroll amount travels on the vertical scroll axis of the single pointer at (x, y).
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);

        MotionEvent ev = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_SCROLL,
                1, props, coords,
                0, 0,
                1f, 1f, SYNTHETIC_DEVICE_ID, 0,
                InputDevice.SOURCE_MOUSE, 0);
        if (ev == null) return;

        // Same flag and recycle pattern as the touch dispatch, through the generic-motion path.
        inSyntheticDispatch = true;
        try {
            activity.dispatchGenericMotionEvent(ev);
        } catch (Throwable t) {
            Log.w(TAG, "synthetic mouse wheel failed: " + t.getMessage());
        } finally {
            inSyntheticDispatch = false;
            ev.recycle();
        }
    }
}
