// Stand-in for ZenleNix's location value: a world's name and a point in it.
package dev.zenlenix.runtime;

import dev.zenlenix.lang.Values;

public final class LocationValue {
    public final String world;
    public final double x;
    public final double y;
    public final double z;

    public LocationValue(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return world + " " + Values.str(x) + ", " + Values.str(y) + ", " + Values.str(z);
    }
}
