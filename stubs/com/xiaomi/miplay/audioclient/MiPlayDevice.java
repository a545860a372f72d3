// Stand-in for the casting SDK's plain device record (only named as a type by the callers).
package com.xiaomi.miplay.audioclient;

public class MiPlayDevice {
}
