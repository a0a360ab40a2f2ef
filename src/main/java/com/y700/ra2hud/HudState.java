/*
 * Parses the JSON state string from the game bridge into plain fields, then answers layout
 * questions about the sidebar column and the playfield in view pixels. updateFrom must run first:
 * inLiveGame, resolveColumnPx, playfieldRight and isInSidebar only read the fields it sets. Each
 * successful parse rebuilds the selection list and summarizes it into ownership flags. Unit
 * portraits are fetched on demand through GameHudBridge.picture and kept in a per-id cache that is
 * emptied when it reaches 64 entries.
 */
package com.y700.ra2hud;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.soldator.GameHudBridge;

/** 解析 game:state JSON，维护面板命中测试 + 选中 + 头像缓存。 */
final class HudState {

    // 顶层布尔
    boolean valid;
    /**
     * Starts true so inLiveGame stays false until a state reports menu=false; updateFrom also
     * treats a missing "menu" key as true.
     */
    boolean menu = true;
    boolean replay, observer, planning;
    String side = "";
    String orderLock = "";
    /**
     * Holds left/top/right/bottom built from the reported x, y, w, h; resolveColumnPx decides from
     * the values whether they are fractions of the view or pixels.
     */
    final RectF columnRect = new RectF();   // 归一化或像素 rect
    boolean hasColumn;
    /**
     * updateFrom turns both JSON null and an empty string into null, so hasAim is true only for a
     * non-empty name.
     */
    String aim;                      // null = 无瞄准
    final RectF aimRect = new RectF();
    final RectF fieldRect = new RectF();
    boolean hasAimAt;

    // 编队组：9 项，>0 表示该组有效单位数
    final int[] groupCounts = new int[9];

    // 选择列表 + 聚合
    final List<SelItem> selection = new ArrayList<>();
    /**
     * Recomputed on each parse, and only from items marked mine; an item that is not mine sets
     * none of them.
     */
    boolean hasOwnUnits, hasOwnBuilding, hasDeployable;
    boolean hasOwnSelection;
    /**
     * Incremented once per own non-building entry, so two entries with the same id are counted
     * twice.
     */
    int distinctOwnUnitTypes; // 己方非建筑选择项的个数
    String firstOwnUnitId = ""; // 第一个己方单位的 id

    // 上次解析的原始串（相同则跳过）
    private String lastRaw = "";

    // id -> Bitmap 缓存
    private final Map<String, Bitmap> picCache = new HashMap<>();

