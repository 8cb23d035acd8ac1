package com.renrivio.haku_x.ui.library

class LibraryScreenGameListLambdaInlinedItemsDefaultClosure7x0x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps an index to the caller's key for that item; index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
