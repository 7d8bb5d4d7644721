/*
 * Draws an animated map of nodes placed on a flattened ellipse, with curved links between them,
 * and lets the user pan the map or drag one node onto another. Each onDraw recomputes node
 * positions from the node list, the pan offset and the clock, refills hitTargets from those
 * positions, then draws links, node markers and a scrolling latency strip. Touch handling reads
 * hitTargets, so every hit test refers to the last drawn frame. A touch starts either a pan, whose
 * release flings or springs back through the OverScroller and computeScroll, or a node drag, whose
 * release reports a click or a link request to the listeners. scheduleFrame posts the frame
 * callback only while shouldAnimate holds, and the attach, visibility and setter callbacks call it
 * whenever those conditions may change.
 */
package com.brivaza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import app.remote.AnimationRunner;
import app.remote.HandoffState;
import app.remote.HeroEdge;
import app.remote.HeroNode;
import app.remote.NodeHit;
import app.remote.NodeIdPredicate;
import app.remote.NodePosition;
import app.remote.NodeStatus;
import app.remote.PointerMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;

public final class PulsoHeroMapView extends View {
    /**
     * The paints and paths are created once and reconfigured on every use, so each drawing step
     * sets its own color, alpha and stroke before drawing rather than relying on what an earlier
     * step left behind.
     */
    public final Paint linkPaint;
    public final Paint dotPaint;
    public final Paint innerDotPaint;
    public final Paint ringPaint;
    public final Paint glowPaint;
    public final Paint labelPaint;
    public final Path linkPath;
    public final Path arrowPath;
    public final Paint gridPaint;
    public final Paint latencyLinePaint;
    public final Paint latencyTextPaint;
    public final Path latencyPath;
    /**
     * onDraw appends one sample per drawn frame and drops the oldest once there are more than
     * max(60, strip width in px), so the trace scrolls by one point per frame.
     */
    public final ArrayDeque<Float> latencySamples;
    public final ArrayList<HeroNode> nodes;
    public final ArrayList<HeroEdge> links;
    /**
     * Cleared and refilled by every onDraw; findNodeAt and so all touch handling search only this
     * list.
     */
    public final ArrayList<NodeHit> hitTargets;
    public final RectF bounds;
    /**
     * When true, the sway, wave, breath and glow terms are zero, the latency samples are flat, and
     * returning to center snaps instead of animating.
     */
    public boolean reducedMotion;
    public boolean animationsEnabled;
    /**
     * Cleared whenever the pending frame callback is removed, and set again only when
     * scheduleFrame actually posts it.
     */
    public boolean frameScheduled;
    public final OverScroller scroller;
    public final float touchSlop;
    public final float maxFlingVelocity;
    /**
     * Offset of the map origin from the view center in px; a drag damps it past 24% of the width
     * (18% of the height for panY), and a fling or returnToCenter animates it through the
     * scroller.
     */
    public float panX;
    public float panY;
    /**
     * Set when a fling starts so that computeScroll, once the scroller stops, knows to start the
     * return to center.
     */
    public boolean flinging;
    /**
     * Reset to NONE at the end of every gesture; ACTION_DOWN picks NODE when the finger lands on a
     * hit target and PAN otherwise.
     */
    public PointerMode gestureMode;
    /**
     * The down point feeds the touch-slop test, while lastX and lastY give the per-move delta for
     * panning.
     */
    public float downX;
    public float downY;
    public float lastX;
    public float lastY;
    public boolean dragging;
    /**
     * Node grabbed at ACTION_DOWN; while set, onDraw draws it at dragX and dragY (clamped) instead
     * of its orbit position.
     */
    public HeroNode selectedNode;
    /**
     * Focus id: links touching this node are highlighted, the node gets a focus ring and label
     * color, and it becomes the hub when no explicit links exist.
     */
    public String selectedNodeId;
    /**
     * Id of the node currently under a dragged node, found with the dragged node excluded;
     * non-null only while a node drag has passed the slop.
     */
    public String hoverNodeId;
    public float dragX;
    public float dragY;
    /**
     * Obtained only for pan gestures and recycled at ACTION_UP, ACTION_CANCEL or the next
     * ACTION_DOWN.
     */
    public VelocityTracker velocityTracker;
    public final AnimationRunner frameCallback;
    /**
     * Invoked with (dragged node, target node) when a node drag is released over another node.
     */
    public Function2 linkRequestListener;
    public Function1 onNodeClickListener;
    /**
     * When null, the latency caption shows only the arrow labels without a number.
     */
    public Integer latencyMs;
    public static final int DEFAULT_FLAGS = 0;

    public PulsoHeroMapView(Context context, AttributeSet set) {
        // A default style attribute of 0 means no theme style is applied beyond the attribute set.
        super(context, set, 0);
        // Paint flag 1 is ANTI_ALIAS_FLAG, used by every paint here.
        Paint outlinePaint = new Paint(1);
        Paint.Style stroke = Paint.Style.STROKE;
        outlinePaint.setStyle(stroke);
        outlinePaint.setStrokeWidth(dpToPx(1.1F));
        outlinePaint.setColor(context.getColor(2131034166));
        linkPaint = new Paint(1);
        linkPaint.setStyle(stroke);
        Paint.Cap round = Paint.Cap.ROUND;
        linkPaint.setStrokeCap(round);
        linkPaint.setStrokeWidth(dpToPx(2.0F));
        linkPaint.setColor(context.getColor(2131034137));
        Paint haloPaint = new Paint(1);
        haloPaint.setStyle(stroke);
        haloPaint.setStrokeCap(round);
        haloPaint.setStrokeWidth(dpToPx(6.0F));
        haloPaint.setColor(context.getColor(2131034137));
        // An alpha of 42 out of 255 makes this wide stroke a faint halo.
        haloPaint.setAlpha(42);
        dotPaint = new Paint(1);
        Paint.Style fill = Paint.Style.FILL;
        dotPaint.setStyle(fill);
        innerDotPaint = new Paint(1);
        innerDotPaint.setStyle(fill);
        // A fixed fill color; its alpha is reset to 255 each time an inner dot is drawn.
        innerDotPaint.setColor(-3348);
        ringPaint = new Paint(1);
        ringPaint.setStyle(stroke);
        // 2dp is the resting width; onDraw restores it after each thinner or dashed ring because
        // ringPaint is shared by all node rings.
        ringPaint.setStrokeWidth(dpToPx(2.0F));
        glowPaint = new Paint(1);
        glowPaint.setStyle(fill);
        labelPaint = new Paint(1);
        labelPaint.setColor(context.getColor(2131034910));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Unit 2 of applyDimension is sp, so the 11sp labels follow the user's font scale as well
        // as screen density.
        labelPaint.setTextSize(TypedValue.applyDimension(2, 11.0F, getResources().getDisplayMetrics()));
        linkPath = new Path();
        arrowPath = new Path();
        gridPaint = new Paint(1);
        gridPaint.setStyle(stroke);
        gridPaint.setStrokeWidth(dpToPx(1.0F));
        gridPaint.setColor(context.getColor(2131034910));
        gridPaint.setAlpha(56);
        latencyLinePaint = new Paint(1);
        latencyLinePaint.setStyle(stroke);
        latencyLinePaint.setStrokeCap(round);
        latencyLinePaint.setStrokeWidth(dpToPx(1.3F));
        latencyLinePaint.setColor(context.getColor(2131034137));
        latencyLinePaint.setAlpha(217);
        latencyTextPaint = new Paint(1);
        latencyTextPaint.setColor(context.getColor(2131034910));
        latencyTextPaint.setTextAlign(Paint.Align.LEFT);
        latencyTextPaint.setTextSize(TypedValue.applyDimension(2, 11.0F, getResources().getDisplayMetrics()));
        latencyPath = new Path();
        latencySamples = new ArrayDeque<>();
        nodes = new ArrayList<>();
        links = new ArrayList<>();
        hitTargets = new ArrayList<>();
        bounds = new RectF();
        animationsEnabled = true;
        scroller = new OverScroller(context);
        // Movement below the scaled touch slop keeps a gesture a tap; beyond it the gesture
        // becomes a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        gestureMode = PointerMode.NONE;
        // Posted by scheduleFrame and removed on detach; it is the only Runnable this view posts.
        frameCallback = new AnimationRunner(this, 1);
    }

