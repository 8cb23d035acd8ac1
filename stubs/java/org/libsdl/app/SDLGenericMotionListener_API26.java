package org.libsdl.app;

import android.view.InputDevice;

/**
 * Stand-in for SDL3's SDLGenericMotionListener_API26 (declared in SDL's SDLControllerManager.java),
 * the base of the project's SDLGenericMotionListener_API29: only the pen device type it overrides.
 */
class SDLGenericMotionListener_API26 {
    /** Before API 29 a pen's kind is not known: 0. */
    int getPenDeviceType(InputDevice penDevice) {
        return 0;
    }
}
