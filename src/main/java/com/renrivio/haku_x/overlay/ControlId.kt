package com.renrivio.haku_x.overlay

/**
 * Every control of the touch pad. The names are the keys of the saved layout
 * (overlay_layout.json), so they must not change. [label] is drawn on the control,
 * [title] names it in the editor bar.
 */
enum class ControlId(val kind: ControlKind, val label: String, val title: String) {
    A(ControlKind.FACE, "A", "A"),
    B(ControlKind.FACE, "B", "B"),
    X(ControlKind.FACE, "X", "X"),
    Y(ControlKind.FACE, "Y", "Y"),
    WHITE(ControlKind.GEM, "", "White"),
    BLACK(ControlKind.GEM, "", "Black"),
    BACK(ControlKind.PILL, "BACK", "Back"),
    START(ControlKind.PILL, "START", "Start"),
    LEFT_TRIGGER(ControlKind.TRIGGER, "LT", "Left trigger"),
    RIGHT_TRIGGER(ControlKind.TRIGGER, "RT", "Right trigger"),
    LEFT_STICK_CLICK(ControlKind.CLICK, "LS", "Left stick click"),
    RIGHT_STICK_CLICK(ControlKind.CLICK, "RS", "Right stick click"),
    DPAD(ControlKind.DPAD, "", "D-pad"),
    MENU(ControlKind.MENU, "", "Menu"),
    LEFT_STICK(ControlKind.STICK, "", "Left stick"),
    RIGHT_STICK(ControlKind.STICK, "", "Right stick"),
}
