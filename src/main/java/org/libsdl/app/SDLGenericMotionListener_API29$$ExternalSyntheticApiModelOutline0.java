/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package org.libsdl.app;

public abstract class SDLGenericMotionListener_API29$$ExternalSyntheticApiModelOutline0 {
}
