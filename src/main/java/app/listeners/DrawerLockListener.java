/*
 * Locks or unlocks a MainActivity's drawer each time its NavController reports a new destination,
 * comparing that destination's id with the graph's start destination. The listener must be
 * registered on that controller, and it reads the activity's drawerLayout on every change, so the
 * field must already be set.
 */
package app.listeners;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import net.tornevan.teatime.main.MainActivity;

public final class DrawerLockListener implements NavController.OnDestinationChangedListener {
    /**
     * Only its drawerLayout is used, on every destination change.
     */
    public final MainActivity activity;

    public DrawerLockListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDestinationChanged(NavController navController, NavDestination navDestination, Bundle bundle) {
        // The drawer opens by swipe only on the graph's start destination; everywhere
        // else it is locked closed.
        if (navDestination.getId() == navController.getGraph().getStartDestination()) {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
}
