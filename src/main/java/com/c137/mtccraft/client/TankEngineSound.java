/*
 * Plays an engine sound that follows a TankEntity, created only through start. Each tick it moves
 * to one block above the tank and sets the two float fields from the tank's engine state: while
 * cranking they grow with crank progress, and while running they follow rpm and speed. When the
 * tank reports removal or its engine state is 0, it clears tank.engineSoundPlaying and stops
 * itself.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.TankEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class TankEngineSound extends AbstractTickableSoundInstance {

    private final TankEntity tank;

    private TankEngineSound(TankEntity tank) {
        super(SoundEvents.f_12070_, SoundSource.NEUTRAL, SoundInstance.m_235150_());
        this.tank = tank;
        this.f_119578_ = true;
        this.f_119579_ = 0; 
        this.f_119573_ = 0.01f;
        this.f_119574_ = 0.3f;
        this.f_119575_ = tank.m_20185_();
        this.f_119576_ = tank.m_20186_();
        this.f_119577_ = tank.m_20189_();
    }

    public static void start(TankEntity tank) {
        Minecraft.m_91087_().m_91106_().m_120367_(new TankEngineSound(tank));
    }

    @Override
    public void m_7788_() {
        if (tank.m_213877_() || tank.getEngineState() == 0) {
            tank.engineSoundPlaying = false;
            m_119609_(); 
            return;
        }
        f_119575_ = tank.m_20185_();
        f_119576_ = tank.m_20186_() + 1.0; 
        f_119577_ = tank.m_20189_();

        if (tank.getEngineState() == 1) {
            // Both fields grow linearly with crank progress; at progress 0.5 they are 0.5 and
            // 0.35.
            f_119573_ = 0.3f + tank.getCrankProgress() * 0.4f;
            f_119574_ = 0.25f + tank.getCrankProgress() * 0.2f; 
        } else {
            // While shifting, the rpm term is held at 0.15, and speed is a ratio capped at 1. With
            // a speed ratio of 0.5 and rpm 0.5, the fields are 0.95 and 0.7.
            float rpm = tank.isShifting() ? 0.15f : tank.getRpm();
            float speed = (float) Math.min(1.0, tank.getClientSpeed() / tank.getMaxSpeed());
            f_119573_ = 0.7f + speed * 0.3f + rpm * 0.2f;
            f_119574_ = 0.4f + rpm * 0.6f;   }
    }

    @Override
    public boolean m_7784_() { return true; }
}
