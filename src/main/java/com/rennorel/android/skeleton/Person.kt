/*
 * Mutable pose model: a Person holds a list of KeyPoint, each with a BodyPart, an x, y Position
 * and a score. Fields start at zero, NOSE or an empty list.
 */
package com.rennorel.android.skeleton

/**
 * Pose models drawn by PosenetManager: one person with 14 key points in the RennoRel joint order.
 */
enum class BodyPart {
    NOSE,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    LEFT_ELBOW,
    RIGHT_ELBOW,
    LEFT_WRIST,
    RIGHT_WRIST,
    LEFT_HIP,
    RIGHT_HIP,
    LEFT_KNEE,
    RIGHT_KNEE,
    LEFT_ANKLE,
    RIGHT_ANKLE,
    HEAD,
    NECK
}

class Position {
    var x: Float = 0f
    var y: Float = 0f
}

class KeyPoint {
    var bodyPart: BodyPart = BodyPart.NOSE
    var position: Position = Position()
    var score: Float = 0f
}

class Person {
    var keyPoints = listOf<KeyPoint>()
}
