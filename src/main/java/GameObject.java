/**
 * Common state for game entities: position, box size, draw offsets, health, facing and speed.
 */
public abstract class GameObject
{
    public byte state;
    public byte nextState;
    public int x;
    public int y;
    public int boxWidth;
    public int boxHeight;
    public int rightOffset;
    public int leftOffset;
    public int bottomOffset;
    public short health;
    public short maxHealth;
    public boolean facingLeft;
    public byte speed;
    public int timer;
    byte invulnerableTicks;
    public byte type;
    int offsetX;
    int offsetY;
}
