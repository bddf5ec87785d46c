/**
 * A focus widget of GameScreen's scene (GameScreen.sprites): a button or slot placed on screen by an
 * anchor and an offset, drawn by drawWidgets and navigated by handleNavigation. GameScreen.layoutOptionSlots
 * creates them and sets every field it needs, so no field has an initializer here.
 */
class Sprite {
    // Identity: id is what findSpriteById and the event handlers compare (0 = the centre slot,
    // 0x10000000..0x10000002 = touch Yes/No/Back); kind selects the drawing in drawWidgets (0 = slot
    // sprite) and 1 marks a slider that takes left/right keys.
    int id;
    int kind;
    int index;
    int parent;
    int layer;

    // Placement: anchor bits 4/0x10 (left/centre, else right) and 1/0x20 (top/centre, else bottom)
    // say how anchorX/anchorY read offsetX/offsetY; centerX/centerY are the centre given at creation.
    int anchor;
    /**
     * The same offset lands differently under each anchor bit: it counts from the left, centre or
     * right edge.
     */
    int offsetX;
    int offsetY;
    int centerX;
    int centerY;
    int width;
    int height;

    // flags bit 1: event 1 (activate) runs the sprite's action.
    int flags;

    // Last event received and its time; eventTimes[event - 1] holds the time of each event
    // (int[12], Integer.MIN_VALUE = never).
    int state;
    int stateTime;
    /**
     * Events are numbered from 1, so event 12 fills the last slot. An event 0 would index -1 and
     * throw.
     */
    int[] eventTimes;

    String label;
    int[] values;

    boolean dirty;
    boolean visible;
    boolean enabled;
    boolean solid;
    boolean focusable;
    // Fixed on screen: not moved by the camera, clipped to the whole screen.
    boolean fixedPosition;
}
