/*
 * Declares a fixed enumeration of three platform values, without fields or behavior.
 */
package com.bradania.family

enum class FamilyPlatform { IOS, ANDROID, DESKTOP }
