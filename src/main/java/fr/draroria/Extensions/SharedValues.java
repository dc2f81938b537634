package fr.draroria.Extensions;

/**
 * Values shared between a touch handler and the screen it moves.
 */
public class SharedValues {
    // Vertical grab offset (touch rawY minus the view's Y) taken on ACTION_DOWN.
    public static float dY;
}
