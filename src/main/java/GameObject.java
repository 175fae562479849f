/**
 * Common state for game entities: position, box size, health, animation frame and draw offsets.
 */
public abstract class GameObject
{
    public byte state;
    public byte facing;
    public int x;
    public int y;
    public int boxWidth;
    public int boxHeight;
    public int speed;
    public int hitPoints;
    public int maxHitPoints;
    public short frameWidth;
    public short frameHeight;
    public boolean dead;
    public byte animFrame;
    public int timer;
    byte layer;
    public byte flags;
    int offsetX;
    int offsetY;
}
