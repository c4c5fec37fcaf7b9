/*
 * Lists the kinds of replay record; ReplayRecord stores each constant by name and reads it back
 * with valueOf, so lines stored under a renamed or removed constant are skipped when read.
 */
package dev.talviren.globalreplay.storage;

public enum RecordType {
    SERVER_START,
    SERVER_STOP,

    PLAYER_FRAME,
    BLOCK_BREAK,
    BLOCK_PLACE,
    EXPLOSION_BLOCK,
    CONTAINER_SNAPSHOT,
    PLAYER_INVENTORY,
    PLAYER_DEATH,
    PLAYER_RESPAWN,
    DIMENSION_CHANGE,
    PLAYER_JOIN,
    PLAYER_QUIT,
    PLAYER_LEFT_CLICK,
    PLAYER_RIGHT_CLICK,
    PLAYER_CONSUME,
    PLAYER_PICKUP_ITEM,
    PLAYER_DROP_ITEM,
    PLAYER_HELD_ITEM,
    PLAYER_INVENTORY_CLICK,

    CONTAINER_OPEN,
    CONTAINER_CLOSE
}
