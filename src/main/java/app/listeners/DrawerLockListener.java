package app.listeners;

import a1.h_2;
import a1.o_2;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import net.tornevan.teatime.main.MainActivity;

/**
 * Locks or unlocks the navigation drawer each time the nav destination changes.
 */
public final class DrawerLockListener implements h_2.b_2 {
    public final MainActivity activity;

    public DrawerLockListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void a(h_2 navController, o_2 navDestination, Bundle bundle) {
        MainActivity mainActivity = this.activity;
        int i = MainActivity.DEFAULT_VALUE;
        // The drawer opens by swipe only where destination k equals the graph's o_3; everywhere
        // else it is locked closed.
        if (navDestination.k == navController.i().o_3) {
            DrawerLayout drawerLayout = mainActivity.drawerLayout;
            drawerLayout.setDrawerLockMode(0);
        } else {
            DrawerLayout drawerLayout2 = mainActivity.drawerLayout;
            drawerLayout2.setDrawerLockMode(1);
        }
    }
}
