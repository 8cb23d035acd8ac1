package com.renrivio.haku_x.data

/**
 * The inputs of an Xbox pad that a controller profile binds. The names are stored as the keys of
 * saved profiles, so they must not change.
 */
enum class XInput(val stick: Boolean = false) {
    A, B, X, Y, BLACK, WHITE,
    START, BACK, LTHUMB, RTHUMB,
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
    LT, RT,
    LS_X(true), LS_Y(true), RS_X(true), RS_Y(true),
}
