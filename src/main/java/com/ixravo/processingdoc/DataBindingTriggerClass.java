/*
 * Empty public class with no members, so it defines no behavior.
 */
package com.ixravo.processingdoc;

public class DataBindingTriggerClass {
}
