// Stand-in for software.bernie.geckolib.core.animatable.model.CoreGeoBone: a named bone with rotation, position, scale and hidden state.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {

    String getName();

    boolean isHidden();

    void setHidden(boolean hidden);

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    void setPosY(float value);
}
