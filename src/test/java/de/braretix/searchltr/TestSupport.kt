package de.braretix.searchltr

/** Waits until [condition] holds, checking every 200 ms, and fails after [timeoutSeconds]. */
fun awaitUntil(timeoutSeconds: Long = 60, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutSeconds * 1000
    while (!condition()) {
        // The condition is checked at least once, even with a timeout of 0.
        check(System.currentTimeMillis() < end) { "Condition not met within $timeoutSeconds seconds" }
        Thread.sleep(200)
    }
}

/**
 * ZooKeeper nodes the tests read directly to compare with the service's view.
 */
const val UPCOMING_FEATURES_STORE_NAME_PATH = "/just/config/just/search/ltr/upcomingFeaturesStoreName"
const val MODEL_NAME_PATH = "/just/config/just/search/ltr/modelName"
