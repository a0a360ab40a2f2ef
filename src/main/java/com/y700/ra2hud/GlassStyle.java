/*
 * Draws the HUD's translucent white vector graphics onto an Android Canvas: circular buttons,
 * rectangular panels, ring sectors, progress arcs, dots, centered text and small stroke icons.
 * Most shapes get a faint fill, then a wider translucent black stroke, then a narrower white
 * stroke on top, so the white edge stays visible on light backgrounds. Callers pass sizes in dp
 * and intensities from 0 to 1 on every frame. dp() scales sizes by a density that is never below
 * 1, and whiteA/argbA turn the intensities into ARGB ints. Every method reuses the same Paint,
 * Path and RectF fields, changing their width, color or geometry before drawing, so concurrent
 * calls from different threads would overwrite each other's settings.
 */
package com.y700.ra2hud;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * RA2Hud 视觉风格（类名沿用 GlassStyle）。
 *
 * 两条主风格：
 *   ① 航空风 —— 极淡填充 + 白色薄边 + 外缘短刻度 + 次级环；
 *      用于圆形按钮、环形扇形等。
 *   ② 工程风 —— 极淡填充 + 白色薄边 + 四角工程括号；
 *      用于方形面板。
 *
 * 渲染手法：每种元素都是「外轮廓填充 + 单一暗色描边阴影 + 白色描边」三道式 ——
 * 暗色阴影比白边更宽，让亮白边在浅色背景上依然清晰可见。
 *
 * 角度以度为单位，遵循 Canvas 的约定（0° 指向右侧，顺时针增加）。
 *
 * 本类只做绘制，不做动画：调用者每帧把当前状态强度（0..1）传进来即可。
 */
final class GlassStyle {

    // ---- 密度缩放 ----
    final float density;

