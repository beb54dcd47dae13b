/*
 * Hosts the navigation graph inside a drawer layout and connects the action bar, drawer menu and
 * Up button to the nav controller. onCreate builds an app bar configuration whose only top-level
 * screen is the start destination. onSupportNavigateUp then reads that configuration: on the start
 * screen Up opens the drawer, and elsewhere it navigates back. A launch intent carrying a widget
 * id opens timer settings for that widget, and widgets are refreshed on each creation and from a
 * menu handler.
 */
package net.tornevan.teatime.main

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.listeners.DrawerLockListener
import databinding.ActivityMainBinding
import net.tornevan.teatime.App
import net.tornevan.teatime.R

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and read by onSupportNavigateUp, so it must be set before any Up press.
     */
    lateinit var appBarConfiguration: AppBarConfiguration
    lateinit var drawerLayout: DrawerLayout


    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.myNavHostFragment)
        val openableLayout = appBarConfiguration.openableLayout
        val currentDestination = navController.currentDestination
        return if (
            openableLayout != null && currentDestination != null &&
            appBarConfiguration.topLevelDestinations.contains(currentDestination.id)
        ) {
            openableLayout.open()
            true
        } else {
            // If navigateUp finds nothing to pop, the fallback listener decides, and here it wraps
            // ReturnFalse, so the result is false.
            navController.navigateUp() || appBarConfiguration.fallbackOnNavigateUpListener?.onNavigateUp() == true
        }
    }

    /**
     * Gives the fallback Up listener a function that always reports the event as unhandled.
     */
    object ReturnFalse: () -> Boolean { override fun invoke() = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: ActivityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        drawerLayout = binding.drawerLayout

        val navController = Navigation.findNavController(this, R.id.myNavHostFragment)

        NavigationUI.setupActionBarWithNavController(
                this,
                navController,
                AppBarConfiguration.Builder(
                    setOf(navController.graph.startDestination))
                    .setOpenableLayout(drawerLayout)
                    .build()
        )

        navController.addOnDestinationChangedListener(DrawerLockListener(this))

        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(navController.graph.startDestination))
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(AppBarConfiguration.OnNavigateUpListener(ReturnFalse))
            .build()

        // A missing extra yields 0, which counts as no widget; an id of 7 instead opens timer
        // settings with 7 under the "id" argument key.
        with(intent) {
            val appWidgetId = getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                DEFAULT_VALUE
            )
            if (appWidgetId != DEFAULT_VALUE) {
                navController.navigate(
                    R.id.action_mainFragment_to_timerSettings,
                    Bundle().apply { putInt("id", appWidgetId) },
                    null
                )
            }
        }

        binding.navView.apply {
            NavigationUI.setupWithNavController(this, navController)
        }

        App.instance.refreshWidgets()
    }

    fun onRefreshClick(item: MenuItem) {
        App.instance.refreshWidgets()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
