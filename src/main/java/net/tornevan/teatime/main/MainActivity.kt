package net.tornevan.teatime.main

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import compat.CompatActivity
import databinding.ActivityMainBinding
import java.lang.ref.WeakReference
import mainui.ActivityDestinationListener
import mainui.NavigateUpFallback
import nav.ScreenGraph
import navhelper.NavigationHelper
import navhost.NavigationLookup
import navui.ActionBarDestinationListener
import navui.NavigationItemListener
import navui.NavigationViewDestinationListener
import navui.TopLevelConfiguration
import net.tornevan.teatime.App
import net.tornevan.teatime.R

class MainActivity : CompatActivity() {
    lateinit var appBarConfiguration: TopLevelConfiguration
    lateinit var drawerLayout: DrawerLayout


    override fun onSupportNavigateUp(): Boolean {
        val navController = NavigationLookup.fromActivity(this, R.id.myNavHostFragment)
        val appBarConfiguration = appBarConfiguration
        val openableLayout = appBarConfiguration.openableLayout
        val currentDestination = navController.currentDestination()
        // On a top-level destination with a drawer, the Up button opens the drawer rather than
        // navigating back.
        return if (
            openableLayout != null && currentDestination != null &&
            NavigationHelper.matchesDestinations(currentDestination, appBarConfiguration.topLevelDestinationIds)
        ) {
            openableLayout.open()
            true
        } else {
            // When the nav controller has nothing to pop, the fallback runs; ReturnFalse makes
            // that report the event as unhandled.
            navController.navigateUp() || appBarConfiguration.fallbackListener?.onNavigateUp() == true
        }
    }

    /**
     * Fallback that never handles Up itself, leaving the default behaviour to the activity.
     */
    object ReturnFalse: () -> Boolean { override fun invoke() = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: ActivityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        drawerLayout = binding.drawerLayout

        val navController = NavigationLookup.fromActivity(this, R.id.myNavHostFragment)

        // The action bar listener gets its own configuration with no fallback; it only needs the
        // top-level ids and the drawer.
        navController.addDestinationListener(
            ActionBarDestinationListener(
                this,
                TopLevelConfiguration(
                    setOf(ScreenGraph.findStartDestination(navController.graph()).id),
                    drawerLayout,
                    null
                )
            )
        )

        navController.addDestinationListener(ActivityDestinationListener(this))

        appBarConfiguration = TopLevelConfiguration(
            setOf(ScreenGraph.findStartDestination(navController.graph()).id),
            drawerLayout,
            NavigateUpFallback(ReturnFalse)
        )

        with(intent) {
            // A launch carrying a widget id opens that widget's timer settings; 0 here means no
            // widget id was passed.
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
            setNavigationItemSelectedListener(NavigationItemListener(
                navController,
                this
            ))
            // The navigation view is held weakly so the destination listener does not keep it
            // alive past the activity.
            navController.addDestinationListener(NavigationViewDestinationListener(WeakReference(this), navController))
        }

        // Refreshes shared app state on every creation, including after rotation.
        App.instance.refresh()
    }

    fun onRefreshClick(item: MenuItem) {
        App.instance.refresh()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
