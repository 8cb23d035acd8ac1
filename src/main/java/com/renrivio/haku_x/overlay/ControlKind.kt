package com.renrivio.haku_x.overlay

/** How a control looks and reacts; [ControlPainter] and [ControlSkin] draw by kind. */
enum class ControlKind { FACE, GEM, CLICK, MENU, PILL, STICK, DPAD, TRIGGER }
