/*
 * Turns an item index into the key computed for the RemoteControl at that index in items.
 */
package com.galmenex.faisuite

internal class ControlFolderItemKey(
    private val key: (RemoteControl) -> Any,
    private val items: List<RemoteControl>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
