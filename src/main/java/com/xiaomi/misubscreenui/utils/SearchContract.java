package com.xiaomi.misubscreenui.utils;

/**
 * Column names of the settings search rows served by SettingsSearchProvider.
 */
public final class SearchContract {
    public static final String[] SEARCH_RESULT_COLUMNS = {
            "title", "intentAction", "intentTargetPackage", "intentTargetClass"
    };

    private SearchContract() {
    }
}
