package app.ui;

import emojidata.EmojiMetadataRepo;

import sequences.FilteredSequence;
import sequences.FilteredSequenceIterator;
import sequences.SequenceUtils;

import text.Charsets;
import text.StringUtilsJvm;
import text.StringUtilsKt;

import errors.NoWhenBranchException;

import locale.LocaleSet;

import textlayout.TextMetricsParams;

import view.ViewElevation;
import view.ViewTagStore;

import widget.ActionModeCallbackWrapper;
import widget.EdgeEffectApi31;
import widget.EdgeEffectLegacy;

import shape.CutCorner;
import shape.RoundedCorner;
import shape.ShapeBackground;
import shape.ShapePath;
import shape.ShapeState;
import shape.SignatureReader;

import elevation.ElevationOverlay;

import emoji.FontRequestEmojiConfig;
import emoji.FontRequestLoader;
import emoji.SignatureReaderApi28;

import fontmeta.MetadataList;

import json.JsonElement;
import json.JsonNull;
import json.JsonReadException;

import jsonadapters.TypeAdapters;

import jsonstream.JsonReader;
import jsonstream.MalformedJsonException;

import backnav.BackDispatcherOwner;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.remote.AuthSession;
import app.remote.CardBuilder;
import app.remote.CloudAlertSummary;
import app.remote.CloudAlertTargetSummary;
import app.remote.CloudDetailCardBuilder;
import app.remote.CloudHostSummary;
import app.remote.CloudNodeActivityEvent;
import app.remote.CloudNodePoliciesSnapshot;
import app.remote.ConfirmDialogListener;
import app.remote.DeviceIdentity;
import app.remote.DismissClickListener;
import app.remote.DismissDialogAction;
import app.remote.HostActionHandler;
import app.remote.ItemActionListener;
import app.remote.MenuActionListener;
import app.remote.NodeAction;
import app.remote.NodeLinkRequestItem;
import app.remote.NotificationClickListener;
import app.remote.RemoteHostUi;
import app.remote.SecurePrefs;
import app.remote.SettingsSection;
import app.remote.StringMapper;
import app.remote.TokenActionListener;

import app.ui.binding.DashboardViews;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.brivaza.app.MainActivity;

import dialog.BottomDialog;

import appcompat.AppDelegate;
import appcompat.DialogParams;

import helpers.Logger;

import compat.AlertDialogBuilder;
import compat.FontRequest;

import textcompat.TextViewApi28;

import checks.IntMath;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.CollectionsKt2;
import collections.EmptyList;

import widgets.AppTextView;

import mathutil.Closeables;

import intrinsics.Intrinsics;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the drag, edge and margin callbacks that subclasses implement, plus static
 * helpers. Members with bodies default to 0 or to no-ops, so subclasses override only what they
 * need.
 */
