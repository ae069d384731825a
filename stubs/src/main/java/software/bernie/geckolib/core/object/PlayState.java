// Stand-in for software.bernie.geckolib.core.object.PlayState: a controller handler's answer: keep playing or stop.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