    // Beyond the limit the movement only counts at a quarter strength.
    public static float dampOverscroll(float value, float limit) {
        // The threshold is kept at 1 px or more so a zero limit, as getWidth() * 0.24 gives on an
        // unmeasured view, still leaves a linear zone.
        float threshold = RangesKt.coerceAtLeast(Math.abs(limit), 1.0F);
        float abs = Math.abs(value);
        if (abs <= threshold) {
            return value;
        }
        // Example with limit 100: a value of 150 becomes (150 - 100) * 0.26 + 100 = 113, and -150
        // becomes -113; values inside ±100 pass through unchanged.
        float damped = (abs - threshold) * 0.26F + threshold;
        return value < 0.0F ? -damped : damped;
    }

    // The inverse of dampOverscroll: the undamped pan that damps to value, so a drag past the
    // limit goes on from where the finger is and not from the already damped pan.
    private static float undampOverscroll(float value, float limit) {
        float threshold = RangesKt.coerceAtLeast(Math.abs(limit), 1.0F);
        float abs = Math.abs(value);
        if (abs <= threshold) {
            return value;
        }
        // Example with limit 100: 113 maps back to (113 - 100) / 0.26 + 100 = 150, matching the
        // dampOverscroll example.
        float undamped = (abs - threshold) / 0.26F + threshold;
        return value < 0.0F ? -undamped : undamped;
    }

    /**
     * Evaluates one coordinate of a quadratic Bezier, (1-t)²·start + 2(1-t)t·control + t²·end; for
     * start 0, control 10, end 20 and t 0.5 it gives 0 + 5 + 5 = 10.
     */
    public static float quadBezier(float start, float control, float end, float t) {
        float inverse = 1.0F - t;
        return t * t * end + (inverse * 2.0F * t * control + inverse * inverse * start);
    }

    // Draws an arrow head at position t of the curve, pointing along its tangent.
    public static final void drawArrowHead(PulsoHeroMapView view, NodePosition from, float controlX, NodePosition to,
            float controlY, int color, HandoffState state, Canvas canvas, float t, boolean reversed) {
        float startX = from.x;
        float endX = to.x;
        float x = quadBezier(startX, controlX, endX, t);
        float startY = from.y;
        float endY = to.y;
        float y = quadBezier(startY, controlY, endY, t);
        // The curve's derivative is 2(1-t)(control-start) + 2t(end-control); these weights build
        // that tangent so the head lines up with the curve and not with the straight chord.
        float startWeight = (1.0F - t) * 2.0F;
        float endWeight = t * 2.0F;
        float tangentX = (endX - controlX) * endWeight + (controlX - startX) * startWeight;
        float tangentY = (endY - controlY) * endWeight + (controlY - startY) * startWeight;
        // Adding π turns the head around, so a reversed arrow points back toward the start node.
        float angle = (float) Math.atan2(tangentY, tangentX) + (reversed ? 3.1415927F : 0.0F);
        Path arrowPath = view.arrowPath;
        arrowPath.reset();
        // The head is drawn at the origin pointing along +x with its tip 5dp ahead and a notch at
        // -2.4dp; the translate and rotate below place it on the curve.
        arrowPath.moveTo(view.dpToPx(5.0F), 0.0F);
        arrowPath.lineTo(-view.dpToPx(4.0F), -view.dpToPx(3.2F));
        arrowPath.lineTo(-view.dpToPx(2.4F), 0.0F);
        arrowPath.lineTo(-view.dpToPx(4.0F), view.dpToPx(3.2F));
        arrowPath.close();
        Paint dotPaint = view.dotPaint;
        dotPaint.setColor(color);
        // Pending and consuming links get slightly fainter heads (214) than other states (238).
        dotPaint.setAlpha(state != HandoffState.PENDING && state != HandoffState.CONSUMING ? 238 : 214);
        // save and restore keep the translate and rotate from leaking into later drawing on the
        // same canvas.
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.drawPath(arrowPath, dotPaint);
        canvas.restore();
    }

    /**
     * Scales by the display density; at density 2.0, 5dp becomes 10 px.
     */
    public final float dpToPx(float p0) {
        return p0 * this.getResources().getDisplayMetrics().density;
    }

    @Override
    public final void computeScroll() {
        // While the scroller runs, its rounded position becomes the pan, and a new frame is
        // requested so onDraw and this method keep being called until it stops.
        if (this.scroller.computeScrollOffset()) {
            this.panX = (float)this.scroller.getCurrX();
            this.panY = (float)this.scroller.getCurrY();
            this.postInvalidateOnAnimation();
            return;
        }
        // Once a fling has stopped, a map left more than 1 px off center is animated back;
        // clearing the flag first makes this happen once per fling.
        if (this.flinging) {
            if (Math.abs(this.panX) > 1.0f || Math.abs(this.panY) > 1.0f) {
                this.flinging = false;
                this.returnToCenter();
            }
        }
    }

