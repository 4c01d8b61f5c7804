/**
 * What the device can do.
 */
public final class Config
{
    /** True until GameView.initLabels asks the device whether it can vibrate */
    public static boolean vibrationAvailable = true;
}
