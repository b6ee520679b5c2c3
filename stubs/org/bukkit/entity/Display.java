// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private Transformation tf = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1), new Quaternionf());

    public Display() { height = 0; }

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard b) { billboard = b; }
    /** A copy: changes count once set back. */
    public Transformation getTransformation() { return copy(tf); }
    public void setTransformation(Transformation t) { tf = copy(t); }

    private static Transformation copy(Transformation t) {
        return new Transformation(new Vector3f(t.getTranslation()), new Quaternionf(t.getLeftRotation()),
                new Vector3f(t.getScale()), new Quaternionf(t.getRightRotation()));
    }
}
