package com.galmenex.faisuite

import androidx.compose.ui.graphics.Color

private data class TaskState(val label: String, val color: Color)
