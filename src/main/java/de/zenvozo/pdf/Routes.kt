/*
 * Holds the route strings for the two navigation destinations.
 */
package de.zenvozo.pdf

// Navigations-Ziele
private object Routes {
    const val HOME = "home"
    const val VIEWER = "viewer"
}