public abstract class AppHelpers {
    public abstract void onViewMoved(View view, int left, int top);
    public abstract void setEdgeEnabled(boolean enabled);
    public abstract void setCallback(EmojiMetadataRepo repo);
    public abstract void setDragEnabled(boolean enabled);
    public abstract boolean isEnabled();
    public abstract void onError(Throwable error);
    public abstract boolean canCaptureView(View view);
    public abstract void onStateChanged(int state);
    public abstract int getMinHeight();
    public abstract void onEdgeDrag(ShapePath shapePath, float start, float end);
    public abstract int getMinWidth();
    public abstract int getViewPosition(View view);
    public abstract void onViewReleased(View view, float xVelocity, float yVelocity);
    public abstract int getMaxHeight();
    public int getMaxOffset() { return 0; }
    public abstract void setMarginStart(ViewGroup.MarginLayoutParams marginLayoutParams, int margin);
    public abstract boolean isViewEdgeTouched(View view, int edge);
    public abstract int getMarginLeft(ViewGroup.MarginLayoutParams marginLayoutParams);
    public abstract InputFilter[] applyFilters(InputFilter[] inputFilters);
    public abstract int clampTop(View view, int top);
    public abstract boolean canStartEdgeDrag(float value);
    public abstract void setMarginPair(ViewGroup.MarginLayoutParams marginLayoutParams, int start, int end);
    public abstract int getAnchorPosition(CoordinatorLayout coordinatorLayout);
    public int getFocusOffset(View view) { return 0; }
    public void onScrollChanged(int dx, int dy) { }
    public abstract int getMaxWidth();
    public abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);
    public abstract int getMarginRight(ViewGroup.MarginLayoutParams marginLayoutParams);
    public abstract int getTouchSlop();
    public void onReset() { }
    public void onViewSelected(View view, int index) { }
    public abstract int clampLeft(View view, int left);
    public abstract boolean checkEdgeSlop(float dx, float dy);
    public abstract boolean isInteractive();
    public abstract boolean canDragFlingView(View view, float velocity);
    public abstract View findViewAt(int index);
    public abstract float getOffsetFactor(int index);

    /**
     * Inverse of wrapActionCallback. Anything that is not wrapped is returned unchanged.
     */
    public static ActionMode.Callback unwrapActionCallback(ActionMode.Callback callback) {
        return callback instanceof ActionModeCallbackWrapper ? ((ActionModeCallbackWrapper) callback).wrapped : callback;
    }

    /**
     * Directions are the View focus constants: 17 left, 33 up, 66 right, 130 down. Any other value
     * throws. For left, candidate.left must lie left of source.left, and candidate.right must be
     * left of source.right or not past source.left. The other directions mirror this.
     */
    public static boolean isCandidateInDirection(int direction, Rect source, Rect candidate) {
        if (direction == 17) {
            return (source.right > candidate.right || source.left >= candidate.right) && source.left > candidate.left;
        }
        if (direction == 33) {
            return (source.bottom > candidate.bottom || source.top >= candidate.bottom) && source.top > candidate.top;
        }
        if (direction == 66) {
            return (source.left < candidate.left || source.right <= candidate.left) && source.right < candidate.right;
        }
        if (direction == 130) {
            return (source.top < candidate.top || source.bottom <= candidate.top) && source.bottom < candidate.bottom;
        }
        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
    }

    /**
     * The empty space between the source's leading edge and the candidate's near edge. Overlap
     * clamps to 0; for example, going left with source.left 100 and candidate.right 120 gives -20,
     * returned as 0.
     */
    public static int getGapDistance(int direction, Rect source, Rect candidate) {
        int gap;
        if (direction == 17) {
            gap = source.left - candidate.right;
        } else if (direction == 33) {
            gap = source.top - candidate.bottom;
        } else if (direction == 66) {
            gap = candidate.left - source.right;
        } else if (direction == 130) {
            gap = candidate.top - source.bottom;
        } else {
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        return Math.max(0, gap);
    }

    /**
     * Distance between centers on the axis across the direction: vertical centers for 17 and 66,
     * horizontal centers for 33 and 130. Example for 66: centers at y 50 and y 80 give 30. Halving
     * uses integer division, so odd sizes round down.
     */
    public static int getCenterDistance(int direction, Rect source, Rect candidate) {
        if (direction != 17) {
            if (direction == 33) {
                return Math.abs((source.left + (source.width() / 2)) - (candidate.left + (candidate.width() / 2)));
            }
            if (direction != 66) {
                if (direction != 130) {
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
                return Math.abs((source.left + (source.width() / 2)) - (candidate.left + (candidate.width() / 2)));
            }
        }
        return Math.abs((source.top + (source.height() / 2)) - (candidate.top + (candidate.height() / 2)));
    }

    /**
     * On API 27 and below, the callback is wrapped together with the TextView. A callback that is
     * already wrapped is returned as it is, so it is never wrapped twice. A null callback stays
     * null.
     */
    public static ActionMode.Callback wrapActionCallback(ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT <= 27 && !(callback instanceof ActionModeCallbackWrapper)) {
            return callback == null ? null : new ActionModeCallbackWrapper(callback, textView);
        }
        return callback;
    }

    /**
     * Before API 31 no pull distance is available, so 0 is reported.
     */
    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        return Build.VERSION.SDK_INT >= 31 ? EdgeEffectApi31.getDistance(edgeEffect) : 0.0f;
    }

    /**
     * On API 31 and later, returns the distance the effect consumed. Earlier, the pull is applied
     * and the whole delta is reported as consumed.
     */
    public static float edgeEffectPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Reads the platform emoji consistency set by reflection, so it still runs when the class does
     * not exist. A missing class, any reflective failure, a null result, or an element that is not
     * an int array all yield an empty set, never null.
     */
    public static Set emojiConsistencySet() {
        try {
            Set set = (Set) Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", null).invoke(null, null);
            if (set == null) {
                return Collections.emptySet();
            }
            // Only a set made entirely of code point arrays is usable
            for (Object element : set) {
                if (!(element instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable unused) {
            return Collections.emptySet();
        }
    }

    /**
     * Focusability follows either kind of listener, while clickable and pressable follow click
     * listeners only. A button with neither listener is hidden from accessibility (2); otherwise
     * it is exposed (1).
     */
    public static void updateClickableState(CheckableImageButton checkableImageButton, View.OnLongClickListener onLongClickListener) {
        WeakHashMap viewTags = ViewTagStore.viewMap;
        boolean hasOnClickListeners = checkableImageButton.hasOnClickListeners();
        boolean hasLongClickListener = onLongClickListener != null;
        boolean focusable = hasOnClickListeners || hasLongClickListener;
        checkableImageButton.setFocusable(focusable);
        checkableImageButton.setClickable(hasOnClickListeners);
        checkableImageButton.setPressable(hasOnClickListeners);
        checkableImageButton.setLongClickable(hasLongClickListener);
        checkableImageButton.setImportantForAccessibility(!focusable ? 2 : 1);
    }

    public static boolean hasInputType(EditText editText) {
        return editText.getInputType() != 0;
    }

    /**
     * Sets the line height in pixels by adding the difference from the font's natural height as
     * extra spacing. Example: 24 against a font height of 19 adds 5, and a smaller value gives
     * negative spacing. When the heights are equal, the spacing is left untouched.
     */
    public static void setLineSpacingPx(TextView textView, int lineHeight) {
        IntMath.requireNonNegative(lineHeight);
        int fontHeight = textView.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            textView.setLineSpacing(lineHeight - fontHeight, 1.0f);
        }
    }

    /**
     * Before API 28, the platform setter is emulated with top padding. fontTop is negative (above
     * the baseline), so padding = height + fontTop; for example, 20 + (-16) = 4. A request no
     * larger than |fontTop| leaves the padding unchanged, so it never goes negative.
     */
    public static void setTopFontPadding(TextView textView, int firstBaselineToTopHeight) {
        IntMath.requireNonNegative(firstBaselineToTopHeight);
        if (Build.VERSION.SDK_INT >= 28) {
            TextViewApi28.setFirstBaselineToTopHeight(textView, firstBaselineToTopHeight);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        // Which metric counts depends on includeFontPadding, matching the space the layout
        // reserves above the first line.
        int fontTop = textView.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        if (firstBaselineToTopHeight > Math.abs(fontTop)) {
            textView.setPadding(textView.getPaddingLeft(), firstBaselineToTopHeight + fontTop, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * The same scheme at the bottom, on every API level. fontBottom is positive, so padding =
     * height - fontBottom; for example, 8 - 5 = 3.
     */
    public static void setBottomFontPadding(TextView textView, int lastBaselineToBottomHeight) {
        IntMath.requireNonNegative(lastBaselineToBottomHeight);
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int fontBottom = textView.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        if (lastBaselineToBottomHeight > Math.abs(fontBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), lastBaselineToBottomHeight - fontBottom);
        }
    }

    /**
     * Sums the elevation of every View ancestor and passes it to the background only when it
     * changed, which avoids redundant elevation updates. Nothing happens unless the elevation
     * overlay exists and is enabled for the theme.
     */
    public static void accumulateScrollOffset(View view, ShapeBackground shapeBackground) {
        ElevationOverlay overlay = shapeBackground.state.overlay;
        if (overlay == null || !overlay.themeOverlayEnabled) {
            return;
        }
        ViewParent parent = view.getParent();
        float parentElevation = 0.0f;
        while (parent instanceof View) {
            WeakHashMap viewTags = ViewTagStore.viewMap;
            parentElevation += ViewElevation.getElevation((View) parent);
            parent = parent.getParent();
        }
        ShapeState state = shapeBackground.state;
        if (state.parentElevation != parentElevation) {
            state.parentElevation = parentElevation;
            shapeBackground.updateElevation();
        }
    }

    /**
     * Rethrows any Throwable without declaring it. The cast to T is erased, so checked exceptions
     * pass through as they are. The method never returns; its return type only lets callers write
     * "throw rethrowUnchecked(...)" so the branch ends for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Stores the surrounding text and the selection under the EditorInfoCompat keys, which readers
     * look up by these exact strings. The text is copied into a SpannableStringBuilder, and null
     * text is stored as null. extras is created if it is missing.
     */
    public static void putSurroundingText(EditorInfo editorInfo, CharSequence charSequence, int selectionHead, int selectionEnd) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        SpannableStringBuilder spannableStringBuilder = charSequence != null ? new SpannableStringBuilder(charSequence) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spannableStringBuilder);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Returns true only when candidate lies in the source's beam for this direction and best does
     * not. For left and right that alone decides. For up and down it also decides when best is not
     * fully past the source's edge; otherwise the candidate must be nearer than best's far edge.
     */
    public static boolean isBetterCandidate(int direction, Rect source, Rect candidate, Rect best) {
        int farEdgeDistance;
        if (!isInDirectionBounds(direction, source, candidate) || isInDirectionBounds(direction, source, best)) {
            return false;
        }
        int bestNotInDirection = 1;
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction != 130) {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                    if (source.bottom <= best.top) {
                        bestNotInDirection = 0;
                    }
                } else if (source.right <= best.left) {
                    bestNotInDirection = 0;
                }
            } else if (source.top >= best.bottom) {
                bestNotInDirection = 0;
            }
        } else if (source.left >= best.right) {
            bestNotInDirection = 0;
        }
        if (bestNotInDirection != 0 || direction == 17 || direction == 66) {
            return true;
        }
        // Example going down: source.bottom 100 and candidate.top 130 give a gap of 30, while
        // best.bottom 160 gives a far distance of 60, so the candidate wins. The far distance is
        // never below 1.
        int gapDistance = getGapDistance(direction, source, candidate);
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction != 130) {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                    farEdgeDistance = Math.max(1, best.bottom - source.bottom);
                    return gapDistance < farEdgeDistance;
                }
                farEdgeDistance = Math.max(1, best.right - source.right);
                return gapDistance < farEdgeDistance;
            }
            farEdgeDistance = Math.max(1, source.top - best.top);
            return gapDistance < farEdgeDistance;
        }
        farEdgeDistance = Math.max(1, source.left - best.left);
        return gapDistance < farEdgeDistance;
    }

    /**
     * Checks whether the rects overlap on the axis across the direction. Edges are inclusive, so
     * rects that only touch count as overlapping.
     */
    public static boolean isInDirectionBounds(int direction, Rect source, Rect candidate) {
        if (direction != 17) {
            if (direction == 33) {
                return candidate.right >= source.left && candidate.left <= source.right;
            }
            if (direction != 66) {
                if (direction != 130) {
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
                return candidate.right >= source.left && candidate.left <= source.right;
            }
        }
        return candidate.bottom >= source.top && candidate.top <= source.bottom;
    }

    /**
     * Replaces the alpha and keeps the RGB channels. Alpha is clamped to 0..1 before scaling to
     * 0..255, so 1.5 gives 255 and -0.2 gives 0.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(Closeables.roundToInt(IntMath.clamp(alpha, 0.0F, 1.0F) * 255.0F), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Builds the text measuring parameters the TextView would use. From API 28 they come from the
     * view itself. Earlier, they are assembled from a copy of its paint, so later paint changes on
     * the view do not leak into the result.
     */
    public static TextMetricsParams createTextLayoutParams(AppTextView textView) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            return new TextMetricsParams(TextViewApi28.getTextMetricsParams(textView));
        }
        TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields are always measured left to right, regardless of the text direction
        // setting.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDirectionHeuristic = TextDirectionHeuristics.LTR;
        } else if (sdkInt >= 28 && (textView.getInputType() & 15) == 3) {
            byte directionality = Character.getDirectionality(TextViewApi28.getDigitStrings(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0));
            textDirectionHeuristic = (directionality == 1 || directionality == 2) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
        } else {
            // Cases follow the View text direction values. Case 6 keeps the first-strong-LTR
            // default. The default branch picks first-strong-RTL only when the layout is RTL.
            boolean isRtl = textView.getLayoutDirection() == 1;
            switch (textView.getTextDirection()) {
                case 2:
                    textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDirectionHeuristic = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDirectionHeuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (isRtl) {
                        textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new TextMetricsParams(textPaint, textDirectionHeuristic, breakStrategy, hyphenationFrequency);
    }

    /**
     * Reads one JSON value. peek() runs first so the two end-of-input cases can be told apart:
     * ending before any token means an empty document, while ending after it means truncated JSON
     * and is an error. Every parse failure surfaces as JsonReadException.
     */
    public static JsonElement readValue(JsonReader reader) {
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // An empty document reads as JSON null
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonReadException(e);
        } catch (MalformedJsonException e) {
            throw new JsonReadException(e);
        } catch (IOException e) {
            throw new JsonReadException(e);
        } catch (NumberFormatException e) {
            throw new JsonReadException(e);
        }
    }

    /**
     * Blank strings are stored as null. The section's ordinal picks the view to focus, so the
     * order of the SettingsSection constants matters. An ordinal past 3 throws.
     */
    public static final void showSectionPanel(MainActivity activity, CloudHostSummary host, SettingsSection section, String str, String str2, String str3) {
        activity.baseUrl = nullIfBlank(str);
        activity.accessToken = nullIfBlank(str2);
        activity.currentHostId = nullIfBlank(str3);
        activity.currentHostId2 = MainActivity.getNodeId(host);
        activity.showNodes(true, true);
        activity.selectHost(host, false);
        RemoteHostUi.applySection(activity, section);
        int ordinal = section.ordinal();
        View focusTarget;
        if (ordinal == 0) {
            DashboardViews binding = activity.binding;
            focusTarget = binding != null ? binding.notificationsSection : null;
        } else if (ordinal == 1) {
            DashboardViews binding = activity.binding;
            focusTarget = binding != null ? binding.sessionsSection : null;
        } else if (ordinal == 2) {
            DashboardViews binding = activity.binding;
            focusTarget = binding != null ? binding.networkSection : null;
        } else if (ordinal == 3) {
            DashboardViews binding = activity.binding;
            focusTarget = binding != null ? binding.policiesSection : null;
        } else {
            throw new NoWhenBranchException();
        }
        // When the section's view is missing, focus falls back to subscriptionCard, then
        // hostsContainer, then summaryCard. With no binding, null is passed.
        if (focusTarget == null) {
            DashboardViews binding = activity.binding;
            ViewGroup container = binding != null ? binding.subscriptionCard : null;
            if (container == null) {
                container = binding != null ? binding.hostsContainer : null;
                if (container == null) {
                    focusTarget = binding != null ? binding.summaryCard : null;
                } else {
                    focusTarget = container;
                }
            } else {
                focusTarget = container;
            }
        }
        activity.focusMainSection$app_release(focusTarget);
    }

    /**
     * A missing preference defaults to "auto", and stored values still pass through
     * normalizeQuality.
     */
    public static String getDefaultQuality(Context context) {
        return normalizeQuality(context.getSharedPreferences("app_quality_prefs", 0).getString("default_quality", "auto"));
    }

    /**
     * Trimmed and case-insensitive. Only low, medium, high and ultra survive; anything else,
     * including null, becomes "auto".
     */
    public static String normalizeQuality(String quality) {
        String lowerCase = null;
        if (quality != null) {
            lowerCase = StringUtilsKt.trim(quality).toString().toLowerCase(Locale.ROOT);
        }
        if (lowerCase != null && (lowerCase.equals("low") || lowerCase.equals("medium") || lowerCase.equals("high") || lowerCase.equals("ultra"))) {
            return lowerCase;
        }
        return "auto";
    }

    /**
     * Matches by prefix without trimming, so "es-MX" gives "es" and "EN_us" gives "en". Null and
     * anything else give "auto".
     */
    public static String normalizeLanguage(String language) {
        String normalized = "auto";
        String lowerCase;
        if (language != null) {
            lowerCase = language.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = "auto";
        }
        if (!lowerCase.equals("auto")) {
            String prefix = "es";
            if (!StringUtilsJvm.startsWith(lowerCase, "es", false)) {
                prefix = "en";
                if (!StringUtilsJvm.startsWith(lowerCase, "en", false)) {
                    return normalized;
                }
            }
            normalized = prefix;
        }
        return normalized;
    }

    /**
     * Case-insensitive. Null and unknown values give "system".
     */
    public static String normalizeTheme(String theme) {
        String lowerCase = theme != null ? theme.toLowerCase(Locale.ROOT) : null;
        if (Intrinsics.areEqual(lowerCase, "light")) {
            return "light";
        }
        if (Intrinsics.areEqual(lowerCase, "dark")) {
            return "dark";
        }
        return "system";
    }

    /**
     * Returns the trimmed value, or null for null, empty or whitespace-only input.
     */
    public static final String nullIfBlank(String value) {
        String trimmed = value != null ? StringUtilsKt.trim(value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        return !StringUtilsKt.isBlank(trimmed) ? trimmed : null;
    }

    /**
     * "auto" clears the app locales, so the system locale list applies.
     */
    public static void applyLocale(Context context, String preference) {
        String language = normalizeLanguage(preference);
        if (language.equals("auto")) {
            AppDelegate.setAppLocales(LocaleSet.EMPTY);
        } else if (language.equals("es")) {
            AppDelegate.setAppLocales(LocaleSet.forTags("es"));
        } else if (language.equals("en")) {
            AppDelegate.setAppLocales(LocaleSet.forTags("en"));
        }
    }

    /**
     * light maps to 1, dark to 2, and anything else to -1.
     */
    public static void applyTheme(ContextWrapper wrapper, String preference) {
        String theme = normalizeTheme(preference);
        if (theme.equals("light")) {
            AppDelegate.setNightMode(1);
        } else if (theme.equals("dark")) {
            AppDelegate.setNightMode(2);
        } else {
            AppDelegate.setNightMode(-1);
        }
    }

    /**
     * Returns -1 when the attribute is not set in that style. The array is recycled before
     * returning.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attr});
        int resourceId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        return resourceId;
    }

    /**
     * Persists the normalized value rather than the raw input, then applies it at once without
     * waiting for the asynchronous write.
     */
    public static void setAppLanguage(Context context, String str) {
        String normalizedLanguage = normalizeLanguage(str);
        SharedPreferences.Editor editor = context.getSharedPreferences("app_language_prefs", 0).edit();
        editor.putString("language_preference", normalizedLanguage);
        editor.apply();
        applyLocale(context, normalizedLanguage);
    }

    /**
     * Resolves the stateful list against the layout's state followed by the button's state, then
     * tints with that single color, so the tint does not follow the drawable's own later state
     * changes. The drawable is mutated first so shared instances keep their tint. A null drawable
     * or a null list leaves everything unchanged.
     */
    public static void tintCheckableButton(TextInputLayout textInputLayout, CheckableImageButton checkableImageButton, ColorStateList colorStateList) {
        Drawable drawable = checkableImageButton.getDrawable();
        if (checkableImageButton.getDrawable() == null || colorStateList == null) {
            return;
        }
        if (colorStateList.isStateful()) {
            int[] drawableState = textInputLayout.getDrawableState();
            int[] buttonDrawableState = checkableImageButton.getDrawableState();
            int length = drawableState.length;
            int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + buttonDrawableState.length);
            System.arraycopy(buttonDrawableState, 0, mergedState, length, buttonDrawableState.length);
            int colorForState = colorStateList.getColorForState(mergedState, colorStateList.getDefaultColor());
            drawable = drawable.mutate();
            drawable.setTintList(ColorStateList.valueOf(colorForState));
            checkableImageButton.setImageDrawable(drawable);
        }
    }

    /**
     * Index 4 and any unknown index fall back to CENTER.
     */
    public static ImageView.ScaleType scaleTypeFromIndex(int index) {
        switch (index) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return ImageView.ScaleType.CENTER;
        }
    }

    /**
     * Picks the first emoji font provider that belongs to a system app. It builds a request pinned
     * to that package's signing certificates, passed as a single certificate set. Returns null
     * when no such provider exists or the package cannot be read.
     */
    public static FontRequestEmojiConfig createEmojiConfig(Context context) {
        SignatureReader signatureReader = Build.VERSION.SDK_INT >= 28 ? new SignatureReaderApi28(5) : new SignatureReader(5);
        PackageManager packageManager = context.getPackageManager();
        IntMath.requireNonNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        ProviderInfo providerInfo = null;
        Iterator<ResolveInfo> iterator = packageManager.queryIntentContentProviders(intent, 0).iterator();
        while (iterator.hasNext()) {
            ProviderInfo info = iterator.next().providerInfo;
            if (info == null) {
                continue;
            }
            // Only providers from system apps are accepted
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                providerInfo = info;
                break;
            }
        }
        FontRequest fontRequest = null;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                Signature[] signatures = signatureReader.getSignatures(packageManager, packageName);
                ArrayList certificates = new ArrayList<>();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                List certificateSets = Collections.singletonList(certificates);
                fontRequest = new FontRequest(authority, packageName, "emojicompat-emoji-font", certificateSets);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
                fontRequest = null;
            }
        }
        return fontRequest != null ? new FontRequestEmojiConfig(new FontRequestLoader(context, fontRequest)) : null;
    }

    /**
     * 1 selects cut corners. Every other value gives rounded corners.
     */
    public static AppHelpers cornerTreatmentFor(int type) {
        if (type == 1) {
            return new CutCorner();
        }
        return new RoundedCorner();
    }

    /**
     * Returns "android-" followed by the first 40 characters of the joined SHA-256 digest of
     * "exampleapp:" plus a source id. The result therefore has a fixed prefix and length, and the
     * source id itself is not returned. The source is the trimmed Android id, or the stored
     * install id when the Android id is empty or equals the rejected value.
     */
    public static String getDeviceId(Context context) {
        try {
            String deviceId = null;
            String androidId = null;
            try {
                // A failed settings lookup is swallowed and treated like a missing id, so the
                // install id is used instead.
                androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
            } catch (Exception unused) {
            }
            if (androidId != null) {
                deviceId = StringUtilsKt.trim(androidId).toString();
            }
            if (deviceId == null) {
                deviceId = "";
            }
            // Fall back to the install id when the Android id is missing or has the rejected value
            if (deviceId.length() <= 0 || deviceId.equals("9774d56d682e549c")) {
                Context applicationContext = context.getApplicationContext();
                deviceId = getHostIdentity(applicationContext).installId;
            }
            String salted = Logger.concat("exampleapp:", deviceId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(salted.getBytes(Charsets.UTF_8));
            return "android-".concat(StringUtilsKt.take(40, ArrayUtils.joinToString(hash, "", new StringMapper(0))));
        } catch (Throwable th) {
            // Any other failure, such as the digest algorithm being unavailable, propagates
            // unchanged and unchecked.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Finds the emoji metadata inside an OpenType font. It walks the big-endian table directory to
     * the 'meta' table, then walks that table's data maps to an 'Emji' or 'emji' entry, and
     * returns a MetadataList that points at that entry. It throws IOException when either one is
     * absent, or when the directory claims more than 100 tables.
     */
    public static MetadataList readMetadata(MappedByteBuffer mappedBuffer) throws IOException {
        // Works on a duplicate, so the caller's mapped buffer keeps its own position and byte
        // order. The content is shared, not copied.
        ByteBuffer buffer = mappedBuffer.duplicate();
        // The font header starts with a 4-byte version and then a 16-bit table count. Positions
        // are moved through the Buffer type so the call binds to Buffer.position(int), which every
        // runtime provides.
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        // The count is read as unsigned. A count above 100 is treated as a corrupt or non-font
        // file and is not walked.
        int tableCount = buffer.getShort() & 0xffff;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        ((Buffer) buffer).position(buffer.position() + 6);
        // Each table record is 16 bytes: a tag, a skipped checksum, a 32-bit offset and a skipped
        // length. metaOffset stays -1 when no record matches.
        int entryIndex = 0;
        int tableIndex = 0;
        long metaOffset;
        while (true) {
            if (tableIndex >= tableCount) {
                metaOffset = -1L;
                break;
            }
            int tag = buffer.getInt();
            ((Buffer) buffer).position(buffer.position() + 4);
            // Masked to unsigned so that offsets above 2^31 do not turn negative.
            metaOffset = buffer.getInt() & 0xffffffffL;
            ((Buffer) buffer).position(buffer.position() + 4);
            // 'meta' table
            if (1835365473 == tag) {
                break;
            }
            tableIndex++;
        }
        if (metaOffset != -1L) {
            // This is a relative skip to the start of the meta table. Example: if the meta record
            // is the second one, the position is 12 + 2*16 = 44, so a metaOffset of 400 skips 356
            // bytes.
            int skip = (int) (metaOffset - buffer.position());
            ((Buffer) buffer).position(buffer.position() + skip);
            ((Buffer) buffer).position(buffer.position() + 12);
            // The 12 skipped bytes are the fields before the data-map count. Each map then holds a
            // tag, an offset counted from the start of the meta table, and a length that is read
            // and ignored.
            long entryCount = buffer.getInt() & 0xffffffffL;
            while (entryIndex < entryCount) {
                int tag = buffer.getInt();
                long dataOffset = buffer.getInt() & 0xffffffffL;
                buffer.getInt();
                // 'Emji' or 'emji' entry
                if (1164798569 != tag && 1701669481 != tag) {
                    entryIndex++;
                    continue;
                }
                ((Buffer) buffer).position((int) (dataOffset + metaOffset));
                // Positioning here is absolute. dataOffset counts from the meta table, so
                // metaOffset is added to it; for example, 400 + 64 puts the entry at 464.
                MetadataList metadataList = new MetadataList();
                // The entry's contents are little-endian, unlike the font tables. The returned
                // buffer keeps this byte order.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The first int at the entry is an offset from there to the root, so an entry at
                // 464 holding 12 has its root at 476. tableStart is the root position minus the
                // int stored at the root, and the short at tableStart becomes tableSize.
                int rootOffset = buffer.getInt(buffer.position());
                int rootPosition = buffer.position() + rootOffset;
                metadataList.buffer = buffer;
                metadataList.offset = rootPosition;
                int tableStart = metadataList.tableStart = rootPosition - buffer.getInt(rootPosition);
                metadataList.tableSize = ((ByteBuffer) metadataList.buffer).getShort(tableStart);
                return metadataList;
            }
        }
        // Reached when there is no meta table or it has no matching entry.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Loads the persisted identity and creates whatever is missing. A blank host id or install id
     * is replaced with a new prefixed UUID, so neither is ever empty in the result. cloudHostId
     * and secret stay null when they are absent or blank, and they are never generated.
     */
    public static DeviceIdentity getHostIdentity(Context context) {
        SecurePrefs securePrefs = SecurePrefs.INSTANCE;
        Context applicationContext = context.getApplicationContext();
        SharedPreferences preferences = securePrefs.getPrefs(applicationContext, "archdesk_host_identity", "brivaza_host_identity");
        String secret = null;
        String storedHostId = preferences.getString("host_id", null);
        String hostId = storedHostId != null ? StringUtilsKt.trim(storedHostId).toString() : null;
        if (hostId == null) {
            hostId = "";
        }
        String storedInstallId = preferences.getString("install_id", null);
        String installId = storedInstallId != null ? StringUtilsKt.trim(storedInstallId).toString() : null;
        if (installId == null) {
            installId = "";
        }
        String storedCloudHostId = preferences.getString("cloud_host_id", null);
        String cloudHostId;
        if (storedCloudHostId == null || (cloudHostId = StringUtilsKt.trim(storedCloudHostId).toString()) == null || cloudHostId.length() <= 0) {
            cloudHostId = null;
        }
        String storedSecret = preferences.getString("host_secret", null);
        if (storedSecret != null) {
            String trimmedSecret = StringUtilsKt.trim(storedSecret).toString();
            if (trimmedSecret != null && trimmedSecret.length() > 0) {
                secret = trimmedSecret;
            }
        }
        if (hostId.length() == 0) {
            // Dashes are removed, giving "host_" followed by 32 characters.
            hostId = "host_".concat(StringUtilsJvm.replace(UUID.randomUUID().toString(), "-", ""));
        }
        if (installId.length() == 0) {
            installId = "install_".concat(StringUtilsJvm.replace(UUID.randomUUID().toString(), "-", ""));
        }
        // Both ids are written back on every call, even when nothing was generated. apply() writes
        // to disk asynchronously, but later reads through the same preferences see the new values
        // at once.
        preferences.edit().putString("host_id", hostId).putString("install_id", installId).apply();
        return new DeviceIdentity(hostId, installId, cloudHostId, secret);
    }

    /**
     * Tries, in order: the host in the list that matches this device, then an offline placeholder
     * built from the stored cloud host id, then a zombie placeholder. It may still return null.
     */
    public static final CloudHostSummary resolveHost(MainActivity activity) {
        CloudHostSummary host = findCurrentHost(activity);
        if (host == null) {
            String cloudHostId = getHostIdentity(activity).cloudHostId;
            if (cloudHostId != null) {
                String trimmedId = StringUtilsKt.trim(cloudHostId).toString();
                if (trimmedId.length() == 0) {
                    trimmedId = null;
                }
                if (trimmedId != null) {
                    String model = Build.MODEL;
                    String deviceName = model != null ? StringUtilsKt.isBlank(model) ? "Android" : model : "Android";
                    AuthSession session = activity.getAuthSessionStore().getSession();
                    String email = session != null ? session.email : null;
                    String clientId = activity.clientId();
                    host = new CloudHostSummary(trimmedId, trimmedId, deviceName, email, "offline", "offline", false, clientId, null, 536868608);
                }
            }
            if (host == null) {
                host = createZombieHost(activity);
            }
        }
        return host;
    }

    /**
     * Branches on the NodeAction ordinal, so reordering its constants changes which dialog or view
     * opens.
     */
    public static final void handleSessionAction(MainActivity activity) {
        int ordinal = resolveAction(activity).ordinal();
        if (ordinal == 0) {
            showConfirmDialog(activity, "start");
            return;
        }
        if (ordinal == 1) {
            showConfirmDialog(activity, "stop");
            return;
        }
        if (ordinal == 2) {
            CloudHostSummary resolvedHost = resolveHost(activity);
            if (resolvedHost != null) {
                showHostRenameDialog(activity, resolvedHost);
                return;
            } else {
                activity.showNodes(true, true);
                return;
            }
        }
        if (ordinal != 3) {
            throw new NoWhenBranchException();
        }
        CloudHostSummary currentHost = findCurrentHost(activity);
        if (currentHost != null) {
            activity.currentHostId2 = MainActivity.getNodeId(currentHost);
            activity.showNodes(true, true);
            if (activity.isNodesMode()) {
                activity.selectHost(currentHost, true);
                return;
            }
            return;
        }
        activity.showNodes(true, true);
    }

    /**
     * Host priority is: pinned host, then the host matching the active detail, then the first
     * online host, then resolveHost, then the first host in the list. The detail is used only when
     * it belongs to the chosen host.
     */
    public static final void showAlertsDialog(MainActivity activity) {
        CloudHostSummary host = RemoteHostUi.getPinnedHost(activity);
        if (host == null) {
            CloudNodePoliciesSnapshot currentDetail = activity.activeDetail;
            if (currentDetail != null) {
                Iterator it = activity.hostList.iterator();
                while (it.hasNext()) {
                    CloudHostSummary candidate = (CloudHostSummary) it.next();
                    if (Intrinsics.areEqual(MainActivity.getNodeId(candidate), currentDetail.nodeId)) {
                        host = candidate;
                        break;
                    }
                }
            }
            if (host == null) {
                Iterator it2 = activity.hostList.iterator();
                while (it2.hasNext()) {
                    CloudHostSummary candidate = (CloudHostSummary) it2.next();
                    if (MainActivity.isOnlineHost(candidate)) {
                        host = candidate;
                        break;
                    }
                }
                if (host == null) {
                    host = resolveHost(activity);
                    if (host == null) {
                        host = (CloudHostSummary) CollectionsKt2.firstOrNull(activity.hostList);
                    }
                }
            }
        }
        // At most five entries are listed. The first one that maps to a host is used only when no
        // host was found above.
        List recentAlerts = CollectionsKt2.take(activity.visibleHosts, 5);
        FilteredSequence alertHosts = SequenceUtils.mapNotNull(CollectionsKt2.asSequence(recentAlerts), new HostActionHandler(activity, 3));
        FilteredSequenceIterator alertHostIterator = new FilteredSequenceIterator(alertHosts);
        CloudHostSummary selectedHost = (CloudHostSummary) (!alertHostIterator.hasNext() ? null : alertHostIterator.next());
        if (host != null) {
            selectedHost = host;
        }
        CloudNodePoliciesSnapshot detail;
        if (selectedHost != null) {
            detail = activity.activeDetail;
            if (detail != null) {
                String nodeId = MainActivity.getNodeId(selectedHost);
                if (!detail.nodeId.equals(nodeId)) {
                    detail = null;
                }
            }
        } else {
            detail = null;
        }
        Iterable linkRequests;
        ArrayList pending;
        if (detail != null && (linkRequests = detail.linkRequests) != null) {
            pending = new ArrayList<>();
            for (Object request : linkRequests) {
                if (((NodeLinkRequestItem) request).getStatus().equals("pending")) {
                    pending.add(request);
                }
            }
        } else {
            pending = null;
        }
        List emptyList = EmptyList.INSTANCE;
        List pendingRequests = pending == null ? emptyList : pending;
        List incomingRequests;
        // When the detail's own incoming list is empty, it is rebuilt from the pending link
        // requests whose direction is "incoming". Outgoing requests are handled the same way, and
        // null lists become empty.
        if (detail != null && (incomingRequests = detail.incomingLinkRequests) != null) {
            if (incomingRequests.isEmpty()) {
                ArrayList filtered = new ArrayList<>();
                incomingRequests = filtered;
                for (Object request : pendingRequests) {
                    if (((NodeLinkRequestItem) request).getDirection().equals("incoming")) {
                        filtered.add(request);
                    }
                }
            }
        } else {
            incomingRequests = null;
        }
        if (incomingRequests == null) {
            incomingRequests = emptyList;
        }
        List outgoingRequests;
        if (detail != null && (outgoingRequests = detail.outgoingLinkRequests) != null) {
            if (outgoingRequests.isEmpty()) {
                ArrayList filtered = new ArrayList<>();
                outgoingRequests = filtered;
                for (Object request : pendingRequests) {
                    if (((NodeLinkRequestItem) request).getDirection().equals("outgoing")) {
                        filtered.add(request);
                    }
                }
            }
        } else {
            outgoingRequests = null;
        }
        if (outgoingRequests == null) {
            outgoingRequests = emptyList;
        }
        List events = detail != null ? detail.activity : null;
        List recentEvents = CollectionsKt2.take(events != null ? events : emptyList, 5);
        BottomDialog dialog = new BottomDialog(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(activity.dpToPx(20), activity.dpToPx(18), activity.dpToPx(20), activity.dpToPx(20));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(linearLayout);
        // With neither a host nor alerts, the dialog shows only an empty hint and a close badge.
        if (selectedHost == null && recentAlerts.isEmpty()) {
            String emptyText = activity.getString(2131821163);
            linearLayout.addView(activity.createHintView(emptyText));
            String closeText = activity.getString(2131820654);
            View closeBadge = activity.createBadge(closeText, true);
            closeBadge.setOnClickListener(new DismissClickListener(dialog, 2));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.topMargin = activity.dpToPx(16);
            closeBadge.setLayoutParams(layoutParams);
            linearLayout.addView(closeBadge);
            dialog.setContentView(scrollView);
            dialog.show();
            return;
        }
        if (selectedHost != null) {
            String title = activity.getString(2131821175);
            String statusLabel = activity.getStatusLabel(selectedHost);
            String hostTypeLabel = activity.getHostTypeLabel(selectedHost);
            String lastSeenAt = selectedHost.lastSeenAt;
            String lastSeenLabel = null;
            if (lastSeenAt != null && !StringUtilsKt.isBlank(lastSeenAt)) {
                lastSeenLabel = activity.formatRelativeTime(lastSeenAt);
            }
            // Missing parts are dropped before joining with " · ", and an all-blank result falls
            // back to a hint string.
            String summary = CollectionsKt2.joinToString(ArrayUtils.filterNotNull(new String[]{statusLabel, hostTypeLabel, lastSeenLabel}), " · ", null, null, null, 62);
            if (StringUtilsKt.isBlank(summary)) {
                summary = activity.getString(2131821163);
            }
            linearLayout.addView(activity.createCard(title, summary, new CardBuilder(activity, detail, pendingRequests, dialog, selectedHost)));
        } else {
            String emptyText = activity.getString(2131821163);
            linearLayout.addView(activity.createHintView(emptyText));
        }
        if (!recentAlerts.isEmpty()) {
            TextView alertsHeader = activity.createHintView("Ultimas alertas");
            alertsHeader.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(alertsHeader);
            Iterator alertIterator = recentAlerts.iterator();
            while (alertIterator.hasNext()) {
                CloudAlertSummary alert = (CloudAlertSummary) alertIterator.next();
                String category = alert.category;
                if (StringUtilsKt.isBlank(category)) {
                    category = null;
                }
                String createdAt = alert.createdAt;
                String createdLabel = null;
                if (createdAt != null) {
                    if (StringUtilsKt.isBlank(createdAt)) {
                        createdAt = null;
                    }
                    if (createdAt != null) {
                        createdLabel = activity.formatRelativeTime(createdAt);
                    }
                }
                String source = alert.source;
                if (source == null || StringUtilsKt.isBlank(source)) {
                    source = null;
                }
                // Parts that repeat are shown only once.
                String details = CollectionsKt2.joinToString(CollectionsKt2.distinct(ArrayUtils.filterNotNull(new String[]{category, createdLabel, source})), " · ", null, null, null, 62);
                if (StringUtilsKt.isBlank(details)) {
                    details = activity.getString(2131821161);
                }
                String alertTitle = alert.title;
                if (StringUtilsKt.isBlank(alertTitle)) {
                    alertTitle = activity.getString(2131821175);
                }
                View alertCard = activity.createCard(alertTitle, details, new CloudDetailCardBuilder(2, activity, alert));
                alertCard.setOnClickListener(new MenuActionListener(activity, dialog, alert, selectedHost));
                linearLayout.addView(alertCard);
            }
        }
        // When a host was found but has no matching detail, a hint replaces the requests and
        // activity sections.
        if (detail == null && host != null) {
            String emptyText = activity.getString(2131821163);
            TextView emptyHint = activity.createHintView(emptyText);
            emptyHint.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(emptyHint);
        } else if (selectedHost != null) {
            if (!incomingRequests.isEmpty() || !outgoingRequests.isEmpty()) {
                String requestsTitle = activity.getString(2131821174);
                TextView requestsHeader = activity.createHintView(requestsTitle);
                requestsHeader.setPadding(0, activity.dpToPx(12), 0, 0);
                linearLayout.addView(requestsHeader);
            }
            if (!incomingRequests.isEmpty()) {
                TextView incomingHeader = activity.createHintView(activity.getString(2131821169, Integer.valueOf(incomingRequests.size())));
                incomingHeader.setPadding(0, activity.dpToPx(10), 0, 0);
                linearLayout.addView(incomingHeader);
                Iterator incomingIterator = incomingRequests.iterator();
                while (incomingIterator.hasNext()) {
                    NodeLinkRequestItem request = (NodeLinkRequestItem) incomingIterator.next();
                    View requestCard = activity.requestCard(request, selectedHost, linearLayout, null, new DismissDialogAction(dialog, 3));
                    requestCard.setOnClickListener(new NotificationClickListener(activity, dialog, selectedHost, request, 0));
                    linearLayout.addView(requestCard);
                }
            }
            if (!outgoingRequests.isEmpty()) {
                TextView outgoingHeader = activity.createHintView(activity.getString(2131821173, Integer.valueOf(outgoingRequests.size())));
                outgoingHeader.setPadding(0, activity.dpToPx(12), 0, 0);
                linearLayout.addView(outgoingHeader);
                Iterator outgoingIterator = outgoingRequests.iterator();
                while (outgoingIterator.hasNext()) {
                    NodeLinkRequestItem request = (NodeLinkRequestItem) outgoingIterator.next();
                    View requestCard = activity.requestCard(request, selectedHost, linearLayout, null, new DismissDialogAction(dialog, 4));
                    requestCard.setOnClickListener(new NotificationClickListener(activity, dialog, selectedHost, request, 1));
                    linearLayout.addView(requestCard);
                }
            }
            String activityTitle = activity.getString(2131821162);
            TextView activityHeader = activity.createHintView(activityTitle);
            activityHeader.setPadding(0, activity.dpToPx(12), 0, 0);
            linearLayout.addView(activityHeader);
            if (recentEvents.isEmpty()) {
                String noActivityText = activity.getString(2131821161);
                linearLayout.addView(activity.createHintView(noActivityText));
            } else {
                Iterator eventIterator = recentEvents.iterator();
                while (eventIterator.hasNext()) {
                    CloudNodeActivityEvent event = (CloudNodeActivityEvent) eventIterator.next();
                    View eventCard = activity.buildEventCard(event);
                    eventCard.setOnClickListener(new MenuActionListener(activity, dialog, selectedHost, event));
                    linearLayout.addView(eventCard);
                }
            }
        }
        // The action buttons are shown only when there is a host.
        if (selectedHost != null) {
            LinearLayout buttonRow = new LinearLayout(activity);
            buttonRow.setOrientation(0);
            buttonRow.setPadding(0, activity.dpToPx(16), 0, 0);
            View firstButton = Logger.createButton(activity, 2131821164, "getString(...)", false);
            firstButton.setOnClickListener(new ItemActionListener(activity, dialog, selectedHost, 1));
            buttonRow.addView(firstButton);
            String secondText = activity.getString(2131821165);
            View secondButton = activity.createBadge(secondText, false);
            secondButton.setOnClickListener(new ItemActionListener(activity, dialog, selectedHost, 4));
            buttonRow.addView(secondButton);
            linearLayout.addView(buttonRow);
        }
        View closeButton = Logger.createButton(activity, 2131820654, "getString(...)", true);
        closeButton.setOnClickListener(new DismissClickListener(dialog, 1));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = activity.dpToPx(16);
        closeButton.setLayoutParams(layoutParams);
        linearLayout.addView(closeButton);
        dialog.setContentView(scrollView);
        dialog.show();
    }

    /**
     * Bit 4 of mask drops baseUrl and bit 8 drops token, so mask 12 passes both as null. The host
     * id is always null.
     */
    public static void showSectionPanelDefaults(MainActivity activity, CloudHostSummary cloudHostSummary, SettingsSection settingsSection, String baseUrl, String token, int mask) {
        showSectionPanel(activity, cloudHostSummary, settingsSection, (mask & 4) != 0 ? null : baseUrl, (mask & 8) != 0 ? null : token, null);
    }

    /**
     * The target section is checked first, matched in Spanish or English after trimming and
     * lowercasing. The target action is checked next. Anything else goes to NOTIFICATIONS.
     */
    public static final SettingsSection parseSection(CloudAlertSummary alert) {
        CloudAlertTargetSummary target = alert.target;
        String section;
        String lowerSection;
        if (target != null && (section = target.section) != null) {
            lowerSection = StringUtilsKt.trim(section).toString().toLowerCase(Locale.ROOT);
        } else {
            lowerSection = null;
        }
        if (lowerSection != null) {
            switch (lowerSection) {
                case "politicas":
                    return SettingsSection.POLICIES;
                case "red":
                    return SettingsSection.NETWORK;
                case "policies":
                    return SettingsSection.POLICIES;
                case "sesiones":
                    return SettingsSection.SESSIONS;
                case "sessions":
                    return SettingsSection.SESSIONS;
                case "network":
                    return SettingsSection.NETWORK;
                default:
                    break;
            }
        }
        String lowerAction = null;
        if (target != null) {
            String action = target.action;
            if (action != null) {
                lowerAction = StringUtilsKt.trim(action).toString().toLowerCase(Locale.ROOT);
            }
        }
        if (lowerAction != null && (lowerAction.equals("policies") || lowerAction.equals("configure") || lowerAction.equals("policy"))) {
            return SettingsSection.POLICIES;
        }
        return SettingsSection.NOTIFICATIONS;
    }

    /**
     * Returns the first host, in list order, whose node id equals the stored cloud host id or
     * whose non-blank client id equals this client's id. It also rewrites the stored identity
     * through getHostIdentity.
     */
    public static final CloudHostSummary findCurrentHost(MainActivity activity) {
        String cloudHostId = getHostIdentity(activity).cloudHostId;
        String trimmedId = null;
        if (cloudHostId != null) {
            trimmedId = StringUtilsKt.trim(cloudHostId).toString();
            if (trimmedId.length() == 0) {
                trimmedId = null;
            }
        }
        String clientId = activity.clientId();
        Iterator it = activity.hostList.iterator();
        while (it.hasNext()) {
            CloudHostSummary cloudHostSummary = (CloudHostSummary) it.next();
            if (Intrinsics.areEqual(MainActivity.getNodeId(cloudHostSummary), trimmedId)) {
                return cloudHostSummary;
            }
            String hostClientId = cloudHostSummary.clientId;
            if (hostClientId != null && !StringUtilsKt.isBlank(hostClientId) && hostClientId.equals(clientId)) {
                return cloudHostSummary;
            }
        }
        return null;
    }

    /**
     * Candidate ids in priority order are: the target node id (or the alert node id when the
     * target has none), the alert node id, then the host id. They are trimmed, and empty and
     * duplicate ids are dropped. Candidate order beats list order: the first candidate matching
     * any host wins.
     */
    public static final CloudHostSummary findHostForAlert(MainActivity activity, CloudAlertSummary alert) {
        CloudAlertTargetSummary target = alert.target;
        String alertNodeId = alert.nodeId;
        String targetNodeId;
        if (target == null || (targetNodeId = target.nodeId) == null) {
            targetNodeId = alertNodeId;
        }
        ArrayList candidates = ArrayUtils.filterNotNull(new String[]{targetNodeId, alertNodeId, alert.hostId});
        ArrayList trimmedCandidates = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(candidates));
        for (String candidate : (ArrayList<String>) candidates) {
            trimmedCandidates.add(StringUtilsKt.trim(candidate).toString());
        }
        ArrayList nonEmptyCandidates = new ArrayList<>();
        for (Object candidate : trimmedCandidates) {
            if (((String) candidate).length() > 0) {
                nonEmptyCandidates.add(candidate);
            }
        }
        Iterator it = CollectionsKt2.distinct(nonEmptyCandidates).iterator();
        while (it.hasNext()) {
            String candidateId = (String) it.next();
            Iterator it2 = activity.hostList.iterator();
            while (it2.hasNext()) {
                CloudHostSummary cloudHostSummary = (CloudHostSummary) it2.next();
                if (Intrinsics.areEqual(MainActivity.getNodeId(cloudHostSummary), candidateId)) {
                    return cloudHostSummary;
                }
            }
        }
        return null;
    }

    /**
     * Built only when signed in, with no matching host and no stored cloud host id. Its id is
     * "zombie:" plus the client id.
     */
    public static final CloudHostSummary createZombieHost(MainActivity activity) {
        AuthSession session = activity.getAuthSessionStore().getSession();
        if (session == null || findCurrentHost(activity) != null) {
            return null;
        }
        String cloudHostId = getHostIdentity(activity).cloudHostId;
        if (cloudHostId != null && !StringUtilsKt.isBlank(cloudHostId)) {
            return null;
        }
        String zombieId = Logger.concat("zombie:", activity.clientId());
        String model = Build.MODEL;
        String deviceName = model != null ? StringUtilsKt.isBlank(model) ? "Android" : model : "Android";
        String clientId = activity.clientId();
        return new CloudHostSummary(zombieId, zombieId, deviceName, session.email, "zombie", "zombie", true, clientId, null, 536868608);
    }

    /**
     * PROMOTE_NODE when the host is promotable, otherwise STOP when its session is active,
     * otherwise EMIT, which also covers having no host.
     */
    public static final NodeAction resolveAction(MainActivity activity) {
        CloudHostSummary resolvedHost = resolveHost(activity);
        String nodeId = resolvedHost != null ? MainActivity.getNodeId(resolvedHost) : null;
        return (resolvedHost == null || !MainActivity.isPromotable(resolvedHost)) ? (resolvedHost == null || !MainActivity.isSessionActive(resolvedHost, nodeId)) ? NodeAction.EMIT : NodeAction.STOP : NodeAction.PROMOTE_NODE;
    }

    /**
     * The five string keys are required and throw JSONException when missing. An absent or empty
     * displayName becomes null.
     */
    public static AuthSession parseAuthSession(JSONObject object) throws JSONException {
        String backendUrl = object.getString("backendUrl");
        String accessToken = object.getString("accessToken");
        String refreshToken = object.getString("refreshToken");
        String userId = object.getString("userId");
        String email = object.getString("email");
        String displayName = object.optString("displayName", "");
        return new AuthSession(backendUrl, accessToken, refreshToken, userId, email, displayName.length() == 0 ? null : displayName);
    }

    public static final void setBackDispatcherOwner(View view, BackDispatcherOwner owner) {
        view.setTag(2131231587, owner);
    }

    /**
     * The cursor starts at the end of the current name, and input is limited to 120 characters.
     */
    public static final void showHostRenameDialog(MainActivity activity, CloudHostSummary cloudHostSummary) {
        EditText editText = new EditText(activity);
        editText.setText(cloudHostSummary.name);
        editText.setSelection(editText.getText().length());
        editText.setHint(activity.getString(2131821419));
        editText.setInputType(16385);
        editText.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(120)});
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity, 2131886776);
        alertDialogBuilder.setTitle(2131821420);
        alertDialogBuilder.setMessage(2131821418);
        ((DialogParams) alertDialogBuilder.params).customView = editText;
        alertDialogBuilder.setNegativeButton(2131820641, null);
        alertDialogBuilder.setPositiveButton(2131821417, new ConfirmDialogListener(editText, activity, cloudHostSummary));
        alertDialogBuilder.show();
    }

    /**
     * Any value other than "start" gets the stop texts. The value is passed on to the confirm
     * listener.
     */
    public static final void showConfirmDialog(MainActivity activity, String str) {
        boolean isStart = str.equals("start");
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity, 2131886776);
        alertDialogBuilder.setTitle(isStart ? 2131820996 : 2131820998);
        alertDialogBuilder.setMessage(isStart ? 2131820995 : 2131820997);
        alertDialogBuilder.setNegativeButton(2131820641, null);
        alertDialogBuilder.setPositiveButton(isStart ? 2131821227 : 2131821231, new TokenActionListener(3, activity, str));
        alertDialogBuilder.show();
    }

    /**
     * The Uri is stored as a string, which getDeepLink parses back. A null Uri leaves any existing
     * extra untouched.
     */
    public static final void putDeepLink(Intent intent, Uri uri) {
        if (uri == null) {
            return;
        }
        intent.putExtra("pending_deep_link", uri.toString());
    }

    /**
     * Null when the extra is absent.
     */
    public static final Uri getDeepLink(Intent intent) {
        String stringExtra = intent.getStringExtra("pending_deep_link");
        if (stringExtra != null) {
            return Uri.parse(stringExtra);
        }
        return null;
    }

    /**
     * Always mutates the drawable before tinting. A null or non-stateful list is applied as it is,
     * so a null list clears the tint. The image is set again only when mutate() produced a
     * different instance.
     */
    public static void tintIconButton(TextInputLayout textInputLayout, CheckableImageButton checkableImageButton, ColorStateList colorStateList, PorterDuff.Mode mode) {
        Drawable drawable = checkableImageButton.getDrawable();
        if (drawable != null) {
            drawable = drawable.mutate();
            if (colorStateList == null || !colorStateList.isStateful()) {
                drawable.setTintList(colorStateList);
            } else {
                int[] drawableState = textInputLayout.getDrawableState();
                int[] buttonDrawableState = checkableImageButton.getDrawableState();
                int length = drawableState.length;
                int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + buttonDrawableState.length);
                System.arraycopy(buttonDrawableState, 0, mergedState, length, buttonDrawableState.length);
                drawable.setTintList(ColorStateList.valueOf(colorStateList.getColorForState(mergedState, colorStateList.getDefaultColor())));
            }
            if (mode != null) {
                drawable.setTintMode(mode);
            }
        }
        if (checkableImageButton.getDrawable() != drawable) {
            checkableImageButton.setImageDrawable(drawable);
        }
    }
}
