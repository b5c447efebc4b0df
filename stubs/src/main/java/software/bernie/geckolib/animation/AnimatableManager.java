// Stand-in for GeckoLib's AnimatableManager: the controllers an animatable registered, by name.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

public final class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public Collection<AnimationController<?>> getAnimationControllers() {
        return controllers.values();
    }

    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers;

        private ControllerRegistrar(Map<String, AnimationController<?>> controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.put(controller.getName(), controller);
            return this;
        }
    }
}
