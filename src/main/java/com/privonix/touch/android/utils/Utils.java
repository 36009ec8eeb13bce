/*
 * Static helpers used across the app: dp-to-pixel conversion, TimePicker access, switch thumb
 * tinting, soft keyboard control, text matching, quiet stream closing, reflective shallow copies,
 * number and location formatting, view positions, map marker bitmaps, stream volumes and
 * connectivity checks. Methods keep no state of their own, though many read the application
 * context through App.getContext(). The map marker helpers build on getPixelSize, and
 * breakSessionKey writes through GlobalData. Nested classes only group related helpers; no method
 * needs calls in a particular order.
 */
package com.privonix.touch.android.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.FitWindowsViewGroup;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.drawables.DrawableDrawer;
import com.privonix.touch.android.utils.image.ImageUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Converts dp to whole pixels using the display density, truncating toward zero. For example,
     * 0.3 dp at density 2.0 gives 0.6 px, which is raised to 1, while 10.7 px becomes 10.
     */
    public static int getPixelSize(float dipSize) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipSize, App.getContext().getResources().getDisplayMetrics());

        if (px > 0 && px < 1) { //We need to avoid values between 0 and 1 because they are interpreted as having no size and would be rounded to 0
            px = 1;
        }

        return (int) px;
    }

    /**
     * setHour and setMinute exist only from API 23, so older devices use the deprecated setters.
     * The hour is in the 0 to 23 range.
     */
    public static void setTimePickerTime(TimePicker timePicker, int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        else {
            //noinspection deprecation
            timePicker.setCurrentHour(hour);
            //noinspection deprecation
            timePicker.setCurrentMinute(minute);
        }
    }

    /**
     * Get time from TimePicker
     * @return the hours are in `[0]`, the minutes in `[1]`.
     */
    public static int[] getHourAndMinutes(TimePicker timePicker) {
        int [] hourAndMinutes = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourAndMinutes[0] = timePicker.getHour();
            hourAndMinutes[1] = timePicker.getMinute();
        }
        else {
            //noinspection deprecation
            hourAndMinutes[0] = timePicker.getCurrentHour();
            //noinspection deprecation
            hourAndMinutes[1] = timePicker.getCurrentMinute();
        }
        return hourAndMinutes;
    }

    /**
     * Wraps the one switch in a list so it gets the same tinting as setSwitchesState.
     */
    public static void setSwitchState(SwitchCompat switchCompat, boolean isChecked) {
        List<SwitchCompat> oneSwitch = new ArrayList<>();
        oneSwitch.add(switchCompat);
        setSwitchesState(oneSwitch, isChecked);
    }

    /**
     * An empty list is a no-op. Colors are resolved through the first switch's context and shared
     * by all thumbs.
     */
    public static void setSwitchesState(List<SwitchCompat> switchCompats, boolean isChecked) {

        if (switchCompats.size() > 0) {
            ColorStateList buttonList;
            Context context = switchCompats.get(0).getContext();

            // Checked switches get a thumb tint list with one state entry and the gray color;
            // unchecked ones get the white_d color state list resource.
            if (isChecked) {
                int[][] state = new int[1][1];
                state[0][0] = 0;

                int[] color = new int[]{ContextCompat.getColor(context, R.color.gray)};

                buttonList = new ColorStateList(state, color);
            }
            else {
                buttonList = ContextCompat.getColorStateList(context, R.color.white_d);
            }

            for (SwitchCompat switchCompat : switchCompats) {
                switchCompat.setThumbTintList(buttonList);
            }
        }
    }

    /**
     * Below API 26 autofill is not available and nothing is done. Otherwise the view and all its
     * descendants are excluded.
     */
    public static void disableAutoFill(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Hide the keyboard if open
     */
    public static void hideKeyboard(View view) {
        // Hiding works through the view's window token, so it affects the keyboard of the window
        // the view is attached to.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Walks the hierarchy depth first and calls hideKeyboard for each EditText found. Nested
     * ViewGroups are searched recursively.
     */
    public static void hideKeyboardForAllChildren(ViewGroup parentView) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View view = parentView.getChildAt(i);
            if (view instanceof EditText) {
                hideKeyboard(view);
            }
            else if (view instanceof ViewGroup) {
                hideKeyboardForAllChildren((ViewGroup) view);
            }
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    public static class Text {
        public static boolean isEmail(String email) {
            String[] foundEmails = extractRegexMatches(email, "[^@ ]+@[^@\\. ]+\\.[^@\\. ]+");
            if (foundEmails.length != 1) {
                return false;
            }
            return foundEmails[0].equals(email);
        }

        /**
         * Extract portions of a String that match a pattern.
         *
         * @param search String to search in.
         * @param regex Regular-Expression to use for matching.
         * @return An array of all portions in the string that match the regular-expression.
         */
        public static String[] extractRegexMatches(String search, String regex) {
            // The pattern is compiled again on every call. Matches are found left to right without
            // overlap, and input with no match yields an empty array.
            final Pattern pat = Pattern.compile(regex);
            final Matcher matcher = pat.matcher(search);

            final ArrayList<String> matches = new ArrayList<>();
            while (matcher.find()) {
                matches.add(matcher.group());
            }

            String[] result = new String[matches.size()];
            matches.toArray(result);

            return result;
        }
    }

    public static class Toast {
        public static void show(Context context, String text) {
            android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show();
        }

        public static void show(Context context, int textId) {
            android.widget.Toast.makeText(context, textId, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null is ignored and any Throwable from close is swallowed, so callers can use this in
     * cleanup paths without their own try block.
     */
    public static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        }
        catch (Throwable ignore) { }
    }

    public static void closeStream(OutputStream stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        }
        catch (Throwable ignore) { }
    }

    /**
     * Two nulls count as equal and one null as unequal. Otherwise the result comes from
     * objA.equals.
     */
    public static boolean areObjectsEqual(Object objA, Object objB) {
        if (objA == null && objB == null) {
            return true;
        }

        if (objA == null || objB == null) {
            return false;
        }

        return objA.equals(objB);
    }

    /**
     * Makes a shallow copy of a given object by copying all its non-static fields
     *
     * @param obj Object to copy
     * @param <T> Type of object
     *
     * @return A copy of given object
     */
    public static <T> T copyObject(T obj) {
        // The copy has the runtime class of obj, so the class needs a no-argument constructor that
        // newInstance can call. Any failure is rethrown as an Error.
        Class<?> cls = obj.getClass();

        Object copy;
        try  {
            copy = cls.newInstance();
        }
        catch (Throwable e) {
            throw new Error(e);
        }

        // getDeclaredFields lists only fields declared by the runtime class itself, so superclass
        // fields keep their constructor values in the copy. References are copied, not the objects
        // they point to.
        Field[] fields = cls.getDeclaredFields();

        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            // Makes private fields readable and writable for the get and set below.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(obj);
            }
            catch (IllegalAccessException e) {
                throw new Error(e);
            }

            try {
                field.set(copy, value);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            }
        }

        //noinspection unchecked
        return (T) copy;
    }

    /**
     * The do-while counts at least one digit, so 0 gives 1. Division keeps the sign, so -123 gives
     * 3, just as 123 does.
     */
    public static int getNrOfDigits(long number) {
        long value = number;
        int digits = 0;
        do  {
            value /= 10;
            digits++;
        } while (value != 0);
        return digits;
    }

    /**
     * Format phone-number as (xxx) xxx-xxxx
     *
     * @param phone Phone-number as {area code}{number}
     */
    public static String formatPhone(long phone) {
        // The number's decimal text is cut by position. 5551234567 gives "(555) 123-4567", 12345
        // gives "(123) 45" and 12 stays "12".
        String phoneS = phone + "";

        String areaCode = phoneS.length() >= 3 ? "(" + phoneS.substring(0, 3) + ") " : phoneS;

        String middle = "";
        if (phoneS.length() >= 4) {
            if (phoneS.length() >= 6) {
                middle = phoneS.substring(3, 6) + "-";
            }
            else {
                middle = phoneS.substring(3);
            }
        }

        // Everything after the sixth character goes here unchanged, so more than ten digits all
        // land in the last group.
        String rest = phoneS.length() > 6 ? phoneS.substring(6) : "";

        return areaCode + middle + rest;
    }

    /**
     * Array.newInstance creates an array of the given element type, which a generic T[] cannot do
     * directly. Its size matches the list, so toArray fills it in place.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<T> items, Class<T> type) {
        T[] array = (T[]) Array.newInstance(type, items.size());
        items.toArray(array);
        return array;
    }

    public static class Location {
        //2 digits after comma: \u02da (degree symbol)
        private final static String LOCATION_FORMAT = "%.2f\u02da %c  %.2f\u02da %c";

        /**
         * Signs become hemisphere letters and values become absolute. For example, latitude
         * -33.8688 and longitude 151.2093 give "33.87˚ S  151.21˚ E". A value of exactly 0 gets a
         * space instead of a letter.
         */
        public static String getFormattedLocation(android.location.Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            int latitudeMark;
            int longitudeMark;

            if (latitude == 0) {
                latitudeMark = (int) ' ';
            }
            else if (latitude > 0) {
                latitudeMark = (int) 'N';
            }
            else {
                latitude *= -1;
                latitudeMark = (int) 'S';
            }

            if (longitude == 0) {
                longitudeMark = (int) ' ';
            }
            else if (longitude > 0) {
                longitudeMark = (int) 'E';
            }
            else {
                longitude *= -1;
                longitudeMark = (int) 'W';
            }

            // Locale.US keeps the decimal separator a dot whatever the device locale.
            return String.format(Locale.US, LOCATION_FORMAT, latitude, (char)latitudeMark, longitude, (char)longitudeMark);
        }
    }

    public static class Color {
        /**
         * Set alpha of color
         *
         * @param color Color to set alpha
         * @param alpha Value from 0-255
         * @return Color with new alpha
         */
        public static int setAlpha(int color, int alpha) {
            // The low 24 RGB bits are kept and the top byte is replaced. For example, 0xFF336699
            // with alpha 128 gives 0x80336699. Only the low 8 bits of alpha survive the shift.
            return (color & 0x00ffffff) | (alpha << 24);
        }
    }

    public static class ViewUt {
        /**
         * Adds each ancestor ViewGroup's left and top to the view's own offsets. A view at left 10
         * inside a parent at left 20 ends at left 30. Scroll offsets are not taken into account.
         */
        public static Rect getPositionInWindow(View v) {
            Rect result = new Rect();
            result.left = v.getLeft();
            result.top = v.getTop();
            result.right = v.getRight();
            result.bottom = v.getBottom();
            // Width and height are saved first so right and bottom can be rebuilt from the shifted
            // left and top on each step.
            int width = result.width();
            int height = result.height();

            // The loop stops at the first parent that is not a ViewGroup, such as the root of the
            // view hierarchy.
            while (v.getParent() instanceof ViewGroup) {
                v = (View)v.getParent();
                result.left += v.getLeft();
                result.top += v.getTop();
                result.right = result.left + width;
                result.bottom = result.top + height;
            }

            return result;
        }

        /**
         * Returns the outermost ViewGroup ancestor below the first FitWindowsViewGroup, or below
         * the hierarchy root if there is none. The result is null when the direct parent is not a
         * ViewGroup or is a FitWindowsViewGroup.
         */
        public static ViewGroup getTopParent(View v) {
            ViewGroup result = null;
            ViewParent parent = v.getParent();
            while (parent instanceof ViewGroup && !(parent instanceof FitWindowsViewGroup)) {
                result = (ViewGroup)parent;
                parent = parent.getParent();
            }

            return result;
        }
    }

    public static class Map {
        /**
         * Decodes the drawable resource at full size, then scales it with filtering to the dp size
         * converted by getPixelSize.
         */
        public static Bitmap getMarkerIcon(int resourceDrawable, float widthDipsReference, float heightDipsReference) {
            Bitmap markerIcon = BitmapFactory.decodeResource(App.getContext().getResources(), resourceDrawable);
            int markerWidth = Utils.getPixelSize(widthDipsReference);
            int markerHeight = Utils.getPixelSize(heightDipsReference);
            return Bitmap.createScaledBitmap(markerIcon, markerWidth, markerHeight, true);
        }

        public static Bitmap getMarkerIcon(int resourceDrawable) {
            // Default marker size is 29 by 45 dp.
            return getMarkerIcon(resourceDrawable, 29f, 45f);
        }

        /**
         * Inflates the cluster marker layout without a parent, fills it, and passes it to
         * ImageUtils.drawInBitmap to get the bitmap.
         */
        public static Bitmap createMapClusterIcon(Context context, int clusterSize, int resMarker, String clusterText) {
            View mapMarkerBackground = LayoutInflater.from(context).inflate(R.layout.item_cluster_marker, null);
            View spaceView = mapMarkerBackground.findViewById(R.id.spaceView);
            ImageView imvBase = (ImageView)mapMarkerBackground.findViewById(R.id.imv_icon);
            TextView txvCluster = (TextView)mapMarkerBackground.findViewById(R.id.txv_label);

            imvBase.setImageResource(resMarker);
            if (clusterSize > 1) {
                // clusterText is a format string that gets clusterSize as its only argument. For
                // example, "%d" with 12 gives "12".
                String clusterSizeS = String.format(Locale.US, clusterText, clusterSize);

                Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_cluster_label);
                DrawableDrawer dCluster = new DrawableDrawer(d);
                txvCluster.setBackground(dCluster);
                txvCluster.setText(clusterSizeS);

                // The label is shown only for clusters larger than one; spaceView is hidden when
                // it is shown, and otherwise the label itself is hidden.
                spaceView.setVisibility(View.GONE);
            } else {
                txvCluster.setVisibility(View.GONE);
            }

            return ImageUtils.drawInBitmap(mapMarkerBackground);
        }
    }

    public static class DeviceSound {
        /**
         * Returns the stream level as a fraction between its minimum and maximum. From API 28 the
         * real minimum is used, otherwise 0. With min 1, max 7 and current 4, the result is 3 / 6
         * = 0.5.
         */
        private static float getVolume(int stream) {
            AudioManager audioManager = ((AudioManager)App.getContext().getSystemService(Context.AUDIO_SERVICE));
            int max = audioManager.getStreamMaxVolume(stream);
            int min = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                min = audioManager.getStreamMinVolume(stream);
            }
            return (float)(audioManager.getStreamVolume(stream) - min) / (float)(max - min);
        }

        /**
         * Inverse of getVolume, truncating to a whole step. With value 0.5, min 1 and max 7, the
         * new level is 6 × 0.5 + 1 = 4.
         */
        private static void setVolume(AudioManager audioManager, float value, int stream) {
            int max = audioManager.getStreamMaxVolume(stream);
            int min = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                min = audioManager.getStreamMinVolume(stream);
            }
            int currentVolume = audioManager.getStreamVolume(stream);
            int newVolume = (int)((float)(max - min) * value + min);
            // setStreamVolume is called only on a change, and FLAG_SHOW_UI shows the system volume
            // panel each time it is.
            if (currentVolume != newVolume) {
                audioManager.setStreamVolume(stream, newVolume, AudioManager.FLAG_SHOW_UI);
            }
        }

        /**
         * Returns early with no changes unless canChangeVolumes allows it. Alarm, ring and
         * notification levels are then set in that order.
         */
        public static void setVolumes(float alarmVolume, float ringVolume, float notificationVolume) {
            if (!canChangeVolumes()) {
                return;
            }

            AudioManager audioManager = ((AudioManager)App.getContext().getSystemService(Context.AUDIO_SERVICE));
            setVolume(audioManager, alarmVolume, AudioManager.STREAM_ALARM);
            setVolume(audioManager, ringVolume, AudioManager.STREAM_RING);
            setVolume(audioManager, notificationVolume, AudioManager.STREAM_NOTIFICATION);
        }

        public static float getAlarmVolume() {
            return getVolume(AudioManager.STREAM_ALARM);
        }

        public static float getRingVolume() {
            return getVolume(AudioManager.STREAM_RING);
        }

        public static float getNotificationsVolume() {
            return getVolume(AudioManager.STREAM_NOTIFICATION);
        }

        /**
         * From API 23 the answer is whether the app has been granted notification policy access.
         */
        public static boolean canChangeVolumes() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.isNotificationPolicyAccessGranted();
            }
            else { //Android 5.1 and lower have permission to change
                return true;
            }
        }
    }

    /**
     * No active network counts as no connection. Otherwise the active network's connected state is
     * returned.
     */
    public static boolean hasInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        else {
            return networkInfo.isConnected();
        }
    }

    /**
     * Replaces the stored session key with a fixed literal and saves the login data again through
     * GlobalData.
     */
    public static void breakSessionKey() {
        LoginResult data = GlobalData.getInstance().getLoginData();
        data.sessionKey = "lakjdhgjkaldj5456adg545ad3ad4g";
        GlobalData.getInstance().saveLogin(data);
    }
}
