/*
 * Holds a fixed set of named float values, each defaulting to 0F, so an instance built with no
 * arguments has every value at zero.
 */
package com.ralvenix.objects

/**
 * Every field is a private var with no SerializedName annotation, so a reflective JSON mapper such
 * as Gson would match keys to these exact property names and could set them despite the private
 * modifier. Being a data class, the generated equals, hashCode, copy and toString take in all of
 * these values, so two instances are equal only when every float matches exactly, and any value
 * left unset by a caller or mapper stays at its 0F default.
 */
data class BlendshapeRes(
    private var eyeBlinkLeft: Float = 0F,
    private var eyeLookDownLeft: Float = 0F,
    private var eyeLookInLeft: Float = 0F,
    private var eyeLookOutLeft: Float = 0F,
    private var eyeLookUpLeft: Float = 0F,
    private var eyeSquintLeft: Float = 0F,
    private var eyeWideLeft: Float = 0F,

    private var eyeBlinkRight: Float = 0F,
    private var eyeLookDownRight: Float = 0F,
    private var eyeLookInRight: Float = 0F,
    private var eyeLookOutRight: Float = 0F,
    private var eyeLookUpRight: Float = 0F,
    private var eyeSquintRight: Float = 0F,
    private var eyeWideRight: Float = 0F,

    private var jawForward: Float = 0F,
    private var jawLeft: Float = 0F,
    private var jawRight: Float = 0F,
    private var jawOpen: Float = 0F,

    private var mouthClose: Float = 0F,
    private var mouthFunnel: Float = 0F,
    private var mouthPucker: Float = 0F,
    private var mouthLeft: Float = 0F,
    private var mouthRight: Float = 0F,
    private var mouthSmileLeft: Float = 0F,
    private var mouthSmileRight: Float = 0F,
    private var mouthFrownLeft: Float = 0F,
    private var mouthFrownRight: Float = 0F,
    private var mouthDimpleLeft: Float = 0F,
    private var mouthDimpleRight: Float = 0F,
    private var mouthStretchLeft: Float = 0F,
    private var mouthStretchRight: Float = 0F,
    private var mouthRollLower: Float = 0F,
    private var mouthRollUpper: Float = 0F,
    private var mouthShrugLower: Float = 0F,
    private var mouthShrugUpper: Float = 0F,
    private var mouthPressLeft: Float = 0F,
    private var mouthPressRight: Float = 0F,
    private var mouthLowerDownLeft: Float = 0F,
    private var mouthLowerDownRight: Float = 0F,
    private var mouthUpperUpLeft: Float = 0F,
    private var mouthUpperUpRight: Float = 0F,

    private var browDownLeft: Float = 0F,
    private var browDownRight: Float = 0F,
    private var browInnerUp: Float = 0F,
    private var browOuterUpLeft: Float = 0F,
    private var browOuterUpRight: Float = 0F,

    private var cheekPuff: Float = 0F,
    private var cheekSquintLeft: Float = 0F,
    private var cheekSquintRight: Float = 0F,

    private var noseSneerLeft: Float = 0F,
    private var noseSneerRight: Float = 0F,

    private var tongueOut: Float = 0F,

    private var headRoll: Float = 0F,

    private var leftEyeRoll: Float = 0F,
    private var rightEyeRoll: Float = 0F
)
