/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.calnenix.mobile.analytics;

class CalnenixQueueHandlerContinuous$1 {}