    /** 解析输入字符串。返回 true 表示新内容已更新。 */
    boolean updateFrom(String raw) {
        // Null or empty input leaves every field as it was and reports no update.
        if (raw == null || raw.isEmpty()) return false;
        if (raw.equals(lastRaw)) return false;
        // Stored before parsing, so a string that fails to parse is also skipped if it arrives
        // again unchanged.
        lastRaw = raw;
        try {
            JSONObject o = new JSONObject(raw);
            // Only ever set to true in this class; a later bad string leaves the previous valid
            // state in place.
            valid = true;
            menu = o.optBoolean("menu", true);
            replay = o.optBoolean("replay", false);
            observer = o.optBoolean("observer", false);
            planning = o.optBoolean("planning", false);
            side = o.optString("side", "");
            orderLock = o.optString("orderLock", "");
            aim = o.isNull("aim") ? null : o.optString("aim", null);
            if (aim != null && aim.isEmpty()) aim = null;

            // The column needs at least four numbers [x, y, w, h], and a width or height of 0.0001
            // or less counts as absent; e.g. [0.8, 0, 0.2, 1] becomes the rect (0.8, 0, 1.0, 1.0).
            hasColumn = false;
            JSONArray c = o.optJSONArray("column");
            if (c != null && c.length() >= 4) {
                float cx = (float) c.optDouble(0, 0);
                float cy = (float) c.optDouble(1, 0);
                float cw = (float) c.optDouble(2, 0);
                float ch = (float) c.optDouble(3, 0);
                if (cw > 0.0001f && ch > 0.0001f) {
                    columnRect.set(cx, cy, cx + cw, cy + ch);
                    hasColumn = true;
                }
            }

            // hasAimAt becomes true whenever an aimAt object is present, even if fieldW or fieldH
            // is zero and fieldRect stays empty.
            hasAimAt = false; fieldRect.setEmpty();
            JSONObject ap = o.optJSONObject("aimAt");
            if (ap != null) {
                try {
                    float ax = (float) ap.optDouble("x", 0);
                    float ay = (float) ap.optDouble("y", 0);
                    float aw = (float) ap.optDouble("w", 0);
                    float ah = (float) ap.optDouble("h", 0);
                    aimRect.set(ax, ay, ax + aw, ay + ah);
                    float fx = (float) ap.optDouble("fieldX", 0);
                    float fy = (float) ap.optDouble("fieldY", 0);
                    float fw = (float) ap.optDouble("fieldW", 0);
                    float fh = (float) ap.optDouble("fieldH", 0);
                    if (fw > 0.0001f && fh > 0.0001f) fieldRect.set(fx, fy, fx + fw, fy + fh);
                    hasAimAt = true;
                } catch (Throwable ignore) {
                    // Returning here skips the refresh of groups and selection for this string.
                    return false;
                }
            }

            // 编队组
            for (int i = 0; i < groupCounts.length; i++) groupCounts[i] = 0;
            JSONArray g = o.optJSONArray("groups");
            if (g != null) {
                // At most nine entries are read; missing slots stay 0 and negative counts are
                // clamped to 0.
                int n = Math.min(9, g.length());
                for (int i = 0; i < n; i++) groupCounts[i] = Math.max(0, g.optInt(i, 0));
            }

            // 选择列表
            selection.clear();
            hasOwnUnits = hasOwnBuilding = hasDeployable = false;
            distinctOwnUnitTypes = 0;
            firstOwnUnitId = "";
            JSONArray sel = o.optJSONArray("selection");
            if (sel != null) {
                for (int i = 0; i < sel.length(); i++) {
                    JSONObject s = sel.optJSONObject(i);
                    // Entries that are not objects are skipped; count defaults to 1 when absent.
                    if (s == null) continue;
                    SelItem it = new SelItem(s.optString("id", ""), s.optString("name", ""),
                            s.optInt("count", 1), s.optBoolean("building", false),
                            s.optBoolean("mine", false), s.optBoolean("deploy", false),
                            s.optBoolean("factory", false));
                    selection.add(it);
                    if (it.mine) {
                        // Own buildings and own units are counted apart, and only non-building
                        // items can supply firstOwnUnitId.
                        if (it.building) hasOwnBuilding = true; else {
                            hasOwnUnits = true;
                            distinctOwnUnitTypes++;
                            if (firstOwnUnitId.isEmpty()) firstOwnUnitId = it.id;
                        }
                        // Checked for own buildings as well as own units.
                        if (it.deploy) hasDeployable = true;
                    }
                }
            }
            hasOwnSelection = hasOwnUnits || hasOwnBuilding; // 己方单位或建筑
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    boolean inLiveGame() { return valid && !menu; }
    boolean hasAim() { return aim != null; }

    /** 把底栏 column 归一化坐标转换为实际像素矩形；未上报/无效则返回空矩形。 */
    void resolveColumnPx(int viewWidth, int viewHeight, RectF out) {
        // With no usable column the output is an empty rect, which contains no point.
        if (!hasColumn) {
            out.setEmpty();
            return;
        }
        // Values up to 1.05 are read as fractions of the view; e.g. (0.8, 0, 1.0, 1.0) on a
        // 2000x1200 view gives (1600, 0, 2000, 1200), while a right edge of 2000 is copied as
        // pixels.
        if (columnRect.right <= 1.05f && columnRect.bottom <= 1.05f) {
            // 归一化
            out.set(columnRect.left * viewWidth,
                    columnRect.top * viewHeight,
                    columnRect.right * viewWidth,
                    columnRect.bottom * viewHeight);
        } else {
            // 容错：桥端给了像素值
            out.set(columnRect);
        }
    }

    /** 当前有效的作战区右边界（px）：侧栏在右侧时取 column.left，
     *  否则尝试 aimAt 的 fieldRect 右边界，都不可用时回退到 viewWidth（整屏）。 */
    float playfieldRight(int viewWidth, int viewHeight) {
        if (hasColumn) {
            RectF tmp = new RectF();
            resolveColumnPx(viewWidth, viewHeight, tmp);
            // The column only bounds the playfield if its left edge lies past 45% of the width; on
            // a 2000 px view a left of 1600 (> 900) is returned, a left of 100 is ignored.
            if (tmp.left > viewWidth * 0.45f) return tmp.left;
        }
        // 没可用 column 时用 aimAt 给出的作战区范围
        if (hasAimAt && fieldRect.width() > 0.01f) {
            // Same fraction test as the column; e.g. a right edge of 0.75 on a 2000 px view gives
            // 1500.
            float right = fieldRect.right <= 1.05f ? fieldRect.right * viewWidth : fieldRect.right;
            if (right > viewWidth * 0.45f) return right;
        }
        // With no usable bound the whole view width counts as playfield.
        return viewWidth;
    }

    boolean isInSidebar(float x, float y, int viewWidth, int viewHeight) {
        // Without a column no point is in the sidebar.
        if (!hasColumn) return false;
        RectF px = new RectF();
        resolveColumnPx(viewWidth, viewHeight, px);
        return px.contains(x, y);
    }

    /** 拿指定 unit id 的 Bitmap（按需由像素数组转换，缓存到 picCache）。 */
    Bitmap getUnitBitmap(GameHudBridge bridge, String id) {
        if (id == null || id.isEmpty()) return null;
        // Only successful bitmaps are stored, so an id whose picture is missing is requested from
        // the bridge again on every call.
        if (picCache.containsKey(id)) return picCache.get(id);
        try {
            int[] raw = bridge.picture("unit:" + id);
            if (raw == null || raw.length < 2) return null;
            // 前两项为宽高，其后为像素
            int w = raw[0], h = raw[1];
            // The array must hold the two size values plus w*h pixels; a 32x32 picture needs at
            // least 1026 ints.
            if (w <= 0 || h <= 0 || raw.length < 2 + w * h) return null;
            // Pixels start at offset 2 with a row stride equal to the width.
            Bitmap b = Bitmap.createBitmap(raw, 2, w, w, h, Bitmap.Config.ARGB_8888);
            // The whole cache is emptied once it holds 64 entries, so the next lookups for every
            // id go back to the bridge.
            if (picCache.size() >= 64) picCache.clear();   // 简单 LRU 替代：满 64 清空
            picCache.put(id, b);
            return b;
        } catch (Throwable t) { return null; }
    }

    /**
     * Immutable copy of one selection entry as parsed, with mine, building and deploy driving the
     * flags in updateFrom.
     */
    static final class SelItem {
        final String id;
        final String name;
        final int count;
        final boolean building;
        final boolean mine;
        final boolean deploy;
        final boolean factory;

        SelItem(String id, String name, int count, boolean building, boolean mine, boolean deploy, boolean factory) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.building = building;
            this.mine = mine;
            this.deploy = deploy;
            this.factory = factory;
        }
    }
}
