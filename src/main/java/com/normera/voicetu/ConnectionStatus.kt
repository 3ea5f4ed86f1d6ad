/*
 * Three connection states, with ordinals 0 to 2 in declaration order.
 */
package com.normera.voicetu

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
