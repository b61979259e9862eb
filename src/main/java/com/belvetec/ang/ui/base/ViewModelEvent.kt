/*
 * Marker for one-off events a view model sends to its screen (as opposed to held UI state).
 */
package com.belvetec.ang.ui.base

interface ViewModelEvent
