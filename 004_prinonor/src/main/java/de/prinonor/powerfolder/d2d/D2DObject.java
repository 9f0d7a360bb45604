package de.prinonor.powerfolder.d2d;

import java.io.Serializable;

/**
 * An object that device-to-device (D2D) messages carry as their subject: an account, node or
 * group.
 */
public interface D2DObject extends Serializable {
}
