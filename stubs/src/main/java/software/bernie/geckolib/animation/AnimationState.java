// Stand-in for GeckoLib's AnimationState: what a controller's handler sees and sets for one evaluation.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public final class AnimationState<T extends GeoAnimatable> {
    private final AnimationController<?> controller;

    AnimationState(AnimationController<?> controller) {
        this.controller = controller;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
