/*
 * Turns an item index into the content type of the RemoteControl at that index in items.
 */
package com.galmenex.faisuite

internal class ControlFolderItemContentType(
    private val contentType: (RemoteControl) -> Any?,
    private val items: List<RemoteControl>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
