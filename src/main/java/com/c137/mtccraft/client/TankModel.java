/*
 * Maps each tank's spec model id to a geometry, texture and animation resource, building each set
 * once per id and caching it in a static map that all instances share. Each frame,
 * setCustomAnimations hides the shell bone, and it hides the wheel bones when the camera is beyond
 * the detail radius. It then switches the var_ bones on or off from the spec and poses the turret,
 * gun, hatches, ramp, doors, radar, rotor, steer axles and antennas from the tank's values at the
 * partial tick. Every pose looks up its bone by name and skips bones the loaded geometry lacks, so
 * one model class can serve variants with different bone sets.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.TankEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Picks the resources for each variant and poses its moving bones.
 */
public class TankModel extends GeoModel<TankEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mtccraft", "geo/m1_abrams.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mtccraft", "textures/entity/m1_abrams.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mtccraft", "animations/m1_abrams.animation.json");

    /**
     * Keyed by model id, and each value holds exactly three entries in the order model, texture,
     * animation, which the three resource getters read by index.
     */
    private static final Map<String, ResourceLocation[]> RESOURCES = new ConcurrentHashMap<>();

    /** Past this distance the track wheels stop being drawn. */
    private static final double LOD_DISTANCE = 48.0;
    private static final String[] SIDES = {"l", "r"};
    /**
     * Road wheels per side, named roadwheel_l_0 through roadwheel_l_6 and the same for r.
     */
    private static final int WHEELS = 7;
    /**
     * Steer axles per side, indexed 0 to 3; index 0 is the front axle.
     */
    private static final int AXLES = 4;

    /**
     * Open angles in degrees, multiplied by an animation value from the tank, so 0.5 on the ramp
     * gives 52.5 degrees; the sign picks the direction of the turn.
     */
    private static final float ARM_UP_ANGLE = -35f;
    private static final float DOOR_OPEN_ANGLE = 95f;
    /**
     * Degrees the radar turns per unit of the tank counter plus the partial tick; 90 units make
     * one full turn.
     */
    private static final float RADAR_RATE = 4f;
    private static final float RAMP_DOWN_ANGLE = 105f;
    private static final float CARGO_OPEN_ANGLE = 110f;
    private static final float VANE_UP_ANGLE = -75f;

    @Override
    public ResourceLocation getModelResource(TankEntity tank) {
        return resources(tank)[0];
    }

    @Override
    public ResourceLocation getTextureResource(TankEntity tank) {
        return resources(tank)[1];
    }

    @Override
    public ResourceLocation getAnimationResource(TankEntity tank) {
        return resources(tank)[2];
    }

    /**
     * computeIfAbsent builds the array only on the first call for an id; for another id such as
     * "m2" it gives mtccraft:geo/m2.geo.json, textures/entity/m2.png and
     * animations/m2.animation.json, and the m1_abrams branch reuses constants that match that same
     * pattern.
     */
    private static ResourceLocation[] resources(TankEntity tank) {
        String id = tank.getSpec().modelId();
        return RESOURCES.computeIfAbsent(id, key -> key.equals("m1_abrams")
                ? new ResourceLocation[]{MODEL, TEXTURE, ANIMATION}
                : new ResourceLocation[]{
                        new ResourceLocation("mtccraft", "geo/" + key + ".geo.json"),
                        new ResourceLocation("mtccraft", "textures/entity/" + key + ".png"),
                        new ResourceLocation("mtccraft", "animations/" + key + ".animation.json")
                });
    }

    @Override
    public void setCustomAnimations(TankEntity tank, long instanceId, AnimationState<TankEntity> state) {
        // Fraction of the current tick, used below to blend previous and current values so motion
        // stays smooth between ticks.
        float pt = state.getPartialTick();

        // Hidden on every frame, whatever the variant.
        CoreGeoBone shell = getAnimationProcessor().getBone("shell");
        if (shell != null) shell.setHidden(true);

        // Squared camera distance against the squared LOD radius.
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // 48 squared is 2304, so a camera at distance 50 (2500) hides the wheels and one at 40
        // (1600) shows them.
        boolean far = tank.m_20238_(eye) > LOD_DISTANCE * LOD_DISTANCE;
        for (String side : SIDES) {
            // hide is also called when near, with false, so wheels hidden on an earlier far frame
            // are shown again.
            for (int i = 0; i < WHEELS; i++) hide("roadwheel_" + side + "_" + i, far);
            hide("idler_" + side, far);
            hide("sprocket_" + side, far);
        }

        // A variant is the same geometry with bones switched off.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName();
            // Only bones whose names start with var_ are touched; the spec decides each one by its
            // full name.
            if (name.startsWith("var_")) bone.setHidden(!tank.getSpec().showsPart(name));
        }

        CoreGeoBone turret = getAnimationProcessor().getBone("turret");
        if (turret != null) {
            // Starts at the previous yaw and adds the gap to the client yaw, scaled by the partial
            // tick.
            float lead = tank.turretYawO + Mth.m_14177_(tank.turretYawClient - tank.turretYawO) * pt;
            // Negated, then turned from degrees into radians by the pi/180 factor.
            turret.setRotY(-lead * 0.017453292F);
        }
        CoreGeoBone gun = getAnimationProcessor().getBone("gun");
        if (gun != null) {
            float pitch = Mth.m_14179_(pt, tank.gunPitchO, tank.gunPitchClient)
                    // The deck tilt along the turret direction is added to the gun.
                    + tank.deckTiltAlongTurret(pt)
                    // Resting elevation of this variant's gun.
                    + tank.geo().gunRest;
            // The summed angle in degrees is negated and turned into radians.
            gun.setRotX(-pitch * 0.017453292F);
        }

        for (CrewSeat seat : CrewSeat.values()) {
            // GUNNER has no hatch bone, so it is skipped.
            if (!seat.hasHatch()) continue;
            CoreGeoBone lid = getAnimationProcessor().getBone(seat.hatchBone);
            // On back-hinged hulls every hatch opens the same way.
            float angle = tank.geo().backHinged ? Math.abs(seat.openAngle) : seat.openAngle;
            // Commander at a hatch value of 0.5 gives 110 * 0.5 = 55 degrees; on a back-hinged
            // hull the driver's -110 becomes +110.
            if (lid != null) lid.setRotX(angle * tank.getHatchAnim(seat, pt) * 0.017453292F);
        }
        // Missing bones are ignored by the helper, so variants without a ramp need no check here.
        rotX("ramp", RAMP_DOWN_ANGLE * tank.getRampAnim(pt));

        // Carriers open the cargo hatch with its own animation; other variants follow the deploy animation.
        float cargo = tank.isCarrier() ? tank.getCargoHatchAnim(pt) : tank.getDeploy(pt);
        rotX("hatch_cargo", CARGO_OPEN_ANGLE * cargo);
        // The second cargo hatch turns the opposite way, so the pair opens apart.
        rotX("hatch_cargo_2", -CARGO_OPEN_ANGLE * cargo);

        rotX("trim_vane", VANE_UP_ANGLE * tank.getVaneAnim(pt));

        // The rear doors open together with the ramp.
        rotY("door_l", DOOR_OPEN_ANGLE * tank.getRampAnim(pt));
        // The right door is mirrored so the two doors swing outward from each other.
        rotY("door_r", -DOOR_OPEN_ANGLE * tank.getRampAnim(pt));
        rotX("launcher_arm", ARM_UP_ANGLE * tank.getDeploy(pt));

        CoreGeoBone radar = getAnimationProcessor().getBone("radar");
        // The angle keeps growing with the counter rather than wrapping, and the rotation repeats
        // every 360 degrees.
        if (radar != null) radar.setRotY((tank.f_19797_ + pt) * RADAR_RATE * 0.017453292F);

        CoreGeoBone rotor = getAnimationProcessor().getBone("rotor");
        if (rotor != null) rotor.setRotZ(tank.getSpin(pt) * 0.017453292F);

        // The front axle takes the full steer angle, the others half of it.
        float steer = tank.getSteer(pt);
        for (String side : SIDES) {
            for (int i = 0; i < AXLES; i++) {
                CoreGeoBone axle = getAnimationProcessor().getBone("steer_" + side + "_" + i);
                // A steer of 20 degrees turns axle 0 by 20 and axles 1 to 3 by 10 each.
                if (axle != null) axle.setRotY(steer * (i == 0 ? 1f : 0.5f) * 0.017453292F);
            }
        }

        // The whip base bends half as far as its tip.
        float antennaPitch = tank.getAntennaPitch(pt);
        float antennaRoll = tank.getAntennaRoll(pt);
        for (String side : SIDES) {
            CoreGeoBone whip = getAnimationProcessor().getBone("antenna_" + side);
            CoreGeoBone tip = getAnimationProcessor().getBone("antenna_" + side + "_tip");
            if (whip != null) {
                // An antenna pitch of 10 degrees bends the base by 5 and the tip by 10.
                whip.setRotX(antennaPitch * 0.5f * 0.017453292F);
                whip.setRotZ(antennaRoll * 0.5f * 0.017453292F);
            }
            if (tip != null) {
                tip.setRotX(antennaPitch * 0.017453292F);
                tip.setRotZ(antennaRoll * 0.017453292F);
            }
        }
    }

    /**
     * Shared by the poses above: looks the bone up by name, converts degrees to radians and does
     * nothing if the bone is absent.
     */
    private void rotX(String bone, float degrees) {
        CoreGeoBone b = getAnimationProcessor().getBone(bone);
        if (b != null) b.setRotX(degrees * 0.017453292F);
    }

    private void rotY(String bone, float degrees) {
        CoreGeoBone b = getAnimationProcessor().getBone(bone);
        if (b != null) b.setRotY(degrees * 0.017453292F);
    }

    private void hide(String bone, boolean hidden) {
        CoreGeoBone b = getAnimationProcessor().getBone(bone);
        if (b != null) b.setHidden(hidden);
    }
}
