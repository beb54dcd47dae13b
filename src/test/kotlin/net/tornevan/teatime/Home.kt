package net.tornevan.teatime

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import java.time.Duration
import net.tornevan.teatime.widget.TeaTimeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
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

    /** Binds a widget with these stored settings and lets its provider draw it, as after placing it. */
    fun place(provider: Class<out AppWidgetProvider>, vararg settings: Pair<String, Any>): Int {
        val id = bind(provider)
        App.instance.prefs.edit(commit = true) {
            for ((key, value) in settings) when (value) {
                is Int -> putInt(App.buildKey(key, id), value)
                is Boolean -> putBoolean(App.buildKey(key, id), value)
                else -> putString(App.buildKey(key, id), value.toString())
            }
        }
        update(provider, id)
        return id
    }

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

    private var service: ServiceController<TeaTimeService>? = null

    /**
     * Runs the looper, then hands each service start that the app asked for to the one service
     * instance, as Android does: created at the first start, destroyed once it stops itself.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            service?.let { if (it.get().application !== app) service = null } // an earlier test's
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(TeaTimeService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The service now running, or null once it has stopped itself. */
    fun service(): TeaTimeService? {
        idle()
        return service?.get()
    }

    /** Lets time pass: stored times move back by [millis] and the looper runs what falls due. */
    fun pass(millis: Long) {
        for (id in App.instance.allWidgetIds) {
            App.instance.getAlarmTime(id).let { if (it != 0L) App.instance.setAlarmTime(id, it - millis) }
            App.instance.getStartTime(id).let { if (it != 0L) App.instance.setStartTime(id, it - millis) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** A tap or button of a widget, sent as its pending intent sends it. */
    fun send(provider: Class<out AppWidgetProvider>, action: String, id: Int) {
        app.sendBroadcast(Intent(app, provider).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
    }

    fun text(id: Int, view: Int): String = view(id).findViewById<TextView>(view).text.toString()
}
