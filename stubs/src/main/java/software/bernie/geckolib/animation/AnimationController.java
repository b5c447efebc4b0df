// Stand-in for GeckoLib's AnimationController: asks its handler which animation plays, each time it is evaluated.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private RawAnimation currentAnimation;

    /** The stand-in draws no blending, so the transition length is not kept. */
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    /** Runs the handler; STOP leaves the controller without an animation. */
    public void process() {
        if (handler.handle(new AnimationState<>(this)) == PlayState.STOP) {
            currentAnimation = null;
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
