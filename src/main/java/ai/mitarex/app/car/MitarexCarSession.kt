/*
 * Runs a car-host session that shows either the main navigation screens or a cluster display, both
 * driven by a shared CarController. onCreateScreen acquires the controller, installs a CarMap as
 * the surface callback and subscribes to controller changes. Each change updates the host alert at
 * once and schedules one delayed refresh. That refresh redraws the map, lets every registered
 * ObservedScreen invalidate if its state key moved and, outside the cluster, pushes trip data to
 * the NavigationManager. The screens read controller state and call back into it to navigate, stop
 * navigation or change units, and onDestroy releases everything in reverse.
 */
package ai.mitarex.app.car

import ai.mitarex.app.R
import ai.mitarex.app.core.CarDeviceNotice
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Alert
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.model.Toggle
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.MapController
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * With cluster set, intents, guidance and alerts are all skipped, and the root screen is the fixed
 * ClusterScreen.
 */
internal class MitarexCarSession(private val cluster: Boolean = false) : Session() {
    /**
     * Both lateinit fields are assigned in onCreateScreen, so the refresh runnable and every
     * screen depend on that call having run first.
     */
    private lateinit var controller: CarController
    private lateinit var map: CarMap
    /**
     * Unsubscribe function returned by controller.observe; onDestroy invokes it.
     */
    private var stopObserving: (() -> Unit)? = null
    /**
     * True between navigationStarted and navigationEnded, so the two host calls stay paired.
     */
    private var navigating = false
    /**
     * Set when the host ends navigation; guidance stays suppressed until updateGuidance sees fresh
     * state with a different destination key.
     */
    private var hostStopped = false
    private var stoppedDestination = ""
    /**
     * Live screens in creation order; each adds itself in its init block and removes itself when
     * destroyed.
     */
    private val screens = linkedSetOf<ObservedScreen>()
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var refreshPending = false
    /**
     * Key of the urgent notice last sent to the host, or empty when no alert is shown; it prevents
     * re-sending the same alert.
     */
    private var alertKey = ""
    private val alertId = 701

    /**
     * The flag is cleared first so a change that arrives after this run schedules a new refresh.
     * The screen set is copied because invalidation can destroy screens, which would modify the
     * set during iteration.
     */
    private val refresh = Runnable {
        refreshPending = false
        map.draw()
        screens.toList().forEach { it.refresh() }
        if (!cluster) updateGuidance()
    }

