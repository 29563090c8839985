/* Stand-in for Minecraft's client player: position, facing, death state and the last death position. */
package net.minecraft;

import java.util.Optional;

public final class Player {
    private double x, y, z;
    private float yaw;
    private boolean dead;
    private class_4208 lastDeath;

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_36454() { return yaw; }
    public boolean method_29504() { return dead; }
    public Optional<class_4208> method_43122() { return Optional.ofNullable(lastDeath); }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** Host: moves to x, z on top of the ground, facing the way it went (yaw 0 is +Z, 90 is -X). */
    public void moveTo(World world, double x, double z) {
        if (x != this.x || z != this.z) yaw = (float) Math.toDegrees(Math.atan2(this.x - x, z - this.z));
        this.x = x; this.z = z;
        this.y = world.method_8624(class_2902.class_2903.field_13202, (int) Math.floor(x), (int) Math.floor(z));
    }

    /** Host: dies here; the last death position is kept until the next death. */
    public void die(World world) { dead = true; lastDeath = new class_4208(world.method_27983(), method_24515()); }

    /** Host: respawns at x, z. */
    public void respawn(World world, double x, double z) { dead = false; moveTo(world, x, z); }
}
