/**
 * An overlay (GameScreen keeps ten in overlaySlots, counted by overlayCount). The code only allocates
 * and clears the array; it reads no member.
 */
public final class Overlay {
}
