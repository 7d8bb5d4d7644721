/*
 * Static helpers shared across the app, with many names over a few bodies: the toast methods
 * resolve a string resource, formatted or not, and show it; the hash steps fold one value into an
 * accumulator; the finish steps close a StringBuilder into its result string; the log methods join
 * prefix and message under a tag; and the float step computes (a - b) * f + c. The badge helpers
 * turn a string resource into a TextView through MainActivity.createBadge. No state is shared
 * between calls.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaza.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * The small helpers that the app's classes share: toasts from string resources, the hash and
 * toString steps of the data classes, log lines, and the float easing of the views.
 */
public final class UiUtils {
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private UiUtils() {
    }

    // ---- toast of a string resource
    public static void toast(Context res, int resId, Context ctx, int duration) {
        // The string is resolved through res but the toast is shown on ctx; the two may be
        // different contexts.
        Toast.makeText(ctx, res.getString(resId), duration).show();
    }

    public static void showToast(Context res, int resId, Context ctx, int duration) {
        toast(res, resId, ctx, duration);
    }

    public static void showMessage(Context res, int resId, Context ctx, int duration) {
        toast(res, resId, ctx, duration);
    }

    // ---- toast of a formatted string resource
    public static void toastFormatted(Context res, int resId, Object[] args, Context ctx, int duration) {
        // args fill the format placeholders of the resource string; with too few args for them,
        // getString throws a formatting exception.
        Toast.makeText(ctx, res.getString(resId, args), duration).show();
    }

    public static void showToast(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    public static void showMessage(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    public static void showFormattedToast(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    public static void showFormattedMessage(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    public static void showText(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    public static void show(Context res, int resId, Object[] args, Context ctx, int duration) {
        toastFormatted(res, resId, args, ctx, duration);
    }

    // ---- hash steps: (acc + hash(v)) * m
    public static int hashStr(String s, int acc, int m) {
        // A null string adds 0. Example: hashStr("ab", 7, 31) is (7 + "ab".hashCode()) * 31;
        // hashStr(null, 7, 31) is 217. int arithmetic wraps silently on overflow, as a hash
        // expects.
        return (acc + (s == null ? 0 : s.hashCode())) * m;
    }

    public static int hashInt(int v, int acc, int m) {
        // Integer.hashCode(v) is v itself, so hashInt(5, 0, 31) is (0 + 5) * 31 = 155.
        return (acc + Integer.hashCode(v)) * m;
    }

    public static int hashBool(int acc, int m, boolean b) {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so hashBool(0, 31, true) is
        // 38161. The flag is the last parameter here, unlike the string and int steps.
        return (acc + Boolean.hashCode(b)) * m;
    }

    public static int hashCombine(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int hashCombine(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int combineHash(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int combineHash(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int hashCombineString(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int mixHash(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int hashAdd(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int hashString(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int mixStringHash(String s, int acc, int m) {
        return hashStr(s, acc, m);
    }

    public static int hashCombineInt(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int mixIntHash(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int mixInt(int v, int acc, int m) {
        return hashInt(v, acc, m);
    }

    public static int hashCombineBoolean(int acc, int m, boolean b) {
        return hashBool(acc, m, b);
    }

    public static int hashAddBoolean(int acc, int m, boolean b) {
        return hashBool(acc, m, b);
    }

    public static int hashWithFlag(int acc, int m, boolean b) {
        return hashBool(acc, m, b);
    }

    public static int mixBoolean(int acc, int m, boolean b) {
        return hashBool(acc, m, b);
    }

    public static int mixBooleanHash(int acc, int m, boolean b) {
        return hashBool(acc, m, b);
    }

    // ---- toString steps
    public static String finish(StringBuilder sb, String v, String suffix) {
        // Appends to and so changes sb itself, then returns its whole content; for example "X(id="
        // with "a1" and ")" gives "X(id=a1)".
        return sb.append(v).append(suffix).toString();
    }

    public static String finish(StringBuilder sb, int v, String suffix) {
        return sb.append(v).append(suffix).toString();
    }

    public static String finishString(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String appendWithSuffix(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String appendAndBuild(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String appendValue(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String joinWithSuffix(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String appendAndClose(StringBuilder sb, String v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String appendIntAndClose(StringBuilder sb, int v, String suffix) {
        return finish(sb, v, suffix);
    }

    public static String concat(String a, String b) {
        // Plain Java concatenation, so a null on either side appears as the text "null".
        return a + b;
    }

    // ---- log lines: prefix + message under a tag
    public static void log(String prefix, String msg, String tag) {
        Log.i(tag, prefix + msg);
    }

    public static void logMessage(String prefix, String msg, String tag) {
        Log.i(tag, prefix + msg);
    }

    public static void logWarning(String prefix, String msg, String tag) {
        Log.w(tag, prefix + msg);
    }

    public static void warn(String prefix, String msg, String tag) {
        Log.w(tag, prefix + msg);
    }

    public static void logError(String prefix, String msg, String tag) {
        Log.e(tag, prefix + msg);
    }

    // ---- easing: (a - b) * f + c
    public static float lerp4(float a, float b, float f, float c) {
        // Example: a 10, b 4, f 0.5, c 2 gives 6 * 0.5 + 2 = 5. With c equal to b, f 0 yields b
        // and f 1 yields a.
        return (a - b) * f + c;
    }

    public static float interpolate(float a, float b, float f, float c) {
        return lerp4(a, b, f, c);
    }

    public static float resist(float a, float b, float f, float c) {
        return lerp4(a, b, f, c);
    }

    public static double toDouble(long x) {
        // Widening a long to double; values beyond 2^53 in size lose their lowest digits.
        return x;
    }

    // ---- badge from a string resource: a.createBadge(a.getString(resId), flag)
    public static TextView badge(MainActivity a, int resId, String exprName, boolean flag) {
        String s = a.getString(resId);
        // Fails with a NullPointerException that names exprName if getString returned null, before
        // createBadge is reached.
        Intrinsics.checkNotNullExpressionValue(s, exprName);
        return a.createBadge(s, flag);
    }

    public static TextView createButton(MainActivity a, int resId, String exprName, boolean flag) {
        return badge(a, resId, exprName, flag);
    }

    public static TextView actionButton(MainActivity a, int resId, String exprName, boolean flag) {
        return badge(a, resId, exprName, flag);
    }

    public static TextView createTextView(MainActivity a, int resId, String exprName, boolean flag) {
        return badge(a, resId, exprName, flag);
    }

    public static TextView createActionButton(MainActivity a, int resId, String exprName, boolean flag) {
        return badge(a, resId, exprName, flag);
    }
}
