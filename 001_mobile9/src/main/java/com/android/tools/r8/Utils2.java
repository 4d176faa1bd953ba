/*
 * Static helpers: arithmetic scaling, string joining with presized StringBuilders, log wrappers,
 * and small routines that fill a Bundle, List or Map using ScreenSize, App and Gson. Most only
 * wrap one or two library calls.
 */
package com.android.tools.r8;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile9.common.ScreenSize;
import mobile9.core.App;

public class Utils2 {
    public static float scaleOffset(float value, float base, float scale, float offset) {
        // Shifts by base, scales, then offsets; e.g. value 10, base 4, scale 2, offset 1 gives 13.
        return ((value - base) * scale) + offset;
    }

    public static int scaleInt(int value, int multiplier, int divisor, int offset) {
        // Multiplies before the integer division, which truncates toward zero; e.g. 7*3/2+1 = 10+1
        // = 11. A divisor of zero throws ArithmeticException.
        return value * multiplier / divisor + offset;
    }

    public static int lengthPlus(Object value, int extra) {
        // String.valueOf turns null into "null", so a null value with extra 2 gives 6.
        return String.valueOf(value).length() + extra;
    }

    public static View inflateView(ViewGroup parent, int layoutId, ViewGroup container, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, container, attachToRoot);
    }
    public static String concatStrInt(int capacity, String text, int number) {
        // Capacity only presizes the builder, which still grows as needed; a negative capacity
        // throws NegativeArraySizeException.
        return new StringBuilder(capacity).append(text).append(number).toString();
    }

    public static String concatStrIntStrInt(int capacity, String text, int number, String text1, int number1) {
        return new StringBuilder(capacity).append(text).append(number).append(text1).append(number1).toString();
    }

    public static String concatStrStr(int capacity, String left, String right) {
        return new StringBuilder(capacity).append(left).append(right).toString();
    }

    public static String concatThreeStr(int capacity, String first, String second, String third) {
        return new StringBuilder(capacity).append(first).append(second).append(third).toString();
    }

    public static String concatFourStr(int capacity, String first, String second, String third, String fourth) {
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth).toString();
    }

    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        // Appends to the caller's builder, so the builder keeps the added text; the returned
        // string holds the whole builder content.
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    public static String concatInt(String prefix, int value) {
        // A null prefix or value is written as the text "null".
        return prefix + value;
    }

    public static String concatLong(String prefix, long value) {
        return prefix + value;
    }

    public static String concatObject(String prefix, Object value) {
        return prefix + value;
    }

    public static String concatObjectSuffix(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendObjectAndSuffix(StringBuilder builder, Object value, String suffix) {
        // Mutates the passed builder and returns its full content, not just the appended part.
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static java.lang.StringBuilder startBuilder(String first) {
        return new StringBuilder().append(first);
    }

    public static java.util.ArrayList listOfPair(Object first, Object second) {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(first);
        list.add(second);
        return list;
    }
    public static void putScreenSize(int dimenRes, int size, Map map, Object key) {
        // The dimension resource is converted to dp by ScreenSize, formatted together with size,
        // and stored under key.
        map.put(key, ScreenSize.formatImageSize(size, ScreenSize.dimenToDp(dimenRes)));
    }

    public static void logIllegalState(IllegalStateException e, String screen, String action) {
        // The error event is logged with the exception message before App.restart() is called.
        ScreenSize.logErrorEvent(screen, action, e.getMessage());
        App.restart();
    }
    public static void putJsonBundle(Object value, Type type, Bundle bundle, String key) {
        // Passing the explicit Type lets Gson serialize generic values using their declared type
        // parameters.
        bundle.putString(key, App.getGson().toJson(value, type));
    }
    public static void logWarnInt(String suffix, int value, String tag) {
        // The third argument is the log tag; the message is suffix followed by value.
        android.util.Log.w(tag, suffix + value);
    }
    public static void addScreenSizeToList(String pkgOrSize, String token, List list) {
        // The resource name is built by joining the two strings before the lookup.
        list.add(ScreenSize.getStringByName(pkgOrSize + token));
    }

    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static StringBuilder buildStringFour(int capacity, String first, String second, String third, String fourth) {
        // Returns the builder itself rather than a string so the caller can keep appending.
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth);
    }
    public static java.lang.StringBuilder buildPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
    public static void logVerbose(String tag, Object value, String msg) {
        // msg is used as the log tag and tag+value as the message.
        Log.v(msg, tag + value);
    }
    public static void logWarn(String pkg, String token, String msg) {
        // msg is used as the log tag; the message is pkg followed by token.
        Log.w(msg, pkg + token);
    }

    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
