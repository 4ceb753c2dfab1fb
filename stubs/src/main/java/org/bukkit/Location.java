/* Stand-in for the Paper server's Location: a position with the direction the head faces. */
package org.bukkit;

public class Location implements Cloneable {

    private final double x;
    private final double y;
    private final double z;
    private float yaw;
    private float pitch;

    /**
     * Unlike Bukkit's, it has no world, and x, y and z cannot change afterwards.
     */
    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public Location clone() {
        return new Location(x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z + " (Blick " + yaw + " " + pitch + ")";
    }
}
