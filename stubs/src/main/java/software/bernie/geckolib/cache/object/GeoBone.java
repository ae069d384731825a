// Stand-in for software.bernie.geckolib.cache.object.GeoBone: the plain bone behind CoreGeoBone; fields only, no geometry.
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {

    private final String name;
    private boolean hidden;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float posX;
    private float posY;
    private float posZ;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;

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
    public float getRotX() {
        return rotX;
    }

    @Override
    public float getRotY() {
        return rotY;
    }

    @Override
    public float getRotZ() {
        return rotZ;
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
    public float getPosX() {
        return posX;
    }

    @Override
    public float getPosY() {
        return posY;
    }

    @Override
    public float getPosZ() {
        return posZ;
    }

    @Override
    public void setPosX(float value) {
        this.posX = value;
    }

    @Override
    public void setPosY(float value) {
        this.posY = value;
    }

    @Override
    public void setPosZ(float value) {
        this.posZ = value;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    @Override
    public float getScaleZ() {
        return scaleZ;
    }

    @Override
    public void setScaleX(float value) {
        this.scaleX = value;
    }

    @Override
    public void setScaleY(float value) {
        this.scaleY = value;
    }

    @Override
    public void setScaleZ(float value) {
        this.scaleZ = value;
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
