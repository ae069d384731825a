// Stand-in for net.minecraft.network.syncher.EntityDataSerializers: the value kinds entity data can hold.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Pose;

/**
 * These serializers only copy values; the game's also write and read them over the network.
 */
public class EntityDataSerializers {
    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.immutable("byte");
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.immutable("int");
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.immutable("float");
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.immutable("string");
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.immutable("boolean");
    /** BLOCK_POS */
    public static final EntityDataSerializer<BlockPos> f_135038_ = EntityDataSerializer.of("block_pos", BlockPos::m_7949_);
    /** POSE */
    public static final EntityDataSerializer<Pose> POSE = EntityDataSerializer.immutable("pose");
}
