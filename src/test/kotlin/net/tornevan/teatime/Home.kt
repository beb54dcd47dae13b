package net.tornevan.teatime

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home screen's part, as a launcher does it: binds widget ids to providers and asks them to draw. */
object Home {
    private var nextId = 1
    val app get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** Binds a new widget id to the provider, with the provider info that its manifest entry names. */
    fun bind(provider: Class<out AppWidgetProvider>): Int {
        val component = ComponentName(app, provider)
        val receiver = app.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (xml.name != "appwidget-provider") xml.next()
        val info = AppWidgetProviderInfo()
        info.provider = component
        info.configure = ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))
        shadowOf(manager).addInstalledProvider(info)
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        val id = nextId++
        manager.bindAppWidgetIdIfAllowed(id, component)
        return id
    }

    /** Binds a widget and lets its provider draw it, as after placing it. */
    fun place(provider: Class<out AppWidgetProvider>): Int = bind(provider).also { update(provider, it) }

    /**
     * Delivers APPWIDGET_UPDATE to the provider alone, as the system does; Robolectric would hand an
     * explicit broadcast to every receiver whose filter has the action, the other provider too.
     */
    fun update(provider: Class<out AppWidgetProvider>, id: Int) {
        provider.getDeclaredConstructor().newInstance().onReceive(app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
    }

    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** Whether the view and all that hold it are visible, as on a home screen. */
    fun shown(view: View): Boolean =
        view.visibility == View.VISIBLE && (view.parent !is View || shown(view.parent as View))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
