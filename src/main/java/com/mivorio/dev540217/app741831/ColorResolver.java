package com.mivorio.dev540217.app741831;

import android.content.Context;

final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * What a screen shares when it has no track to name: the app's name. index is the selected
     * list entry, and no screen selects one (-1).
     */
    static String resolve(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
