/**
 * Global switch, on by default; no use of it appears here.
 */
public abstract class Flags
	{
	public static boolean enabled = true;
	}
