@file:JvmName("RoomKeys")

package app.remote

import java.security.SecureRandom

private const val ROOM_KEY_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

/** Random room or relay key: [length] lowercase letters and digits. */
fun generateRoomKey(length: Int): String {
    val random = SecureRandom()
    return String(CharArray(length) { ROOM_KEY_ALPHABET[random.nextInt(ROOM_KEY_ALPHABET.length)] })
}