    /**
     * Draws one link as a quadratic curve whose bend, sway, width, alpha, moving pulse dot and
     * arrow heads all depend on the resolved handoff state and on whether the link touches the
     * focused node.
     */
    public final void drawLink(Canvas canvas, NodePosition from, NodePosition to, HandoffState state, boolean highlighted) {
        HandoffState resolved;
        if (state == null) {
            // Without an explicit state the link takes it from the two node statuses.
            NodeStatus fromStatus = from.node.state;
            NodeStatus toStatus = to.node.state;
            // Checks run in a fixed priority, so BLOCKED beats ZOMBIE, which beats DORMANT, which
            // beats DUAL; for example ACTIVE with LIMITED gives CONSUMING, LIMITED with any status
            // not caught above gives PENDING, and ACTIVE with DORMANT gives IDLE.
            if (fromStatus != NodeStatus.BLOCKED && toStatus != NodeStatus.BLOCKED) {
                if (fromStatus != NodeStatus.ZOMBIE && toStatus != NodeStatus.ZOMBIE) {
                    if (fromStatus != NodeStatus.DORMANT && toStatus != NodeStatus.DORMANT) {
                        resolved = fromStatus == NodeStatus.DUAL || toStatus == NodeStatus.DUAL ? HandoffState.DUAL : (fromStatus == NodeStatus.ACTIVE && toStatus == NodeStatus.ACTIVE ? HandoffState.ACTIVE : ((fromStatus == NodeStatus.ACTIVE || toStatus == NodeStatus.ACTIVE ? HandoffState.CONSUMING : (fromStatus == NodeStatus.LIMITED || toStatus == NodeStatus.LIMITED ? HandoffState.PENDING : HandoffState.IDLE))));
                    }
                    else {
                        resolved = HandoffState.IDLE;
                    }
                }
                else {
                    resolved = HandoffState.ZOMBIE;
                }
            }
            else {
                resolved = HandoffState.BLOCKED;
            }
        }
        else {
            resolved = state;
        }
        int color = this.colorFor(resolved);
        Path linkPath = this.linkPath;
        linkPath.reset();
        float startX = from.x;
        float endX = to.x;
        float midX = (startX + endX) * 0.5f;
        float startY = from.y;
        float endY = to.y;
        float midY = (startY + endY) * 0.5f;
        float dx = endX - startX;
        float dy = endY - startY;
        // The length is at least 1 px so two nodes at the same point do not cause a division by
        // zero in the perpendicular below.
        float length = RangesKt.coerceAtLeast((float) Math.hypot(dx, dy), 1.0f);
        float bend;
        // Bend is a fraction of the link length, chosen per state ordinal; each switch here and
        // below throws on an ordinal it does not list.
        switch (resolved.ordinal()) {
            case 0:
                bend = 0.072f;
                break;
            case 1:
                bend = 0.08f;
                break;
            case 2:
                bend = 0.096f;
                break;
            case 3:
                bend = 0.11f;
                break;
            case 4:
                bend = 0.1f;
                break;
            case 5:
                bend = 0.115f;
                break;
            case 6:
                bend = 0.086f;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Highlighted links other than IDLE bow slightly further, for example 0.08 becomes 0.094.
        bend += highlighted && resolved != HandoffState.IDLE ? 0.014f : 0.0f;
        float flex = 0.88f;
        float wave;
        // The wave drives the sway; it is zero under reduced motion, which leaves each link at a
        // fixed bend.
        if (this.reducedMotion) {
            wave = 0.0f;
        }
        else {
            float seconds = SystemClock.uptimeMillis() / 1000.0f;
            float speed;
            switch (resolved.ordinal()) {
                case 0:
                    speed = 0.88f;
                    break;
                case 1:
                    speed = 0.75f;
                    break;
                case 2:
                    speed = 0.95f;
                    break;
                case 3:
                    speed = 1.3f;
                    break;
                case 4:
                    speed = 1.15f;
                    break;
                case 5:
                    speed = 1.45f;
                    break;
                case 6:
                    speed = 0.82f;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // The phase includes the link length, so links of different length sway out of step
            // while sharing the same clock.
            wave = (float) Math.sin(0.0045f * length + seconds * speed);
        }
        // Example: a 200 px link with bend 0.08 has a resting offset of 16 px; the sway then adds
        // up to ±amplitude dp.
        float baseOffset = bend * length * 1.0f;
        float amplitude;
        switch (resolved.ordinal()) {
            case 0:
                amplitude = 0.35f;
                break;
            case 1:
                amplitude = 0.44f;
                break;
            case 2:
                amplitude = 0.72f;
                break;
            case 3:
                amplitude = 0.9f;
                break;
            case 4:
                amplitude = 0.82f;
                break;
            case 5:
                amplitude = 1.05f;
                break;
            case 6:
                amplitude = 0.5f;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The offset is clamped to ±22dp, so very long links cannot bow arbitrarily far from their
        // chord.
        float offset = RangesKt.coerceIn(this.dpToPx(amplitude + (highlighted && resolved != HandoffState.IDLE ? 0.24f : 0.0f)) * wave + baseOffset, -this.dpToPx(22f), this.dpToPx(22f));
        // Flex scales only the y part of the perpendicular offset; ordinal 4 keeps the 0.88 set
        // above.
        switch (resolved.ordinal()) {
            case 0:
            case 6:
                flex = 1.0f;
                break;
            case 1:
                flex = 0.82f;
                break;
            case 2:
                flex = 0.96f;
                break;
            case 3:
                flex = 0.84f;
                break;
            case 4:
                break;
            case 5:
                flex = 0.9f;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The control point is the chord midpoint moved along the unit perpendicular (-dy, dx) /
        // length; for a link from (0,0) to (200,0) it lies at (100, offset * flex).
        float controlX = -dy / length * offset + midX;
        float controlY = dx / length * offset * flex + midY;
        linkPath.moveTo(startX, startY);
        linkPath.quadTo(controlX, controlY, endX, endY);
        boolean flowing = resolved == HandoffState.ACTIVE || resolved == HandoffState.DUAL;
        Paint linkPaint = this.linkPaint;
        linkPaint.setColor(color);
        // Alpha: 242 for flowing links (ACTIVE or DUAL) unless a non-flowing highlight applies,
        // 132 for a highlighted IDLE link, 224 for other highlighted links, 210 for PENDING,
        // CONSUMING or ZOMBIE, 196 for BLOCKED and 115 for everything else.
        int alpha = 242;
        if (!highlighted || !flowing) {
            if (highlighted && resolved == HandoffState.IDLE) {
                alpha = 132;
            }
            else if (highlighted) {
                alpha = 224;
            }
            else if (!flowing) {
                if (resolved != HandoffState.PENDING && resolved != HandoffState.CONSUMING && resolved != HandoffState.ZOMBIE) {
                    alpha = resolved == HandoffState.BLOCKED ? 196 : 115;
                }
                else {
                    alpha = 210;
                }
            }
        }
        linkPaint.setAlpha(alpha);
        // Width is 1.8dp for highlighted flowing links, 1.6dp for unhighlighted flowing or PENDING
        // links, 1.35dp for other highlighted non-IDLE links and 1dp otherwise.
        linkPaint.setStrokeWidth(highlighted && flowing ? this.dpToPx(1.8f) : !flowing && resolved != HandoffState.PENDING ? (highlighted && resolved != HandoffState.IDLE ? this.dpToPx(1.35f) : this.dpToPx(1f)) : this.dpToPx(1.6f));
        // Clears any dash so this solid stroke is not affected by an effect left on the shared
        // paint.
        linkPaint.setPathEffect(null);
        canvas.drawPath(linkPath, linkPaint);
        // A glowing pulse dot travels along ACTIVE and DUAL links and along any highlighted link
        // that is not IDLE.
        if (resolved == HandoffState.ACTIVE || resolved == HandoffState.DUAL || highlighted && resolved != HandoffState.IDLE) {
            int pulseColor = this.colorFor(resolved);
            float now = (float) SystemClock.uptimeMillis();
            Float half = 0.5f;
            List positions;
            // Each pulse position is a t on the curve; for ordinal 3, (now % 1450) / 1450 * 0.68 +
            // 0.16 sweeps t from 0.16 to 0.84 once every 1450 ms.
            switch (resolved.ordinal()) {
                case 0:
                    positions = CollectionsKt.listOf(half);
                    break;
                case 1:
                    positions = CollectionsKt.listOf(half);
                    break;
                case 2:
                    positions = CollectionsKt.listOf((now + 380.0f) % 1850.0f / 1850.0f * 0.24f + 0.34f);
                    break;
                case 3:
                    positions = CollectionsKt.listOf((now + 0.0f) % 1450.0f / 1450.0f * 0.68f + 0.16f);
                    break;
                case 4:
                    positions = CollectionsKt.listOf((now + 240.0f) % 1650.0f / 1650.0f * 0.56f + 0.22f);
                    break;
                // Ordinal 5 lists two mirrored positions, t and 1 - t.
                case 5: {
                    Float[] pair = new Float[2];
                    float first = (now + 0.0f) % 1200.0f / 1200.0f * 0.64f + 0.18f;
                    pair[0] = first;
                    pair[1] = 1.0f - first;
                    positions = CollectionsKt.listOf(pair);
                    break;
                }
                case 6:
                    positions = CollectionsKt.listOf(0.44f);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // The dot is drawn at the first listed position, or at 0.5 if the list is empty.
            Float firstPosition = (Float) CollectionsKt.firstOrNull(positions);
            float t = firstPosition != null ? firstPosition.floatValue() : 0.5f;
            // The pulse uses the same control point as the stroked path, so it stays on the drawn
            // curve while the curve sways.
            float pulseX = PulsoHeroMapView.quadBezier(startX, controlX, endX, t);
            float pulseY = PulsoHeroMapView.quadBezier(startY, controlY, endY, t);
            Paint glowPaint = this.glowPaint;
            glowPaint.setColor(pulseColor);
            glowPaint.setAlpha(highlighted ? 84 : 66);
            canvas.drawCircle(pulseX, pulseY, this.dpToPx(12f), glowPaint);
            Paint dotPaint = this.dotPaint;
            dotPaint.setColor(pulseColor);
            dotPaint.setAlpha(228);
            canvas.drawCircle(pulseX, pulseY, this.dpToPx(3.0f), dotPaint);
        }
        // IDLE, ZOMBIE and BLOCKED links get no arrow; PENDING links get one at t = 0.64 and other
        // states at t = 0.78, and DUAL adds a reversed head at t = 0.22 so it points both ways.
        if (resolved != HandoffState.IDLE && resolved != HandoffState.ZOMBIE && resolved != HandoffState.BLOCKED) {
            PulsoHeroMapView.drawArrowHead(this, from, controlX, to, controlY, color, resolved, canvas, resolved == HandoffState.PENDING ? 0.64f : 0.78f, false);
            if (resolved == HandoffState.DUAL) {
                PulsoHeroMapView.drawArrowHead(this, from, controlX, to, controlY, color, resolved, canvas, 0.22f, true);
            }
        }
        linkPaint.setPathEffect(null);
    }

    /**
     * Maps a handoff state to a theme color by ordinal and throws for any ordinal it does not
     * list.
     */
    public final int colorFor(HandoffState state) {
        int color;
        switch (state.ordinal()) {
            case 0:
                color = this.getContext().getColor(2131034912);
                break;
            case 1:
                color = this.getContext().getColor(2131034212);
                break;
            case 2:
                color = this.getContext().getColor(2131034916);
                break;
            case 3:
                color = this.getContext().getColor(2131034137);
                break;
            case 4:
                color = this.getContext().getColor(2131034915);
                break;
            case 5:
                color = this.getContext().getColor(2131034216);
                break;
            case 6:
                color = this.getContext().getColor(2131034218);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return color;
    }

    // Nearest hit target, skipping the node with the given id; null when it lies outside the touch radius.
    public final NodeHit findNodeAt(float x, float y, String excludedId) {
        // Built with sendWhen false, the FilteringSequence yields only the targets the predicate
        // rejects, which drops the excluded id; a null id is passed when nothing is to be skipped.
        Sequence targets = CollectionsKt.asSequence(this.hitTargets);
        NodeIdPredicate excluded = new NodeIdPredicate(excludedId, 0);
        FilteringSequence candidates = new FilteringSequence(targets, false, excluded);
        Iterator iterator = candidates.iterator();
        Object nearest;
        if (!iterator.hasNext()) {
            nearest = null;
        }
        else {
            nearest = iterator.next();
            if (iterator.hasNext()) {
                NodeHit first = (NodeHit) nearest;
                float firstDx = x - first.centerX;
                float firstDy = y - first.centerY;
                // Squared distances are enough to rank candidates, and the strict comparison keeps
                // the earlier target when two are equally near.
                float bestDistance = firstDy * firstDy + firstDx * firstDx;
                do {
                    Object candidate = iterator.next();
                    NodeHit hit = (NodeHit) candidate;
                    float candidateDx = x - hit.centerX;
                    float candidateDy = y - hit.centerY;
                    float distance = candidateDy * candidateDy + candidateDx * candidateDx;
                    if (Float.compare(bestDistance, distance) > 0) {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
                while (iterator.hasNext());
            }
        }
        NodeHit hit = (NodeHit) nearest;
        if (hit == null) {
            return null;
        }
        // The final check uses the real distance; for a 14dp target the touch must land within
        // 18.9dp of its center.
        return (float) Math.hypot(x - hit.centerX, y - hit.centerY) <= hit.radius * 1.35f ? hit : null;
    }

    /**
     * Frames are posted only while attached, while both the window and the view are VISIBLE (0),
     * while the view is not fully transparent, and while animations are on and motion is not
     * reduced.
     */
    public final boolean shouldAnimate() {
        return this.isAttachedToWindow() && this.getWindowVisibility() == 0 && this.getVisibility() == 0 && this.getAlpha() > 0f && this.animationsEnabled
                && !this.reducedMotion;
    }

    public final void returnToCenter() {
        // With reduced motion the pan jumps straight to zero with no scroller animation.
        if (this.reducedMotion) {
            this.panX = 0f;
            this.panY = 0f;
            this.invalidate();
            return;
        }

        OverScroller scroller = this.scroller;
        // The delta is the negated rounded start, so the scroll ends exactly at (0,0) after 240
        // ms; a pan of (37.6, -12.4) starts at (38, -12) and moves by (-38, 12).
        scroller.startScroll(MathKt.roundToInt(this.panX), MathKt.roundToInt(this.panY), -MathKt.roundToInt(this.panX), -MathKt.roundToInt(this.panY), 240);
        this.postInvalidateOnAnimation();
    }

    public final void scheduleFrame() {
        AnimationRunner callback = this.frameCallback;
        // Removing any pending callback first means at most one frame callback is ever queued.
        this.removeCallbacks(callback);
        this.frameScheduled = false;
        if (this.shouldAnimate() && !this.frameScheduled) {
            this.frameScheduled = true;
            // A 32 ms delay caps the idle animation at roughly 30 frames per second.
            this.postOnAnimationDelayed(callback, 32L);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.scheduleFrame();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removing the callback here stops frames from being posted to a detached view.
        this.removeCallbacks(this.frameCallback);
        this.frameScheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        float seconds = 0.0f;
        // A view with zero width or height draws nothing and leaves hitTargets as they were.
        if (!(width <= 0f) && !(height <= 0f)) {
            RectF bounds = this.bounds;
            bounds.set(0f, 0f, width, height);
            // The guide ring paint is created on each draw.
            Paint ringGuidePaint = new Paint(1);
            ringGuidePaint.setStyle(Paint.Style.STROKE);
            ringGuidePaint.setColor(this.getContext().getColor(2131034166));
            ringGuidePaint.setStrokeWidth(this.dpToPx(1f));
            ringGuidePaint.setAlpha(36);
            float centerX = width * 0.5f;
            float centerY = 0.52f * height;
            float radius;
            // Rings are spaced 16% of the shorter side apart while smaller than 62% of it; with a
            // shorter side of 1000 px they are drawn at 160, 320 and 480 px.
            float ringStep = radius = Math.min(width, height) * 0.16f;
            for (; radius < Math.min(width, height) * 0.62f; radius += ringStep) {
                canvas.drawCircle(centerX, centerY, radius, ringGuidePaint);
            }

            ArrayList<NodeHit> hitTargets = this.hitTargets;
            // hitTargets is cleared before the empty check so a view with no nodes keeps no stale
            // hit targets.
            hitTargets.clear();
            ArrayList<HeroNode> nodes = this.nodes;
            if (nodes.isEmpty()) {
                return;
            }

            // The pan moves the nodes and links but not the guide rings, which stay centered on
            // the view.
            float originX = centerX + this.panX;
            float originY = centerY + this.panY;
            if (!this.reducedMotion) {
                // seconds stays 0 under reduced motion, which freezes every clock-driven term
                // below.
                seconds = SystemClock.uptimeMillis() / 1000f;
            }

            float orbit = Math.min(width, height) * 0.31f;
            ArrayList<NodePosition> positions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
            Iterator<HeroNode> nodeIterator = nodes.iterator();
            int index = 0;
            while (nodeIterator.hasNext()) {
                HeroNode node = nodeIterator.next();
                int nextIndex = index + 1;
                // The index check throws before the int counter could wrap to a negative value.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }

                double position = index;
                int size = nodes.size();
                if (size < 1) {
                    size = 1;
                }

                // Nodes sit on a flattened ellipse around the center, swaying slightly unless motion is reduced.
                double angle = position / size * 3.141592653589793 * 2.0 + -1.5707963267948966
                        + (this.reducedMotion ? 0.0 : (float) Math.sin(0.18f * seconds + index) * 0.05);
                // The radius cycles through 0.92, 0.97 and 1.02 of the orbit by index mod 3, so
                // neighbouring nodes do not sit on one exact ellipse.
                float distance = (index % 3 * 0.05f + 0.92f) * orbit
                        + (this.reducedMotion ? 0.0f : (float) Math.sin(0.34f * seconds + index) * this.dpToPx(1.8f));
                float x = (float) Math.cos(angle) * distance + originX;
                // Scaling y by 0.72 flattens the circle into the ellipse.
                float y = (float) Math.sin(angle) * distance * 0.72f + originY;
                positions.add(new NodePosition(node, x, y));
                index = nextIndex;
            }

            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(positions, 10));
            int initialCapacity = capacity < 16 ? 16 : capacity;
            Map<String, NodePosition> byId = new LinkedHashMap<>(initialCapacity);
            for (NodePosition position : positions) {
                // When ids repeat, the later position overwrites the earlier one, and every node
                // with that id is later drawn at it.
                byId.put(position.node.nodeId, position);
            }

            Map<String, NodePosition> positionsById = MapsKt.toMutableMap(byId);
            HeroNode dragged = this.selectedNode;
            if (dragged != null) {
                String draggedId = dragged.nodeId;
                if (positionsById.get(draggedId) != null) {
                    // While a node is held, it follows the finger but is kept 16dp inside the view
                    // edges.
                    float clampedX = RangesKt.coerceIn(this.dragX, this.dpToPx(16f) + bounds.left, bounds.right - this.dpToPx(16f));
                    float clampedY = RangesKt.coerceIn(this.dragY, this.dpToPx(16f) + bounds.top, bounds.bottom - this.dpToPx(16f));
                    positionsById.put(draggedId, new NodePosition(dragged, clampedX, clampedY));
                }
            }

            // Positions are listed in node order so that hit targets and node drawing follow the
            // order of the nodes list.
            ArrayList<NodePosition> visible = new ArrayList<>();
            Iterator<HeroNode> orderIterator = nodes.iterator();
            while (orderIterator.hasNext()) {
                NodePosition position = positionsById.get(orderIterator.next().nodeId);
                if (position != null) {
                    visible.add(position);
                }
            }

            ArrayList<NodeHit> hits = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(visible, 10));
            for (NodePosition position : visible) {
                HeroNode node = position.node;
                float hitRadius;
                // The hit radius, 13 to 15dp by status ordinal, is also the base that findNodeAt
                // scales by 1.35.
                switch (node.state.ordinal()) {
                    case 0:
                        hitRadius = this.dpToPx(15f);
                        break;
                    case 1:
                        hitRadius = this.dpToPx(14f);
                        break;
                    case 2:
                        hitRadius = this.dpToPx(14f);
                        break;
                    case 3:
                        hitRadius = this.dpToPx(15f);
                        break;
                    case 4:
                        hitRadius = this.dpToPx(14f);
                        break;
                    case 5:
                        hitRadius = this.dpToPx(13f);
                        break;
                    case 6:
                        hitRadius = this.dpToPx(14f);
                        break;
                    case 7:
                        hitRadius = this.dpToPx(13f);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

                hits.add(new NodeHit(node, position.x, position.y, hitRadius));
            }

            // Appends the new hits into the cleared shared list that touch handling reads.
            CollectionsKt.toCollection(hits, hitTargets);
            ArrayList<HeroEdge> links = this.links;
            if (!links.isEmpty()) {
                // An edge whose end id has no position this frame is skipped rather than drawn.
                for (HeroEdge edge : links) {
                    NodePosition fromPosition = positionsById.get(edge.fromId);
                    if (fromPosition == null) {
                        continue;
                    }

                    String toId = edge.toId;
                    NodePosition toPosition = positionsById.get(toId);
                    if (toPosition == null) {
                        continue;
                    }

                    String focusedId = this.selectedNodeId;
                    // A link is highlighted when either end is the focused node.
                    boolean highlighted = edge.fromId.equals(focusedId) || Intrinsics.areEqual(toId, this.selectedNodeId);
                    this.drawLink(canvas, fromPosition, toPosition, edge.state, highlighted);
                }
            }
            else {
                // Without explicit links every node is linked to the focused one, or to the first.
                String focusedId = this.selectedNodeId;
                NodePosition hub;
                // The hub is the focused node when it has a position, otherwise the first visible
                // node.
                if (focusedId == null || (hub = positionsById.get(focusedId)) == null) {
                    hub = CollectionsKt.firstOrNull(visible);
                }

                for (NodePosition position : visible) {
                    if (hub != null) {
                        String id = position.node.nodeId;
                        HeroNode hubNode = hub.node;
                        if (id.equals(hubNode.nodeId)) {
                            continue;
                        }

                        // A null state makes drawLink derive the link state from the two node
                        // statuses.
                        this.drawLink(canvas, hub, position, null, position.node.nodeId.equals(this.selectedNodeId) || hubNode.nodeId.equals(this.selectedNodeId));
                    }
                }
            }

            HeroNode draggedNode = this.selectedNode;
            // While a dragged node hovers over another, a highlighted ACTIVE link previews the
            // connection that releasing would request.
            if (draggedNode != null && this.hoverNodeId != null) {
                NodePosition draggedPosition = positionsById.get(draggedNode.nodeId);
                NodePosition linkStart = draggedPosition == null ? CollectionsKt.firstOrNull(visible) : draggedPosition;
                NodePosition hoverPosition = positionsById.get(this.hoverNodeId);
                NodePosition linkEnd = hoverPosition == null ? CollectionsKt.firstOrNull(visible) : hoverPosition;
                if (linkStart != null && linkEnd != null) {
                    this.drawLink(canvas, linkStart, linkEnd, HandoffState.ACTIVE, true);
                }
            }

            int nodeIndex = 0;
            for (NodePosition position : visible) {
                int nextIndex = nodeIndex + 1;
                if (nodeIndex < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }

                // Offsetting the clock by the index puts each node's breathing and glow out of
                // step with its neighbours.
                float phase = nodeIndex + seconds;
                boolean focused = position.node.nodeId.equals(this.selectedNodeId);
                HeroNode node = position.node;
                NodeStatus status = node.state;
                // Only ACTIVE, DUAL and LIMITED nodes breathe, glow and get an inner dot.
                boolean live = status == NodeStatus.ACTIVE || status == NodeStatus.DUAL || status == NodeStatus.LIMITED;
                int ordinal = status.ordinal();
                float dotRadius;
                // Dot radius by status ordinal: 7dp for ordinals 0, 2 and 3, 6dp for 7 and 5dp for
                // the rest.
                if (ordinal != 0) {
                    if (ordinal == 7) {
                        dotRadius = this.dpToPx(6f);
                    }
                    else if (ordinal != 2 && ordinal != 3) {
                        dotRadius = this.dpToPx(5f);
                    }
                    else {
                        dotRadius = this.dpToPx(7f);
                    }
                }
                else {
                    dotRadius = this.dpToPx(7f);
                }

                float breath;
                if (this.reducedMotion) {
                    breath = 0f;
                }
                else {
                    breath = (float) Math.sin(1.2f * phase) * this.dpToPx(0.5f);
                }

                // Nodes that are not live keep a fixed radius even when motion is allowed.
                if (!live) {
                    breath = 0f;
                }

                float nodeRadius = dotRadius + breath;
                int color;
                switch (status.ordinal()) {
                    case 0:
                        color = this.getContext().getColor(2131034137);
                        break;
                    case 1:
                        color = this.getContext().getColor(2131034137);
                        break;
                    case 2:
                        color = this.getContext().getColor(2131034915);
                        break;
                    case 3:
                        color = this.getContext().getColor(2131034215);
                        break;
                    case 4:
                        color = this.getContext().getColor(2131034217);
                        break;
                    case 5:
                        color = this.getContext().getColor(2131034890);
                        break;
                    case 6:
                        color = this.getContext().getColor(2131034212);
                        break;
                    case 7:
                        color = this.getContext().getColor(2131034910);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

                float y = position.y;
                float x = position.x;
                // Two glow discs of 34dp and 20dp pulse between 0.85 and 1.15 of their size,
                // brighter when focused.
                if (live) {
                    float glowScale;
                    if (this.reducedMotion) {
                        glowScale = 1f;
                    }
                    else {
                        glowScale = (float) Math.sin(0.01f * x + phase * 2f) * 0.15f + 1f;
                    }

                    Paint glowPaint = this.glowPaint;
                    glowPaint.setColor(color);
                    glowPaint.setAlpha(focused ? 72 : 56);
                    canvas.drawCircle(x, y, this.dpToPx(34f) * glowScale, glowPaint);
                    glowPaint.setAlpha(focused ? 170 : 134);
                    canvas.drawCircle(x, y, this.dpToPx(20f) * glowScale, glowPaint);
                }

                Paint ringPaint = this.ringPaint;
                // An INACTIVE node is a 6dp outline ring instead of a filled dot; the stroke is
                // put back to 2dp afterwards because ringPaint is shared.
                if (status == NodeStatus.INACTIVE) {
                    ringPaint.setColor(color);
                    ringPaint.setAlpha(focused ? 176 : 130);
                    ringPaint.setStrokeWidth(this.dpToPx(1.5f));
                    canvas.drawCircle(x, y, this.dpToPx(6f), ringPaint);
                    ringPaint.setStrokeWidth(this.dpToPx(2f));
                }
                else {
                    Paint dotPaint = this.dotPaint;
                    dotPaint.setColor(color);
                    dotPaint.setAlpha(255);
                    canvas.drawCircle(x, y, nodeRadius, dotPaint);
                    if (live) {
                        Paint innerDotPaint = this.innerDotPaint;
                        innerDotPaint.setAlpha(255);
                        canvas.drawCircle(x, y, nodeRadius * 0.46f, innerDotPaint);
                    }
                }

                // READY and ACTIVE nodes get a thin outer ring at 14dp.
                if (status == NodeStatus.READY || status == NodeStatus.ACTIVE) {
                    ringPaint.setColor(color);
                    ringPaint.setAlpha(128);
                    ringPaint.setStrokeWidth(this.dpToPx(1f));
                    canvas.drawCircle(x, y, this.dpToPx(14f), ringPaint);
                    ringPaint.setStrokeWidth(this.dpToPx(2f));
                }

                // Ordinal 4 gets a dashed 11dp ring (4dp on, 3dp off) and ordinal 5 a sparser
                // dashed 10dp ring (2dp on, 4dp off); the dash is cleared again so later rings
                // draw solid.
                int statusOrdinal = status.ordinal();
                if (statusOrdinal != 4) {
                    if (statusOrdinal == 5) {
                        ringPaint.setColor(color);
                        ringPaint.setAlpha(focused ? 146 : 104);
                        ringPaint.setStrokeWidth(this.dpToPx(1.4f));
                        float[] dashes = {this.dpToPx(2f), this.dpToPx(4f)};
                        ringPaint.setPathEffect(new DashPathEffect(dashes, 0f));
                        canvas.drawCircle(x, y, this.dpToPx(10f), ringPaint);
                        ringPaint.setPathEffect(null);
                        ringPaint.setStrokeWidth(this.dpToPx(2f));
                    }
                }
                else {
                    ringPaint.setColor(color);
                    ringPaint.setAlpha(focused ? 170 : 138);
                    ringPaint.setStrokeWidth(this.dpToPx(1.5f));
                    float[] dashes = {this.dpToPx(4f), this.dpToPx(3f)};
                    ringPaint.setPathEffect(new DashPathEffect(dashes, 0f));
                    canvas.drawCircle(x, y, this.dpToPx(11f), ringPaint);
                    ringPaint.setPathEffect(null);
                    ringPaint.setStrokeWidth(this.dpToPx(2f));
                }

                // The focused node gets a 14dp accent ring drawn over any status ring.
                if (focused) {
                    ringPaint.setColor(this.getContext().getColor(2131034137));
                    ringPaint.setAlpha(192);
                    ringPaint.setStrokeWidth(this.dpToPx(2f));
                    canvas.drawCircle(x, y, this.dpToPx(14f), ringPaint);
                    ringPaint.setStrokeWidth(this.dpToPx(2f));
                }

                Paint labelPaint = this.labelPaint;
                // The label is centered 22dp below the node and uses a different color for the
                // focused node.
                labelPaint.setColor(this.getContext().getColor(focused ? 2131034912 : 2131034910));
                float labelY = this.dpToPx(22f) + y;
                canvas.drawText(node.label, x, labelY, labelPaint);
                nodeIndex = nextIndex;
            }

            // Latency strip along the bottom edge.
            int sampleIndex = 0;
            // The strip spans the width less a 14dp margin on each side, with its baseline 10dp
            // above the bottom edge.
            float baseline = height - this.dpToPx(10f);
            float left = this.dpToPx(14f);
            float right = width - this.dpToPx(14f);
            // A view no wider than 28dp has no room for the strip, so it is skipped along with its
            // caption.
            if (!(right <= left)) {
                // For the first 0.05 s of every 1.15 s the spike adds a half-sine bump of up to
                // 1.4, which looks like a heartbeat on the trace.
                float beat = seconds % 1.15f;
                float spike = beat < 0.05f ? (float) Math.sin(beat / 0.05f * 3.1415927f) * 1.4f : 0f;
                float sample;
                if (this.reducedMotion) {
                    sample = 0f;
                }
                else {
                    float slowWave = (float) Math.sin(seconds * 9f) * 0.4f;
                    // Two sines of different frequency plus the spike give levels between about
                    // -0.56 and 1.96.
                    sample = (float) Math.sin(seconds * 22f) * 0.16f + slowWave + spike;
                }

                ArrayDeque<Float> samples = this.latencySamples;
                samples.addLast(sample);
                float span = right - left;
                // The sample limit is the strip width in px with a floor of 60; a 300 px strip
                // keeps 300 samples and a 40 px strip keeps 60.
                int maxSamples = Math.max(60, MathKt.roundToInt(span));
                while (samples.size() > maxSamples) {
                    samples.removeFirst();
                }

                canvas.drawLine(left, baseline, right, baseline, this.gridPaint);
                // A path needs at least two samples, so the first frame draws only the baseline.
                if (samples.size() > 1) {
                    Path latencyPath = this.latencyPath;
                    latencyPath.reset();
                    int count = samples.size();
                    for (Object value : samples) {
                        int nextSample = sampleIndex + 1;
                        if (sampleIndex < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }

                        float level = ((Number) value).floatValue();
                        float position = sampleIndex;
                        int divisor = count - 1;
                        if (divisor < 1) {
                            divisor = 1;
                        }

                        // Samples are spread across the full strip, so with 5 samples on a 300 px
                        // span they land every 75 px.
                        float pointX = position / divisor * span + left;
                        // A level of 1 is drawn 12dp above the baseline and negative levels dip
                        // below it.
                        float pointY = baseline - this.dpToPx(12f) * level;
                        if (sampleIndex == 0) {
                            latencyPath.moveTo(pointX, pointY);
                        }
                        else {
                            latencyPath.lineTo(pointX, pointY);
                        }

                        sampleIndex = nextSample;
                    }

                    canvas.drawPath(latencyPath, this.latencyLinePaint);
                }

                Integer latency = this.latencyMs;
                String caption;
                if (latency != null) {
                    caption = "latencia " + latency.intValue() + " ms  \u00b7  \u2191 control  \u2193 pantalla";
                }
                else {
                    caption = "\u2191 control  \u00b7  \u2193 pantalla";
                }

                // The caption sits 9dp above the baseline and 2dp in from the strip's left end.
                canvas.drawText(caption, this.dpToPx(2f) + left, baseline - this.dpToPx(9f), this.latencyTextPaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false with no nodes leaves the whole gesture to other views.
        if (this.nodes.isEmpty()) {
            return false;
        }

        switch (event.getActionMasked()) {
            // ACTION_DOWN starts a gesture.
            case 0: {
                ViewParent parent = this.getParent();
                if (parent != null) {
                    // Asking the parent not to intercept keeps a scrolling container from taking
                    // the drag away from this view.
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                // Stopping the scroller halts any fling or return animation so the finger takes
                // over the pan where it currently is.
                this.scroller.forceFinished(true);
                this.flinging = false;
                this.downX = event.getX();
                this.downY = event.getY();
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.dragging = false;
                NodeHit hit = this.findNodeAt(event.getX(), event.getY(), null);
                // Landing on a hit target starts a node drag; anywhere else starts a pan.
                this.gestureMode = hit != null ? PointerMode.NODE : PointerMode.PAN;
                this.selectedNode = hit != null ? hit.node : null;
                this.dragX = hit != null ? hit.centerX : 0f;
                this.dragY = hit != null ? hit.centerY : 0f;
                this.hoverNodeId = null;
                // A tracker left over from an unfinished gesture is recycled before a new one is
                // obtained.
                VelocityTracker previousTracker = this.velocityTracker;
                if (previousTracker != null) {
                    previousTracker.recycle();
                }

                VelocityTracker tracker = null;
                // Only pans use a velocity tracker, since only pans can fling.
                if (this.gestureMode == PointerMode.PAN) {
                    tracker = VelocityTracker.obtain();
                    tracker.addMovement(event);
                }

                this.velocityTracker = tracker;
                return true;
            }
            // ACTION_UP ends the gesture and lets the parent intercept again.
            case 1: {
                ViewParent parent = this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }

                switch (this.gestureMode.ordinal()) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // A pan that passed the slop either flings or springs back; one that did
                        // not is treated as a tap.
                        if (this.dragging) {
                            VelocityTracker tracker = this.velocityTracker;
                            if (tracker != null) {
                                tracker.addMovement(event);
                            }

                            tracker = this.velocityTracker;
                            if (tracker != null) {
                                // Units of 1000 give px per second, capped at the system's maximum
                                // fling velocity.
                                tracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                            }

                            tracker = this.velocityTracker;
                            float velocityX = tracker == null ? 0f : tracker.getXVelocity();
                            float velocityY = 0f;
                            tracker = this.velocityTracker;
                            if (tracker != null) {
                                velocityY = tracker.getYVelocity();
                            }

                            float speed = (float) Math.hypot(velocityX, velocityY);
                            // Releases slower than 320 px/s, or any release under reduced motion,
                            // spring straight back to center.
                            if (!this.reducedMotion && !(speed < 320f)) {
                                // Fling bounds are ±34% of the width and ±24% of the height, at
                                // least 1 px; a 1000 px wide view allows ±340 px with 153 px of
                                // overscroll.
                                int maxX = MathKt.roundToInt(this.getWidth() * 0.34f);
                                if (maxX < 1) {
                                    maxX = 1;
                                }

                                int maxY = MathKt.roundToInt(this.getHeight() * 0.24f);
                                if (maxY < 1) {
                                    maxY = 1;
                                }

                                this.flinging = true;
                                // Velocity is scaled to 18% so the map drifts only a short way,
                                // and the overscroll allowance is 45% of each bound.
                                this.scroller.fling(MathKt.roundToInt(this.panX), MathKt.roundToInt(this.panY), MathKt.roundToInt(velocityX * 0.18f), MathKt.roundToInt(velocityY * 0.18f), -maxX, maxX, -maxY, maxY, MathKt.roundToInt(((float) maxX) * 0.45f), MathKt.roundToInt(((float) maxY) * 0.45f));
                                this.postInvalidateOnAnimation();
                            }
                            else {
                                this.returnToCenter();
                            }
                        }
                        else {
                            // A pan tap still clicks a node if the finger lifts within reach of
                            // one.
                            float x = event.getX();
                            float y = event.getY();
                            NodeHit hit = this.findNodeAt(x, y, null);
                            if (hit != null && (float) Math.hypot(x - hit.centerX, y - hit.centerY) <= hit.radius * 1.35f) {
                                Function1 listener = this.onNodeClickListener;
                                if (listener != null) {
                                    listener.invoke(hit.node);
                                }
                            }
                        }

                        break;
                    }
                    // This branch finishes a node drag.
                    case 2: {
                        HeroNode dragged = this.selectedNode;
                        NodeHit target = this.findNodeAt(event.getX(), event.getY(), dragged != null ? dragged.nodeId : null);
                        HeroNode targetNode = target != null ? target.node : null;
                        boolean wasDragging = this.dragging;
                        // A drag released over another node requests a link; a press released
                        // without dragging is a click on that node; a drag released over empty
                        // space reports nothing.
                        if (wasDragging && dragged != null && targetNode != null) {
                            Function2 linkListener = this.linkRequestListener;
                            if (linkListener != null) {
                                linkListener.invoke(dragged, targetNode);
                            }
                        }
                        else if (!wasDragging && dragged != null) {
                            Function1 clickListener = this.onNodeClickListener;
                            if (clickListener != null) {
                                clickListener.invoke(dragged);
                            }
                        }

                        // Clearing the dragged node puts it back on its orbit position in the next
                        // draw.
                        this.selectedNode = null;
                        this.hoverNodeId = null;
                        this.dragX = 0f;
                        this.dragY = 0f;
                        this.invalidate();
                        break;
                    }
                    default: {
                        throw new NoWhenBranchMatchedException();
                    }
                }

                // Every ACTION_UP resets the gesture state and releases the tracker, whichever
                // branch ran.
                this.dragging = false;
                this.gestureMode = PointerMode.NONE;
                VelocityTracker tracker = this.velocityTracker;
                if (tracker != null) {
                    tracker.recycle();
                }

                this.velocityTracker = null;
                return true;
            }
            // ACTION_MOVE updates the active gesture and then records this point as the last one.
            case 2: {
                switch (this.gestureMode.ordinal()) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        VelocityTracker tracker = this.velocityTracker;
                        if (tracker != null) {
                            tracker.addMovement(event);
                        }

                        // The delta is from the previous event, while the slop test below measures
                        // from the down point.
                        float deltaX = event.getX() - this.lastX;
                        float deltaY = event.getY() - this.lastY;
                        float travelled = (float) Math.hypot(event.getX() - this.downX, event.getY() - this.downY);
                        if (!this.dragging && travelled > this.touchSlop) {
                            this.dragging = true;
                        }

                        if (this.dragging) {
                            // The pan is undamped, moved by the delta and damped again; with a 240
                            // px limit, a pan of 250 becomes 278.5, plus 10 gives 288.5, which
                            // damps to about 252.6.
                            this.panX = PulsoHeroMapView.dampOverscroll(PulsoHeroMapView.undampOverscroll(this.panX, this.getWidth() * 0.24f) + deltaX, this.getWidth() * 0.24f);
                            this.panY = PulsoHeroMapView.dampOverscroll(PulsoHeroMapView.undampOverscroll(this.panY, this.getHeight() * 0.18f) + deltaY, this.getHeight() * 0.18f);
                            this.invalidate();
                        }

                        break;
                    }
                    case 2: {
                        // A node drag begins only once the finger passes the slop, so a small
                        // wobble stays a click.
                        float travelled = (float) Math.hypot(event.getX() - this.downX, event.getY() - this.downY);
                        if (!this.dragging && travelled > this.touchSlop) {
                            this.dragging = true;
                        }

                        if (this.dragging) {
                            this.dragX = event.getX();
                            this.dragY = event.getY();
                            HeroNode dragged = this.selectedNode;
                            // The hover search skips the dragged node itself, so it cannot target
                            // its own hit area.
                            NodeHit target = this.findNodeAt(event.getX(), event.getY(), dragged != null ? dragged.nodeId : null);
                            String targetId = null;
                            if (target != null) {
                                HeroNode targetNode = target.node;
                                if (targetNode != null) {
                                    targetId = targetNode.nodeId;
                                }
                            }

                            this.hoverNodeId = targetId;
                            this.invalidate();
                        }

                        break;
                    }
                    default: {
                        throw new NoWhenBranchMatchedException();
                    }
                }

                // Updated in every mode so the next move's delta is measured from this event.
                this.lastX = event.getX();
                this.lastY = event.getY();
                return true;
            }
            // ACTION_CANCEL abandons the gesture without calling any listener.
            case 3: {
                ViewParent parent = this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }

                // Only a pan that actually moved needs animating back to center.
                if (this.gestureMode == PointerMode.PAN && this.dragging) {
                    this.returnToCenter();
                }

                this.selectedNode = null;
                this.hoverNodeId = null;
                this.dragX = 0f;
                this.dragY = 0f;
                this.invalidate();
                this.dragging = false;
                this.gestureMode = PointerMode.NONE;
                VelocityTracker tracker = this.velocityTracker;
                if (tracker != null) {
                    tracker.recycle();
                }

                this.velocityTracker = null;
                return true;
            }
            default: {
                // Other actions, such as extra pointers, go to the default View handling.
                return super.onTouchEvent(event);
            }
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes can start or stop the frame loop, so the schedule is re-evaluated.
        this.scheduleFrame();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility is part of shouldAnimate, so the frame loop is re-evaluated here as
        // well.
        this.scheduleFrame();
    }

    public final void setAnimationsEnabled(boolean enabled) {
        // An unchanged value returns early, without rescheduling or redrawing.
        if (this.animationsEnabled == enabled) {
            return;
        }

        this.animationsEnabled = enabled;
        this.scheduleFrame();
        this.invalidate();
    }

    public final void setLatencyMs(Integer latencyMs) {
        // Skips the redraw when the value is unchanged, comparing null-safely.
        if (Intrinsics.areEqual(this.latencyMs, latencyMs)) {
            return;
        }

        this.latencyMs = latencyMs;
        this.invalidate();
    }

    public final void setOnNodeClickListener(Function1 listener) {
        // The listener receives the clicked node.
        this.onNodeClickListener = listener;
    }

    public final void setOnNodeLinkRequestListener(Function2 listener) {
        // The listener receives the dragged node and then the node it was dropped on.
        this.linkRequestListener = listener;
    }

    public final void setReducedMotion(boolean reduced) {
        // Skips the work when the value is unchanged; otherwise the frame loop is re-evaluated and
        // the view redrawn in the new motion mode.
        if (this.reducedMotion == reduced) {
            return;
        }

        this.reducedMotion = reduced;
        this.scheduleFrame();
        this.invalidate();
    }
}
