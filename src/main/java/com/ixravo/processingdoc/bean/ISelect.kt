package com.ixravo.processingdoc.bean

/**
 * Lets the list helpers below work on any selectable item type.
 */
interface ISelect {
    var isSelect: Boolean
}
