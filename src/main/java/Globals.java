/**
 * State shared across the game loop.
 */
public final class Globals
{
	// Time of the last frame, stamped by the game each frame; the canvas measures from it.
	public static long lastTick;
}
