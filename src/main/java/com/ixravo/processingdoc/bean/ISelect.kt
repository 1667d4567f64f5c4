/*
 * Gives list items a mutable selection flag and adds list helpers that check or count it.
 */
package com.ixravo.processingdoc.bean

interface ISelect {
    var isSelect: Boolean
}

/**
 * On an empty list isAllSelect and isAllNotSelect both return true, while isAnySelect returns
 * false.
 */
inline fun <reified T> List<T>.isAllSelect(): Boolean where T : ISelect {
    return this.all { it.isSelect }
}

inline fun <reified T> List<T>.isAnySelect(): Boolean where T : ISelect {
    return this.any { it.isSelect }
}

inline fun <reified T> List<T>.isAllNotSelect(): Boolean where T : ISelect {
    return this.all { !it.isSelect }
}

inline fun <reified T> List<T>.selectedCount(): Int where T : ISelect {
    return this.count { it.isSelect }
}
