// Stand-in for software.bernie.geckolib.cache.object.GeoBone: the plain bone behind CoreGeoBone; fields only, no geometry.
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Only stores what is set on it; GeckoLib's GeoBone also has getters, pivot, scale, cubes and
 * child bones.
 */
public class GeoBone implements CoreGeoBone {

    private final String name;
    private boolean hidden;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float posY;

    public GeoBone(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void setRotX(float value) {
        this.rotX = value;
    }

    @Override
    public void setRotY(float value) {
        this.rotY = value;
    }

    @Override
    public void setRotZ(float value) {
        this.rotZ = value;
    }

    @Override
    public void setPosY(float value) {
        this.posY = value;
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