    override fun onCreateScreen(intent: Intent): Screen {
        controller = CarController.acquire(carContext)
        map = CarMap(controller, carContext, cluster)
        val appManager = carContext.getCarService(AppManager::class.java)
        appManager.setSurfaceCallback(map)
        val navigationManager = carContext.getCarService(NavigationManager::class.java)
        if (!cluster) {
            // The stopped destination key is stored so that later refreshes for the same peer and
            // destination do not restart guidance.
            navigationManager.setNavigationManagerCallback(object : NavigationManagerCallback {
                override fun onStopNavigation() {
                    hostStopped = true
                    stoppedDestination = destinationKey()
                    controller.stopNavigation()
                    endGuidance()
                }
            })
        }
        // State changes are coalesced into one redraw every 250 ms.
        stopObserving = controller.observe {
            // Alerts bypass the 250 ms delay so urgent notices reach the host immediately.
            if (!cluster) updateAlerts()
            if (!refreshPending) {
                refreshPending = true
                refreshHandler.postDelayed(refresh, 250)
            }
        }
        // The launch intent is kept until the first onStart and cleared before it is handled, so
        // later starts do not push the same search again.
        var pendingIntent: Intent? = intent
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                if (!cluster) {
                    pendingIntent?.let {
                        pendingIntent = null
                        handleIntent(it)
                        updateGuidance()
                        updateAlerts()
                    }
                }
            }
            // Observation stops before the pending refresh is removed, so no new refresh can be
            // posted after teardown begins.
            override fun onDestroy(owner: LifecycleOwner) {
                stopObserving?.invoke()
                refreshHandler.removeCallbacks(refresh)
                endGuidance()
                map.close()
                controller.close()
                screens.clear()
                carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
            }
        })
        return if (cluster) ClusterScreen() else HomeScreen()
    }

    override fun onNewIntent(intent: Intent) {
        if (!cluster) handleIntent(intent)
    }

    /**
     * Reads the q parameter and pushes a SearchScreen prefilled with it; a missing URI or a blank
     * query does nothing. For example, geo:0,0?q=Main%20St reparses to ?q=Main%20St, which gives
     * the query "Main St".
     */
    private fun handleIntent(intent: Intent) {
        val data = intent.data ?: return
        // Opaque URIs are reparsed so that their query parameters can be read: the part after the
        // first "?" (geo:0,0?q=…), or the whole scheme-specific part (google.navigation:q=…).
        val command = if (data.isHierarchical) data else Uri.parse("https://navigation.invalid/?${data.encodedSchemeSpecificPart.substringAfter('?')}")
        val query = command.getQueryParameter("q")
        if (!query.isNullOrBlank()) carContext.getCarService(ScreenManager::class.java).push(SearchScreen(query))
    }

    private fun header(title: String, back: Boolean = false) = Header.Builder()
        .setTitle(title)
        .setStartHeaderAction(if (back) Action.BACK else Action.APP_ICON)
        .build()

    private fun icon(resource: Int, tint: CarColor = CarColor.DEFAULT) = CarIcon.Builder(
        IconCompat.createWithResource(carContext, resource),
    ).setTint(tint).build()

    private fun action(title: String, resource: Int, click: () -> Unit) = Action.Builder()
        .setTitle(title)
        .setIcon(icon(resource))
        .setOnClickListener { click() }
        .build()

    /**
     * Metric switches from metres to kilometres at 1000 m, so 1500 m becomes 1.5 km. Imperial
     * switches to miles at 160.934 m, which is 0.1 mile; below that it uses feet, so 100 m becomes
     * about 328 ft.
     */
    private fun distance(meters: Double) = if (controller.state.metric) {
        if (meters >= 1000) {
            Distance.create(meters / 1000, Distance.UNIT_KILOMETERS_P1)
        } else {
            Distance.create(meters, Distance.UNIT_METERS)
        }
    } else if (meters >= 160.934) {
        Distance.create(meters / 1609.344, Distance.UNIT_MILES_P1)
    } else {
        Distance.create(meters * 3.28084, Distance.UNIT_FEET)
    }

    /**
     * With nextStep, the route time is scaled by the share of distance left to the next maneuver.
     * For example, 10000 m remaining, a maneuver at 2500 m and 600 s give progress 0.25, so the
     * result is 150 s and 2500 m. A zero route distance keeps progress at 1.0 to avoid dividing by
     * zero. getDouble throws if a key is absent.
     */
    private fun estimate(instruction: JSONObject, nextStep: Boolean = false): TravelEstimate {
        val route = instruction.getDouble("distanceRemaining")
        val next = if (nextStep) instruction.getDouble("maneuverDistance") else route
        val progress = if (nextStep && route > 0) (next / route).coerceIn(0.0, 1.0) else 1.0
        val remaining = (instruction.getDouble("timeRemaining") * progress).roundToLong()
        return TravelEstimate.Builder(
            distance(next),
            DateTimeWithZone.create(System.currentTimeMillis() + remaining * 1000, TimeZone.getDefault()),
        )
            .setRemainingTimeSeconds(remaining)
            .setRemainingTimeColor(CarColor.GREEN)
            .build()
    }

    /**
     * optString yields an empty string for absent keys, which falls through to a straight
     * maneuver.
     */
    private fun step(instruction: JSONObject): Step {
        val modifier = instruction.optString("maneuverModifier")
        val type = instruction.optString("maneuverType")
        // Maneuver type codes for the car host.
        val code = when {
            type == "arrive" -> when {
                modifier == "left" -> Maneuver.TYPE_DESTINATION_LEFT
                modifier == "right" -> Maneuver.TYPE_DESTINATION_RIGHT
                else -> Maneuver.TYPE_DESTINATION
            }
            type == "depart" -> Maneuver.TYPE_DEPART
            type.contains("roundabout") || type.contains("rotary") -> Maneuver.TYPE_ROUNDABOUT_ENTER_CCW
            modifier == "uturn" -> Maneuver.TYPE_U_TURN_LEFT
            type == "fork" && modifier.contains("left") -> Maneuver.TYPE_FORK_LEFT
            type == "fork" && modifier.contains("right") -> Maneuver.TYPE_FORK_RIGHT
            type == "merge" && modifier.contains("left") -> Maneuver.TYPE_MERGE_LEFT
            type == "merge" && modifier.contains("right") -> Maneuver.TYPE_MERGE_RIGHT
            modifier == "sharp left" -> Maneuver.TYPE_TURN_SHARP_LEFT
            modifier == "sharp right" -> Maneuver.TYPE_TURN_SHARP_RIGHT
            modifier == "slight left" -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            modifier == "slight right" -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            modifier.contains("left") -> Maneuver.TYPE_TURN_NORMAL_LEFT
            modifier.contains("right") -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            else -> Maneuver.TYPE_STRAIGHT
        }
        // The "Continue" fallback covers both a missing key and an empty value.
        val primary = instruction.optString("maneuverPrimaryText", "Continue").ifEmpty { "Continue" }
        return Step.Builder(primary)
            .setManeuver(Maneuver.Builder(code).setIcon(CarManeuverIcon.get(type, modifier)).build())
            .apply {
                instruction.optString("maneuverSecondaryText").takeIf(String::isNotBlank)?.let { setRoad(it) }
            }
            .build()
    }

    /**
     * The destination is interpolated with toString, so a null destination becomes part of the key
     * as text.
     */
    private fun destinationKey(): String = "${controller.peer}:${controller.state.destination}"

    /**
     * Keeps the host's navigation state in step with the controller. Fresh state with no
     * destination ends guidance. A host stop suppresses it. A fresh destination starts navigation
     * even before any instruction exists, and in that case a loading trip is shown.
     */
    private fun updateGuidance() {
        // A fresh state for another peer or destination re-enables guidance after a host stop.
        if (controller.state.fresh && destinationKey() != stoppedDestination) hostStopped = false
        val instruction = controller.state.instruction
        if (controller.state.fresh && controller.state.destination == null) {
            endGuidance()
            return
        }
        if (hostStopped) {
            endGuidance()
            return
        }
        val manager = carContext.getCarService(NavigationManager::class.java)
        if (!navigating && controller.state.fresh && controller.state.destination != null) {
            manager.navigationStarted()
            navigating = true
        }
        if (instruction == null) {
            if (navigating) manager.updateTrip(Trip.Builder().setLoading(true).build())
            return
        }
        // Covers state that is not fresh but still carries an instruction; navigation is started
        // so updateTrip is not sent while the host considers navigation inactive.
        if (!navigating) {
            manager.navigationStarted()
            navigating = true
        }
        // The trip carries one step with its estimate to the next maneuver, plus the destination
        // with the estimate for the whole route.
        manager.updateTrip(
            Trip.Builder()
                .addStep(step(instruction), estimate(instruction, nextStep = true))
                .addDestination(
                    Destination.Builder().setName(controller.destinationName).build(),
                    estimate(instruction),
                )
                .build(),
        )
    }

    /**
     * Safe to call repeatedly; navigationEnded is sent only when navigationStarted was sent
     * before.
     */
    private fun endGuidance() {
        if (!navigating) return
        carContext.getCarService(NavigationManager::class.java).navigationEnded()
        navigating = false
    }

    /**
     * Only the first urgent notice is shown. Its key combines peer, id, title and error flag, so
     * an unchanged notice is not shown again on each controller change. The alert lasts 10
     * seconds, and its title and subtitle are cut to 80 and 160 characters.
     */
    private fun updateAlerts() {
        val notice = controller.device.notices.firstOrNull { it.urgent }
        val next = notice?.let { "${controller.peer}:${it.id}:${it.title}:${it.error}" } ?: ""
        if (next == alertKey) return
        alertKey = next
        val appManager = carContext.getCarService(AppManager::class.java)
        if (notice == null) {
            // alertKey is already empty here, so a later urgent notice shows a new alert.
            appManager.dismissAlert(alertId)
            return
        }
        appManager.showAlert(
            Alert.Builder(alertId, CarText.create(notice.title.take(80)), 10_000)
                .setSubtitle(CarText.create(notice.detail.take(160)))
                .setIcon(icon(android.R.drawable.ic_dialog_alert, if (notice.error) CarColor.RED else CarColor.YELLOW))
                .addAction(Action.Builder().setTitle("Dismiss").setOnClickListener { appManager.dismissAlert(alertId) }.build())
                .build(),
        )
    }

    private fun noticeRow(notice: CarDeviceNotice) = Row.Builder()
        .setTitle(notice.title.take(80))
        .addText(notice.detail.take(180))
        .setImage(icon(android.R.drawable.ic_dialog_alert, if (notice.error) CarColor.RED else CarColor.YELLOW), Row.IMAGE_TYPE_ICON)
        .build()

    /**
     * The persistent flag keeps the action visible on the navigation template instead of letting
     * the host hide it.
     */
    private fun settingsAction(click: () -> Unit) = Action.Builder()
        .setFlags(Action.FLAG_IS_PERSISTENT)
        .setIcon(icon(R.drawable.ic_car_settings))
        .setOnClickListener { click() }
        .build()

    private fun mapActions() = ActionStrip.Builder().addAction(Action.PAN).build()

    /**
     * Base screen that invalidates only when stateKey changes. previousState starts empty, so a
     * subclass that always returns an empty key never invalidates through refresh and redraws only
     * by its own invalidate calls.
     */
    private abstract inner class ObservedScreen : Screen(carContext) {
        private var previousState = ""
        open fun stateKey(): String = "${controller.peer}:${controller.device}:${controller.busy}:${controller.error}"

        fun refresh() {
            val state = stateKey()
            if (state == previousState) return
            previousState = state
            invalidate()
        }

        init {
            screens += this
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // A qualified this is needed because a bare this here would be the observer
                    // object.
                    screens -= this@ObservedScreen
                }
            })
        }
    }

    /**
     * Its key is always empty, so the shared refresh never redraws it; the template carries only
     * the app icon.
     */
    private inner class ClusterScreen : ObservedScreen() {
        override fun stateKey(): String = ""

        override fun onGetTemplate(): Template {
            return NavigationTemplate.Builder()
                .setActionStrip(ActionStrip.Builder().addAction(Action.APP_ICON).build())
                .build()
        }
    }

    private inner class HomeScreen : ObservedScreen() {
        /**
         * Every value that affects the template is joined with "|" using toString, so a change to
         * any of them, including the session's own navigating and hostStopped flags, invalidates
         * the screen.
         */
        override fun stateKey(): String = listOf(
            controller.initialized,
            controller.label,
            controller.device.connection,
            controller.device.gpu,
            controller.device.notices,
            controller.busy,
            controller.error,
            controller.state.fresh,
            controller.state.started,
            controller.state.destination,
            controller.state.metric,
            controller.state.instruction,
            controller.preview?.optDouble("distance"),
            controller.preview?.optDouble("duration"),
            controller.destinationName,
            navigating,
            hostStopped,
        ).joinToString("|")

        /**
         * Builds one of three layouts: a message while uninitialized, an idle map with search and
         * settings, or a navigation view for an active or previewed route.
         */
        override fun onGetTemplate(): Template {
            if (!controller.initialized) {
                val status = controller.error.ifEmpty {
                    "Open Wayfarer on your phone and pair a device first."
                }
                return MessageTemplate.Builder(status)
                    .setHeader(header("Wayfarer"))
                    .build()
            }
            val search = Action.Builder()
                .setFlags(Action.FLAG_IS_PERSISTENT)
                .setIcon(icon(R.drawable.ic_car_search))
                .setOnClickListener { screenManager.push(SearchScreen()) }
                .build()
            // After a host stop the instruction is hidden, even though the controller may still
            // report one.
            val instruction = controller.state.instruction.takeUnless { hostStopped }
            // Idle means no instruction, no destination and no active guidance; only the first
            // notice gets an action, and its title is cut to 40 characters.
            if (instruction == null && controller.state.destination == null && !navigating) {
                val strip = ActionStrip.Builder()
                    .addAction(search)
                    .addAction(settingsAction { screenManager.push(SettingsScreen()) })
                controller.device.notices.firstOrNull()?.let { notice ->
                    strip.addAction(
                        Action.Builder()
                            .setTitle(notice.title.take(40))
                            .setIcon(icon(android.R.drawable.ic_dialog_alert, if (notice.error) CarColor.RED else CarColor.YELLOW))
                            .setOnClickListener { screenManager.push(SettingsScreen()) }
                            .build(),
                    )
                }
                return NavigationTemplate.Builder()
                    .setActionStrip(strip.build())
                    .setMapActionStrip(mapActions())
                    .build()
            }
            val navigation = NavigationTemplate.Builder()
            if (instruction != null) {
                navigation
                    .setNavigationInfo(
                        RoutingInfo.Builder()
                            .setCurrentStep(step(instruction), distance(instruction.getDouble("maneuverDistance")))
                            .build(),
                    )
                    .setDestinationTravelEstimate(estimate(instruction))
            } else {
                // A started route or state that is not fresh shows loading. A fresh, unstarted
                // destination is a preview and shows the destination name.
                navigation.setNavigationInfo(
                    if (controller.state.started || !controller.state.fresh) {
                        RoutingInfo.Builder().setLoading(true).build()
                    } else {
                        MessageInfo.Builder(controller.destinationName).build()
                    },
                )
                if (controller.state.fresh && !controller.state.started) {
                    // optDouble returns NaN for missing keys, so the isFinite and non-negative
                    // checks skip an incomplete preview. The values are wrapped in a JSONObject so
                    // estimate can compute the arrival time.
                    controller.preview?.let { preview ->
                        val meters = preview.optDouble("distance")
                        val seconds = preview.optDouble("duration")
                        if (meters.isFinite() && seconds.isFinite() && meters >= 0 && seconds >= 0) {
                            navigation.setDestinationTravelEstimate(
                                estimate(
                                    JSONObject()
                                        .put("distanceRemaining", meters)
                                        .put("timeRemaining", seconds),
                                ),
                            )
                        }
                    }
                }
            }
            val strip = ActionStrip.Builder()
                .addAction(search)
                .addAction(settingsAction { screenManager.push(SettingsScreen()) })
            controller.device.notices.firstOrNull()?.let { notice ->
                strip.addAction(
                    Action.Builder()
                        .setTitle("Alerts")
                        .setIcon(icon(android.R.drawable.ic_dialog_alert, if (notice.error) CarColor.RED else CarColor.YELLOW))
                        .setOnClickListener { screenManager.push(SettingsScreen()) }
                        .build(),
                )
            }
            // End route appears only when there is neither an instruction nor a preview, such as
            // while a started route is still loading.
            if (instruction == null && controller.preview == null) {
                strip.addAction(action("End route", R.drawable.ic_car_close) { controller.stopNavigation() })
            }
            return navigation.setActionStrip(strip.build()).setMapActionStrip(mapActions()).build()
        }
    }

    /**
     * Every search and selection increments generation, and each coroutine applies its result only
     * if its own number is still current, so late replies from replaced requests are dropped.
     */
    private inner class SearchScreen(initial: String = "") : ObservedScreen() {
        /**
         * One random token per screen is passed to both search and retrieve, tying a selection to
         * the searches that produced it.
         */
        private val searchSession = UUID.randomUUID().toString()
        private var query = initial
        private var results = emptyList<JSONObject>()
        private var loading = false
        private var failure = ""
        private var task: Job? = null
        private var generation = 0
        /**
         * True while a selected result is being retrieved; it blocks new searches and further
         * taps.
         */
        private var selecting = false
        /**
         * Chooses between the typing view and the map-with-list view that a submitted search
         * opens.
         */
        private var showMap = false

        init {
            // A query from an intent starts searching immediately.
            if (initial.isNotBlank()) search(initial)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    task?.cancel()
                }
            })
        }

        override fun stateKey(): String = ""

        /**
         * Queries shorter than three trimmed characters clear the results without a request. For
         * example, "ab" shows "Enter a destination".
         */
        private fun search(value: String) {
            if (selecting) return
            val request = ++generation
            query = value
            task?.cancel()
            results = emptyList()
            failure = ""
            if (value.trim().length < 3) {
                loading = false
                invalidate()
                return
            }
            loading = true
            invalidate()
            task = controller.scope.launch {
                try {
                    // The wait debounces typing: a new keystroke cancels this job during the
                    // delay, so only the last text within 350 ms reaches the API.
                    delay(350)
                    val completed = controller.api.search(
                        controller.peer,
                        value.trim(),
                        searchSession,
                        controller.state.position,
                    )
                    if (request == generation) results = completed
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that a replaced search ends quietly instead of
                    // being recorded as a failure.
                    throw error
                } catch (error: Exception) {
                    if (request == generation) failure = error.message ?: "Search failed"
                } finally {
                    if (request == generation) {
                        loading = false
                        invalidate()
                    }
                }
            }
        }

        override fun onGetTemplate(): Template {
            val items = ItemList.Builder()
                .setNoItemsMessage(
                    failure.ifEmpty {
                        if (query.length < 3) "Enter a destination" else "No destinations found"
                    },
                )
            // search clears results whenever it sets a failure, so failure and results together
            // come only from a failed selection. The error row then takes one of the six slots.
            if (failure.isNotBlank() && results.isNotEmpty()) {
                items.addItem(
                    Row.Builder()
                        .setTitle("Cannot select destination")
                        .addText(failure)
                        .build(),
                )
            }
            results.take(if (failure.isBlank()) 6 else 5).forEach { result ->
                items.addItem(
                    Row.Builder()
                        .setTitle(result.optString("name"))
                        .addText(result.optString("full_address", result.optString("place_formatted")))
                        .setImage(icon(R.drawable.ic_car_place), Row.IMAGE_TYPE_ICON)
                        .setOnClickListener {
                            // The peer is captured at tap time. The generation bump discards any
                            // search still running, so its results cannot overwrite the selection
                            // state.
                            if (selecting || controller.busy) return@setOnClickListener
                            val peer = controller.peer
                            generation += 1
                            task?.cancel()
                            selecting = true
                            loading = true
                            failure = ""
                            invalidate()
                            task = controller.scope.launch {
                                try {
                                    val destination = controller.api.retrieve(controller.peer, result, searchSession)
                                    // If the device changed during retrieval, check throws
                                    // IllegalStateException, and its message becomes the failure
                                    // text.
                                    check(controller.peer == peer) { "The selected device changed. Select the destination again." }
                                    hostStopped = false
                                    controller.navigate(destination)
                                    // On success the stack returns to the home screen, and the map
                                    // starts following the route.
                                    screenManager.popToRoot()
                                    map.follow()
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    failure = error.message ?: "Cannot select destination"
                                } finally {
                                    selecting = false
                                    loading = false
                                    invalidate()
                                }
                            }
                        }
                        .build(),
                )
            }
            if (showMap) {
                val content = ListTemplate.Builder()
                    .setHeader(
                        Header.Builder()
                            .setTitle(query.take(40))
                            .setStartHeaderAction(Action.BACK)
                            .addEndHeaderAction(
                                Action.Builder()
                                    .setIcon(icon(R.drawable.ic_car_search))
                                    .setOnClickListener {
                                        showMap = false
                                        invalidate()
                                    }
                                    .build(),
                            )
                            .build(),
                    )
                    .setLoading(loading)
                // The list is attached only when not loading, so the host shows the loading
                // indicator instead of stale rows.
                if (!loading) content.setSingleList(items.build())
                return MapWithContentTemplate.Builder()
                    .setContentTemplate(content.build())
                    .setMapController(MapController.Builder().setMapActionStrip(mapActions()).build())
                    .build()
            }
            return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
                override fun onSearchTextChanged(searchText: String) {
                    // Text equal to the current query is ignored, so echoes such as the initial
                    // search text do not restart a search.
                    if (searchText != query) search(searchText)
                }

                // Submitting switches to the map view, and it searches again only if the text
                // changed or nothing was found.
                override fun onSearchSubmitted(searchText: String) {
                    showMap = true
                    if (searchText != query || results.isEmpty()) search(searchText)
                    invalidate()
                }
            })
                .setHeaderAction(Action.BACK)
                .setSearchHint("Where to?")
                .setInitialSearchText(query)
                .setLoading(loading)
                .apply { if (!loading) setItemList(items.build()) }
                .build()
        }
    }

    /**
     * Uses the default state key, so it redraws when the peer, device, busy flag or error changes.
     */
    private inner class SettingsScreen : ObservedScreen() {
        override fun onGetTemplate(): Template {
            val notices = ItemList.Builder()
            controller.device.notices.forEach { notices.addItem(noticeRow(it)) }
            notices
                .addItem(Row.Builder().setTitle(controller.label).addText(controller.device.connection).addText(controller.device.gpuLabel).build())
                .addItem(
                    Row.Builder()
                        .setTitle("Use km/h")
                        .addText("Speed and distance units")
                        .setToggle(
                            Toggle.Builder { enabled -> controller.setMetric(enabled) }
                                .setChecked(controller.device.metric != false)
                                .setEnabled(!controller.busy && controller.device.metric != null)
                                .build(),
                        )
                        .build(),
                )
                .addItem(
                    Row.Builder()
                        .setTitle(controller.device.ignition)
                        .addText(controller.device.health)
                        .addText(controller.device.software)
                        .build(),
                )
            if (controller.error.isNotBlank()) {
                notices.addItem(
                    Row.Builder()
                        .setTitle("Device request failed")
                        .addText(controller.error)
                        .build(),
                )
            }
            return ListTemplate.Builder()
                .setHeader(header("Settings", back = true))
                .setSingleList(notices.build())
                .build()
        }
    }
}
