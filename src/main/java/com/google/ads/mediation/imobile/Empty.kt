/*
 * Declares a class with no members, state or behavior in this package.
 */
package com.google.ads.mediation.imobile

class Empty
