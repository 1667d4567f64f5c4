/*
 * Constants class holding a single integer field, _all, set to zero.
 */
package com.ixravo.processingdoc;

public class BR {
    public static final int _all = 0;
}
