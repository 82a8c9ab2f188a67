// Stand-in for DecentHolograms' ClickType: how a player clicked a hologram.
package eu.decentsoftware.holograms.api.actions;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT
}
