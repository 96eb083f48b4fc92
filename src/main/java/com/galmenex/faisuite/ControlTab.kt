/*
 * Defines three control tabs, each carrying the label text given for it.
 */
package com.galmenex.faisuite

internal enum class ControlTab(val label: String) {
    Add("Add/Create"),
    Tools("Tools"),
    Custom("Custom"),
}
