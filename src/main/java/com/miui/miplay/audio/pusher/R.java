package com.miui.miplay.audio.pusher;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f11002d;
        public static final int miplay_service_timeout_toast = 0x7f11010f;

        private string() {
        }
    }
}
