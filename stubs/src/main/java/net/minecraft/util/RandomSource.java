// Stand-in for net.minecraft.util.RandomSource: a seeded random number source over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create(seed): a source with a fixed seed. */
    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(seed);
    }

    /** create(): a source with a fresh random seed. */
    static RandomSource m_216327_() {
        return new JavaRandomSource(new Random().nextLong());
    }

    /** nextInt(bound): 0 inclusive to bound exclusive. */
    int m_188503_(int bound);

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat: 0 to 1. */
    float m_188501_();

    /** nextDouble: 0 to 1. */
    double m_188500_();

    /** nextGaussian: mean 0, deviation 1. */
    double m_188583_();

    /** The plain implementation: a java.util.Random (thread-safe, like the host's shared sources). */
    final class JavaRandomSource implements RandomSource {
        private final Random random;

        private JavaRandomSource(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
