package com.mivorio.dev540217.app741831;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme an attr such as R.attr.toolbar_theme names, or 0.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text and icons in the themed context.
     */
    static int getControlColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of an indicator that is off: the control colour at half its opacity.
     */
    static int getIndicatorColor(Context themed, int controlColor) {
        return (controlColor & 0x00ffffff) | ((controlColor >>> 25) << 24);
    }

    /**
     * The colour an attr names, directly or through a colour resource (its default colour for a
     * state list); 0 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }
}
