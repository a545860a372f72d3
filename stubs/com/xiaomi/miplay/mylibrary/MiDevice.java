// Stand-in for the casting library's device handle (only named as a type by the callers).
package com.xiaomi.miplay.mylibrary;

public class MiDevice {
}
