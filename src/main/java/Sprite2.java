/**
 * An overlay (GameScreen keeps ten in menuItems, counted by fadeAlpha). The code only allocates
 * and clears the array; it reads no member.
 */
public final class Sprite2 {
}
