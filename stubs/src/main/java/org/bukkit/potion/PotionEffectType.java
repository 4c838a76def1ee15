// Stand-in for the Paper server API.
package org.bukkit.potion;

public enum PotionEffectType {
    INVISIBILITY
}
