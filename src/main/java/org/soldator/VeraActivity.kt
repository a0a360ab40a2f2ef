package org.soldator

import android.content.pm.PackageManager

/**
 * Whether the icon switch may be offered: both entries must be declared.
 */
internal fun iconSwitchAvailable(wantedDeclared: Boolean, otherDeclared: Boolean): Boolean =
    wantedDeclared && otherDeclared

/**
 * Whether a launcher entry shows for the given component enabled setting.
 * DEFAULT defers to the manifest flag.
 */
internal fun launcherEntryShown(setting: Int, declared: Boolean): Boolean = when (setting) {
    // DEFAULT means no runtime override, so the manifest flag decides. Disabled states fall to the
    // else branch and hide the entry.
    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> declared
    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
    else -> false
}
