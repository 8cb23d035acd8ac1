/*
 * Reports a pen device's type from InputDevice.isExternal: 0 for a null device, 2 for an external
 * device, 1 otherwise.
 */
package org.libsdl.app;

import android.view.InputDevice;

class SDLGenericMotionListener_API29 extends SDLGenericMotionListener_API26
{
    public SDLGenericMotionListener_API29()
    {
    }

    /* API 29 */
    @Override
    public int getPenDeviceType(InputDevice inputDevice)
    {
        if (inputDevice == null) {
            return 0; // no device
        }
        return inputDevice.isExternal() ? 2 : 1; // 2 = external, 1 = internal
    }
}