    // ---- 划线 ----
    private final Paint fillPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every white outline pass. Each draw method sets its width and color first, so no
     * earlier value carries over. Its cap is SQUARE except briefly inside
     * drawAviationAnnularSector.
     */
    private final Paint strokePaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its width is always the matching white width plus about 1 to 1.3 dp, and it is drawn first,
     * so a dark rim shows on both sides of the white line.
     */
    private final Paint strokeShadowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);  // 暗色描边阴影（描边类绘制使用）
    /**
     * Only the disband sector uses this paint. Its dash lengths are fixed in pixels when the
     * object is built.
     */
    private final Paint dashedPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- 槽图标 ----
    private final Paint iconPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * prepIcon sets both icon paints together, one pair of values per icon.
     */
    private final Paint iconShadowPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);  // 图标的暗色描边阴影

    // ---- 文字 ----
    private final Paint textPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All four text paints are centered and shadowed by initTextPaint. The bold flag on the text
     * methods chooses between the plain and bold variants.
     */
    private final Paint monoPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint monoBoldPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textBoldPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- 复用 Path / RectF，避免每帧 GC ----
    private final Path tmpPath = new Path();
    /**
     * outerRect and innerRect bound the two arcs of a ring sector. tmpPath is reset at the start
     * of every method that uses it, so shapes never leak between calls.
     */
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();
    /**
     * Used as the arc bounds by both the progress arc and the active inner bar.
     */
    private final RectF tmpRect = new RectF();

    /**
     * Clamping density to at least 1 means dp values never shrink below raw pixels. For example, a
     * density of 0.75 is treated as 1.
     */
    GlassStyle(float density) {
        this.density = Math.max(1f, density);

        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);      // 航空感：线端直角
        strokePaint.setStrokeJoin(Paint.Join.MITER);

        strokeShadowPaint.setStyle(Paint.Style.STROKE);
        strokeShadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        strokeShadowPaint.setStrokeJoin(Paint.Join.MITER);

        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeCap(Paint.Cap.BUTT);
        // The dash is 5 dp on and 3.5 dp off. At density 2 that is a 10 px dash followed by a 7 px
        // gap.
        float[] dash = new float[]{dp(5f), dp(3.5f)};
        dashedPaint.setPathEffect(new DashPathEffect(dash, 0));

        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.SQUARE);
        iconPaint.setStrokeJoin(Paint.Join.MITER);

        iconShadowPaint.setStyle(Paint.Style.STROKE);
        iconShadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        iconShadowPaint.setStrokeJoin(Paint.Join.MITER);

        // 航空仪表风格：sans-serif-medium 做标签，monospace 做数值
        Typeface sans = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        Typeface sansBold = Typeface.create("sans-serif", Typeface.BOLD);
        Typeface mono = Typeface.create("monospace", Typeface.NORMAL);
        Typeface monoBold = Typeface.create("monospace", Typeface.BOLD);

        initTextPaint(textPaint, sans);
        initTextPaint(textBoldPaint, sansBold);
        initTextPaint(monoPaint, mono);
        initTextPaint(monoBoldPaint, monoBold);
    }

    /**
     * Center alignment makes the x passed to the draw methods the horizontal middle of the string.
     * The shadow is a 2 dp blur shifted 0.75 dp down, in black with alpha 0x99.
     */
    private void initTextPaint(Paint p, Typeface typeface) {
        p.setTypeface(typeface);
        p.setTextAlign(Paint.Align.CENTER);
        // 自带暗影保证可读
        p.setShadowLayer(dp(2f), 0f, dp(0.75f), 0x99000000);
    }

    /** dp 换算为 px。 */
    float dp(float v) { return v * density; }

    /** 航空风统一用白色 —— 0xAARRGGBB 形式，0xFFFFFF + alpha 即可。 */
    static int whiteA(float a) {
        // The intensity is rounded and clamped to 0..255. For example, a = 0.5 gives round(127.5)
        // = 128, which is 0x80FFFFFF. Any a above 1 becomes 255, and any negative a becomes 0.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * a)));
        return (alpha << 24) | 0xFFFFFF;
    }

    /** 把任意 0xRRGGBB 色按调用方期望的 alpha (0..1) 转为 0xAARRGGBB。 */
    static int argbA(int rgb, float a) {
        int alpha = Math.max(0, Math.min(255, Math.round(255f * a)));
        // The mask drops any high bits in rgb before the alpha is applied. For example,
        // argbA(0x000000, 0.42f) gives alpha round(107.1) = 107, which is 0x6B000000.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Applied to the shadow intensities, which are products of several 0..1 factors.
     */
    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // ============================================================
    // ① 航空风 —— 元素绘制
    // ============================================================

    /**
     * 航空风圆形按钮：填充 + 细亮边 + 内次级环 + 轴对齐的短标尺刻度。
     *
     * @param cx, cy       圆心
     * @param radius       外半径
     * @param fillAlpha    填充强度 (0..1)
     * @param borderAlpha  主圆边强度 (0..1)
     * @param borderDp     主圆边宽度 (dp)
     * @param innerRingAlpha 内次级环强度 (0..1)；=0 不画
     * @param innerInsetDp 次级环与外缘的间距 (dp)
     * @param tickAlpha    标尺刻度强度 (0..1)；=0 不画
     * @param tickInDp, tickOutDp  刻度从 (radius - tickInDp) 到 (radius + tickOutDp) 伸出
     * @param overallAlpha 整体透明度 (0..1)
     */
    void drawAviationCircleButton(Canvas c, float cx, float cy, float radius,
                                  float fillAlpha, float borderAlpha, float borderDp,
                                  float innerRingAlpha, float innerInsetDp,
                                  float tickAlpha, float tickInDp, float tickOutDp,
                                  float overallAlpha) {
        // Skips nearly invisible or tiny buttons, so radius must be larger than 2 px.
        if (overallAlpha <= 0.01f || radius <= 2f) return;

        // 1) 填充（极淡）
        if (fillAlpha > 0.002f) {
            fillPaint.setColor(whiteA(fillAlpha * overallAlpha));
            c.drawCircle(cx, cy, radius, fillPaint);
        }

        // 2) 主圆边 —— 暗色阴影描边 + 白色描边（保证在浅色背景上仍能看清）
        float bw = dp(borderDp);
        // With borderDp = 1 at density 2, the white ring is 2 px wide and the shadow is 4.4 px.
        // The shadow therefore sticks out 1.2 px on each side of the white line.
        strokeShadowPaint.setStrokeWidth(bw + dp(1.2f));
        strokeShadowPaint.setColor(argbA(0x000000, clamp01(0.42f * borderAlpha * overallAlpha)));
        c.drawCircle(cx, cy, radius, strokeShadowPaint);

        strokePaint.setStrokeWidth(bw);
        strokePaint.setColor(whiteA(borderAlpha * overallAlpha));
        c.drawCircle(cx, cy, radius, strokePaint);

        // 3) 内次级环（细、更淡）
        float innerR = radius - dp(innerInsetDp);
        // The inner ring is skipped when its radius falls to 6 dp or less, which also covers an
        // inset larger than the radius.
        if (innerRingAlpha > 0.005f && innerR > dp(6f)) {
            strokePaint.setStrokeWidth(dp(0.8f));
            strokePaint.setColor(whiteA(innerRingAlpha * overallAlpha));
            c.drawCircle(cx, cy, innerR, strokePaint);
        }

        // 4) 轴对齐的短标尺刻度（上、右、下、左各一段）
        if (tickAlpha > 0.005f) {
            // Each tick runs from tickInDp inside the rim to tickOutDp outside it. Both ends lie
            // on the vertical and horizontal axes through the center.
            float r0 = radius - dp(tickInDp);
            float r1 = radius + dp(tickOutDp);
            float tickW = dp(1.1f);
            // 阴影
            strokeShadowPaint.setStrokeWidth(tickW + dp(1f));
            strokeShadowPaint.setColor(argbA(0x000000, clamp01(0.4f * tickAlpha * overallAlpha)));
            // The whole shadow set is drawn before the white set, so white always ends up on top.
            drawFourWayTicks(c, cx, cy, r0, r1, strokeShadowPaint);
            // 白色
            strokePaint.setStrokeWidth(tickW);
            strokePaint.setColor(whiteA(tickAlpha * overallAlpha));
            drawFourWayTicks(c, cx, cy, r0, r1, strokePaint);
        }
    }

    /**
     * Draws one segment from radius r0 to radius r1 toward each of the four screen directions. Up
     * is negative y because Canvas y grows downward.
     */
    private static void drawFourWayTicks(Canvas c, float cx, float cy, float r0, float r1, Paint p) {
        // 上 / 右 / 下 / 左
        c.drawLine(cx, cy - r0, cx, cy - r1, p);
        c.drawLine(cx + r0, cy, cx + r1, cy, p);
        c.drawLine(cx, cy + r0, cx, cy + r1, p);
        c.drawLine(cx - r0, cy, cx - r1, cy, p);
    }

    /**
     * 航空风面板外框：填充 + 主外框 + 四角工程括号。
     */
    void drawAviationRect(Canvas c, RectF r,
                          float fillAlpha, float borderAlpha, float borderDp,
                          boolean cornerBrackets, float bracketLenDp,
                          float overallAlpha) {
        if (overallAlpha <= 0.01f) return;
        // Skips degenerate rectangles, which also protects the bracket math below.
        if (r.width() <= 1f || r.height() <= 1f) return;

        if (fillAlpha > 0.002f) {
            fillPaint.setColor(whiteA(fillAlpha * overallAlpha));
            c.drawRect(r, fillPaint);
        }

        float bw = dp(borderDp);
        strokeShadowPaint.setStrokeWidth(bw + dp(1.3f));
        strokeShadowPaint.setColor(argbA(0x000000, clamp01(0.44f * borderAlpha * overallAlpha)));
        c.drawRect(r, strokeShadowPaint);

        strokePaint.setStrokeWidth(bw);
        strokePaint.setColor(whiteA(borderAlpha * overallAlpha));
        c.drawRect(r, strokePaint);

        // The brackets sit 3 dp outside the rectangle on every side, so they frame the border
        // instead of overlapping it.
        if (cornerBrackets && bracketLenDp > 0.5f) {
            float pad = dp(3f);
            float len = dp(bracketLenDp);
            float x0 = r.left - pad, y0 = r.top - pad;
            float x1 = r.right + pad, y1 = r.bottom + pad;
            float bW = dp(1.2f);
            strokeShadowPaint.setStrokeWidth(bW + dp(1.1f));
            strokeShadowPaint.setColor(argbA(0x000000, clamp01(0.42f * borderAlpha * overallAlpha)));
            drawCornerBrackets(c, x0, y0, x1, y1, len, strokeShadowPaint);
            strokePaint.setStrokeWidth(bW);
            strokePaint.setColor(whiteA(borderAlpha * overallAlpha));
            drawCornerBrackets(c, x0, y0, x1, y1, len, strokePaint);
        }
    }

    /**
     * Each corner gets two lines of length len running inward along its two edges. If len is more
     * than half the padded width or height, brackets from opposite corners overlap.
     */
    private static void drawCornerBrackets(Canvas c, float x0, float y0, float x1, float y1,
                                           float len, Paint p) {
        // 左上
        c.drawLine(x0, y0, x0 + len, y0, p);
        c.drawLine(x0, y0, x0, y0 + len, p);
        // 右上
        c.drawLine(x1, y0, x1 - len, y0, p);
        c.drawLine(x1, y0, x1, y0 + len, p);
        // 左下
        c.drawLine(x0, y1, x0 + len, y1, p);
        c.drawLine(x0, y1, x0, y1 - len, p);
        // 右下
        c.drawLine(x1, y1, x1 - len, y1, p);
        c.drawLine(x1, y1, x1, y1 - len, p);
    }

    /**
     * 航空风环形扇形：
     * 填充 + 亮边 + 可选的外缘短刻度（位于扇区角度中点）。
     * active 控制激活态：更亮的填充与边，并在内缘加一道粗弧。
     */
    void drawAviationAnnularSector(Canvas c, float cx, float cy,
                                   float rInner, float rOuter,
                                   float startDeg, float sweepDeg,
                                   boolean active,
                                   /* 外缘中点处是否额外画一段短刻度 */
                                   boolean outerTick,
                                   float innerBarDp,
                                   float overallAlpha) {
        if (overallAlpha <= 0.01f) return;
        // The ring must be more than 1 px thick and the sweep must exceed 0.5 degrees.
        if (rOuter <= rInner + 1f || sweepDeg <= 0.5f) return;

        outerRect.set(cx - rOuter, cy - rOuter, cx + rOuter, cy + rOuter);
        innerRect.set(cx - rInner, cy - rInner, cx + rInner, cy + rInner);
        tmpPath.reset();
        // Passing true to arcTo starts a fresh contour at the outer arc's start. Passing false on
        // the second arcTo adds a straight edge to the inner arc's end, which is then swept
        // backward. close() then adds the last radial edge. For example, start 0 and sweep 90
        // trace the outer arc from the right to the bottom, go inward, run the inner arc back to 0
        // degrees, and close.
        tmpPath.arcTo(outerRect, startDeg, sweepDeg, true);
        tmpPath.arcTo(innerRect, startDeg + sweepDeg, -sweepDeg, false);
        tmpPath.close();

        // An active sector has about three times the fill, a full-strength border and a thicker
        // line.
        float fill = (active ? 0.32f : 0.10f) * overallAlpha;
        float border = (active ? 1.0f : 0.64f) * overallAlpha;
        float bw = dp(active ? 1.5f : 1.0f);

        fillPaint.setColor(whiteA(fill));
        c.drawPath(tmpPath, fillPaint);

        strokeShadowPaint.setStrokeWidth(bw + dp(1.2f));
        strokeShadowPaint.setColor(argbA(0x000000, clamp01(0.42f * border)));
        c.drawPath(tmpPath, strokeShadowPaint);

        strokePaint.setStrokeWidth(bw);
        strokePaint.setColor(whiteA(border));
        c.drawPath(tmpPath, strokePaint);

        // 外缘中点的短刻度
        if (outerTick) {
            // The tick sits at the middle angle of the sweep. For example, start -90 and sweep 60
            // give -60 degrees, with cos 0.5 and sin -0.866, which is up and to the right.
            double midRad = Math.toRadians(startDeg + 0.5f * sweepDeg);
            float cosM = (float) Math.cos(midRad);
            float sinM = (float) Math.sin(midRad);
            float tickLen = dp(3.8f);
            // The tick runs inward from the outer edge, so it stays inside the sector.
            float tr0 = rOuter - tickLen, tr1 = rOuter;
            strokePaint.setStrokeWidth(dp(1f));
            strokePaint.setColor(whiteA((active ? 1.0f : 0.68f) * overallAlpha));
            c.drawLine(cx + cosM * tr0, cy + sinM * tr0,
                    cx + cosM * tr1, cy + sinM * tr1, strokePaint);
        }

        // 激活时沿内缘加一道粗弧，两端略微内收
        if (active && innerBarDp > 0.1f) {
            // The bar sits 2.5 dp outside the inner edge, inside the ring.
            float barR = rInner + dp(2.5f);
            tmpRect.set(cx - barR, cy - barR, cx + barR, cy + barR);
            // A BUTT cap keeps the bar from running past its trimmed ends. The cap is set back to
            // SQUARE afterward because the other strokes on this paint rely on it.
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            strokePaint.setStrokeWidth(dp(innerBarDp));
            strokePaint.setColor(whiteA(overallAlpha));
            // The trim per end is 12% of the sweep, capped at 2 degrees. For sweep 10, pad is 1.2
            // and the arc covers 7.6 degrees. For sweep 40, pad is 2 and it covers 36.
            float pad = Math.min(2f, sweepDeg * 0.12f);
            c.drawArc(tmpRect, startDeg + pad, Math.max(1f, sweepDeg - 2f * pad), false, strokePaint);
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    /**
     * 解散扇区：淡红色填充 + 虚线边；armed 时填充与边更亮。
     */
    void drawDisbandAnnularSector(Canvas c, float cx, float cy,
                                  float rInner, float rOuter,
                                  float startDeg, float sweepDeg,
                                  boolean armed,
                                  float overallAlpha) {
        if (overallAlpha <= 0.01f) return;
        if (rOuter <= rInner + 1f || sweepDeg <= 0.5f) return;

        // This builds the same closed ring-sector outline as drawAviationAnnularSector.
        outerRect.set(cx - rOuter, cy - rOuter, cx + rOuter, cy + rOuter);
        innerRect.set(cx - rInner, cy - rInner, cx + rInner, cy + rInner);
        tmpPath.reset();
        tmpPath.arcTo(outerRect, startDeg, sweepDeg, true);
        tmpPath.arcTo(innerRect, startDeg + sweepDeg, -sweepDeg, false);
        tmpPath.close();

        // 填充
        float fillA = (armed ? 0.46f : 0.22f) * overallAlpha;
        int baseColor = 0xFF5C6C;  // 红色基调
        fillPaint.setColor(argbA(baseColor, fillA));
        c.drawPath(tmpPath, fillPaint);

        // 虚线边
        float sw = dp(armed ? 1.5f : 1.15f);
        // There is no dark shadow pass here. The dashed edge is drawn once, in a light tint of the
        // sector's red.
        dashedPaint.setStrokeWidth(sw);
        int strokeColor = armed ? 0xFFE6EA : 0xFFC4CC;
        dashedPaint.setColor(argbA(strokeColor, (armed ? 0.96f : 0.78f) * overallAlpha));
        c.drawPath(tmpPath, dashedPaint);
    }

    /**
     * 白色进度弧：用一条白色细弧描出进度对应的圆周长度。
     * 叠加暗阴影使它在亮区也能看清。
     */
    void drawWhiteProgressArc(Canvas c, float cx, float cy,
                              float radius,
                              float startDeg, float sweepDeg,
                              float strokeDp, float alpha) {
        // Skips faint, tiny or near-zero arcs. The sweep is clockwise from startDeg.
        if (alpha <= 0.01f || radius <= 1f || sweepDeg <= 0.5f) return;
        tmpRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sw = dp(strokeDp);
        strokeShadowPaint.setStrokeWidth(sw + dp(1.2f));
        strokeShadowPaint.setColor(argbA(0x000000, 0.45f * alpha));
        c.drawArc(tmpRect, startDeg, sweepDeg, false, strokeShadowPaint);

        strokePaint.setStrokeWidth(sw);
        strokePaint.setColor(whiteA(alpha));
        c.drawArc(tmpRect, startDeg, sweepDeg, false, strokePaint);
    }

    /** 白色小圆点（暗影 + 白芯）。 */
    void drawWhiteDot(Canvas c, float cx, float cy, float radDp, float alpha) {
        // The dark disc is 0.6 dp larger in radius and is drawn first, so it shows as a thin rim
        // around the white core.
        if (alpha <= 0.01f) return;
        // 暗影
        fillPaint.setColor(argbA(0x000000, 0.45f * alpha));
        c.drawCircle(cx, cy, dp(radDp + 0.6f), fillPaint);
        // 白芯
        fillPaint.setColor(whiteA(alpha));
        c.drawCircle(cx, cy, dp(radDp), fillPaint);
    }

    // ============================================================
    // 文字
    // ============================================================

    /** 以 (x, yCenter) 为中心绘制白色文字。 */
    void drawText(Canvas c, String s, float x, float yCenter,
                  float sizeSp, float whiteAlpha, boolean bold) {
        // sizeSp goes through dp(), so text scales with display density only.
        if (s == null || s.isEmpty() || whiteAlpha <= 0.01f) return;
        Paint p = bold ? textBoldPaint : textPaint;
        p.setTextSize(dp(sizeSp));
        p.setColor(whiteA(whiteAlpha));
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative and descent is positive. For example, ascent -20 and descent 5 put
        // the baseline at yCenter + 7.5, which centers the glyph box vertically on yCenter.
        float baselineY = yCenter - 0.5f * (fm.ascent + fm.descent);
        c.drawText(s, x, baselineY, p);
    }

    /**
     * Works the same way as drawText but with the monospaced paints.
     */
    void drawMonoText(Canvas c, String s, float x, float yCenter,
                      float sizeSp, float whiteAlpha, boolean bold) {
        if (s == null || s.isEmpty() || whiteAlpha <= 0.01f) return;
        Paint p = bold ? monoBoldPaint : monoPaint;
        p.setTextSize(dp(sizeSp));
        p.setColor(whiteA(whiteAlpha));
        Paint.FontMetrics fm = p.getFontMetrics();
        float baselineY = yCenter - 0.5f * (fm.ascent + fm.descent);
        c.drawText(s, x, baselineY, p);
    }

    /** 按给定 0xRRGGBB 染色的文字。 */
    void drawTintedText(Canvas c, String s, float x, float yCenter,
                        float sizeSp, int rgb, float alpha, boolean bold) {
        // The color is any 0xRRGGBB at the given alpha, instead of white.
        if (s == null || s.isEmpty() || alpha <= 0.01f) return;
        Paint p = bold ? textBoldPaint : textPaint;
        p.setTextSize(dp(sizeSp));
        p.setColor(argbA(rgb, alpha));
        Paint.FontMetrics fm = p.getFontMetrics();
        float baselineY = yCenter - 0.5f * (fm.ascent + fm.descent);
        c.drawText(s, x, baselineY, p);
    }

    // ============================================================
    // 槽图标（以 (cx, cy) 为中心，stroke 风）— 用 iconPaint + iconShadowPaint
    // ============================================================

    private void prepIcon(float lineWidthDp, float alpha) {
        // Every icon method calls this before drawing with the icon paints. The shadow is 1.3 dp
        // wider than the line, with 48% of the icon's alpha.
        float sw = dp(lineWidthDp);
        iconShadowPaint.setStrokeWidth(sw + dp(1.3f));
        iconShadowPaint.setColor(argbA(0x000000, clamp01(0.48f * alpha)));
        iconPaint.setStrokeWidth(sw);
        iconPaint.setColor(whiteA(alpha));
    }

    /**
     * Both diagonals span a square of half-side r. Both shadow lines are drawn before either white
     * line, so no shadow crosses over white where they meet.
     */
    void drawIconX(Canvas c, float cx, float cy, float radDp, float lineWidthDp, float alpha) {
        float r = dp(radDp);
        prepIcon(lineWidthDp, alpha);
        c.drawLine(cx - r, cy - r, cx + r, cy + r, iconShadowPaint);
        c.drawLine(cx + r, cy - r, cx - r, cy + r, iconShadowPaint);
        c.drawLine(cx - r, cy - r, cx + r, cy + r, iconPaint);
        c.drawLine(cx + r, cy - r, cx - r, cy + r, iconPaint);
    }

    /**
     * The check is one open polyline: a short stroke down-right to the low point, then a long
     * stroke up to the right.
     */
    void drawIconCheck(Canvas c, float cx, float cy, float radDp, float lineWidthDp, float alpha) {
        float r = dp(radDp);
        tmpPath.reset();
        tmpPath.moveTo(cx - 0.92f * r, cy + 0.06f * r);
        tmpPath.lineTo(cx - 0.22f * r, cy + 0.72f * r);
        tmpPath.lineTo(cx + 0.98f * r, cy - 0.68f * r);
        prepIcon(lineWidthDp, alpha);
        c.drawPath(tmpPath, iconShadowPaint);
        c.drawPath(tmpPath, iconPaint);
    }

    /**
     * Uses a fixed 1.35 dp line width. The shadow geometry is drawn first, then the same geometry
     * in white.
     */
    void drawIconAMove(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.35f, alpha);
        drawAMoveGeom(c, cx, cy, r, iconShadowPaint);
        drawAMoveGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * A diagonal from bottom-left to top-right, plus two 0.7r strokes from the tip, one left and
     * one down, forming the arrowhead.
     */
    private void drawAMoveGeom(Canvas c, float cx, float cy, float r, Paint p) {
        // 以单线箭头描述 "攻击移动"：主斜线 + 末端双刃
        c.drawLine(cx - r, cy + 0.70f * r, cx + 0.80f * r, cy - 0.80f * r, p);
        c.drawLine(cx + 0.80f * r, cy - 0.80f * r, cx + 0.10f * r, cy - 0.80f * r, p);
        c.drawLine(cx + 0.80f * r, cy - 0.80f * r, cx + 0.80f * r, cy - 0.10f * r, p);
    }

    /**
     * Uses a fixed 1.3 dp line width, drawing the shadow crosshair first.
     */
    void drawIconForceFire(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.3f, alpha);
        drawCrosshairGeom(c, cx, cy, r, iconShadowPaint);
        drawCrosshairGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * A ring of radius 0.66r with four spokes. Each spoke runs from 0.35r to r, so the center
     * stays empty and the spokes cross the ring.
     */
    private void drawCrosshairGeom(Canvas c, float cx, float cy, float r, Paint p) {
        c.drawCircle(cx, cy, r * 0.66f, p);
        c.drawLine(cx - r, cy, cx - r * 0.35f, cy, p);
        c.drawLine(cx + r * 0.35f, cy, cx + r, cy, p);
        c.drawLine(cx, cy - r, cx, cy - r * 0.35f, p);
        c.drawLine(cx, cy + r * 0.35f, cx, cy + r, p);
    }

    /**
     * Uses a fixed 1.35 dp line width, drawing the shadow chevrons first.
     */
    void drawIconForceMove(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.35f, alpha);
        drawChevronGeom(c, cx, cy, r, iconShadowPaint);
        drawChevronGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * Two stacked V shapes pointing down. Their tips are at 0.15r and 0.75r below center, and
     * their arms spread 0.65r to each side.
     */
    private void drawChevronGeom(Canvas c, float cx, float cy, float r, Paint p) {
        c.drawLine(cx - r * 0.65f, cy - r * 0.50f, cx,             cy + r * 0.15f, p);
        c.drawLine(cx + r * 0.65f, cy - r * 0.50f, cx,             cy + r * 0.15f, p);
        c.drawLine(cx - r * 0.65f, cy + r * 0.10f, cx,             cy + r * 0.75f, p);
        c.drawLine(cx + r * 0.65f, cy + r * 0.10f, cx,             cy + r * 0.75f, p);
    }

    /**
     * A closed six-point shield running from the top point at -r to the bottom point at +r, widest
     * at 0.8r near the top.
     */
    void drawIconGuard(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        tmpPath.reset();
        tmpPath.moveTo(cx,         cy - r);
        tmpPath.lineTo(cx + r * 0.80f, cy - r * 0.45f);
        tmpPath.lineTo(cx + r * 0.65f, cy + r * 0.38f);
        tmpPath.lineTo(cx,             cy + r);
        tmpPath.lineTo(cx - r * 0.65f, cy + r * 0.38f);
        tmpPath.lineTo(cx - r * 0.80f, cy - r * 0.45f);
        tmpPath.close();
        prepIcon(1.3f, alpha);
        c.drawPath(tmpPath, iconShadowPaint);
        c.drawPath(tmpPath, iconPaint);
    }

    /**
     * A plus sign with arms of 0.72r, drawn with the heaviest icon stroke of 1.5 dp.
     */
    void drawIconRepair(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.5f, alpha);
        c.drawLine(cx - r * 0.72f, cy, cx + r * 0.72f, cy, iconShadowPaint);
        c.drawLine(cx, cy - r * 0.72f, cx, cy + r * 0.72f, iconShadowPaint);
        c.drawLine(cx - r * 0.72f, cy, cx + r * 0.72f, cy, iconPaint);
        c.drawLine(cx, cy - r * 0.72f, cx, cy + r * 0.72f, iconPaint);
    }

    /**
     * Uses a fixed 1.35 dp line width, drawing the shadow geometry first.
     */
    void drawIconSell(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.35f, alpha);
        drawSellGeom(c, cx, cy, r, iconShadowPaint);
        drawSellGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * A full-height vertical line, crossed by a five-segment zigzag that steps from top-right to
     * top-left, across the middle, and from bottom-right to bottom-left.
     */
    private void drawSellGeom(Canvas c, float cx, float cy, float r, Paint p) {
        // 功能语义是 "出售 $"，用竖线 + "S" 状折线简化
        c.drawLine(cx,                cy - r,         cx,                cy + r,         p);
        c.drawLine(cx + r * 0.55f,    cy - r * 0.55f, cx - r * 0.45f,    cy - r * 0.55f, p);
        c.drawLine(cx - r * 0.45f,    cy - r * 0.55f, cx - r * 0.45f,    cy,             p);
        c.drawLine(cx - r * 0.45f,    cy,             cx + r * 0.45f,    cy,             p);
        c.drawLine(cx + r * 0.45f,    cy,             cx + r * 0.45f,    cy + r * 0.55f, p);
        c.drawLine(cx + r * 0.45f,    cy + r * 0.55f, cx - r * 0.55f,    cy + r * 0.55f, p);
    }

    /**
     * Uses a fixed 1.35 dp line width, drawing the shadow geometry first.
     */
    void drawIconPrimary(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.35f, alpha);
        drawPrimaryGeom(c, cx, cy, r, iconShadowPaint);
        drawPrimaryGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * The plus arms reach r, while the diagonal arms stop at 0.6r on each axis, giving an
     * eight-point star.
     */
    private void drawPrimaryGeom(Canvas c, float cx, float cy, float r, Paint p) {
        // 星形抽象：+ 字 + X 字叠加
        c.drawLine(cx,              cy - r,          cx,              cy + r,          p);
        c.drawLine(cx - r,          cy,              cx + r,          cy,              p);
        c.drawLine(cx - r * 0.6f,   cy - r * 0.6f,   cx + r * 0.6f,   cy + r * 0.6f,   p);
        c.drawLine(cx + r * 0.6f,   cy - r * 0.6f,   cx - r * 0.6f,   cy + r * 0.6f,   p);
    }

    /**
     * The second moveTo starts a separate contour, so the roof and the open-topped walls are not
     * joined by a line. Neither contour is closed.
     */
    void drawIconHome(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        tmpPath.reset();
        // 简化屋顶 + 墙体
        tmpPath.moveTo(cx - r,         cy + r * 0.05f);
        tmpPath.lineTo(cx,             cy - r * 0.90f);
        tmpPath.lineTo(cx + r,         cy + r * 0.05f);
        tmpPath.moveTo(cx - r * 0.68f, cy - r * 0.10f);
        tmpPath.lineTo(cx - r * 0.68f, cy + r * 0.85f);
        tmpPath.lineTo(cx + r * 0.68f, cy + r * 0.85f);
        tmpPath.lineTo(cx + r * 0.68f, cy - r * 0.10f);
        prepIcon(1.3f, alpha);
        c.drawPath(tmpPath, iconShadowPaint);
        c.drawPath(tmpPath, iconPaint);
    }

    /**
     * With the SQUARE cap, drawPoint renders a square as wide as the stroke, which forms the dot
     * below the bar.
     */
    void drawIconAlert(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.45f, alpha);
        // 竖线 + 下方一个点
        c.drawLine(cx, cy - r * 0.85f, cx, cy + r * 0.25f, iconShadowPaint);
        c.drawPoint(cx, cy + r * 0.72f, iconShadowPaint);
        c.drawLine(cx, cy - r * 0.85f, cx, cy + r * 0.25f, iconPaint);
        c.drawPoint(cx, cy + r * 0.72f, iconPaint);
    }

    /**
     * Uses a fixed 1.3 dp line width, drawing the shadow geometry first.
     */
    void drawIconWaypoint(Canvas c, float cx, float cy, float radDp, float alpha) {
        float r = dp(radDp);
        prepIcon(1.3f, alpha);
        drawWaypointGeom(c, cx, cy, r, iconShadowPaint);
        drawWaypointGeom(c, cx, cy, r, iconPaint);
    }

    /**
     * Two small circles of radius 0.22r at opposite diagonal corners, joined by a line whose ends
     * sit near each circle.
     */
    private void drawWaypointGeom(Canvas c, float cx, float cy, float r, Paint p) {
        c.drawCircle(cx - r * 0.6f, cy + r * 0.55f, r * 0.22f, p);
        c.drawCircle(cx + r * 0.6f, cy - r * 0.55f, r * 0.22f, p);
        c.drawLine(cx - r * 0.42f, cy + r * 0.38f, cx + r * 0.42f, cy - r * 0.38f, p);
    }
}
