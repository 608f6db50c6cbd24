/*
 * Callback that takes a socket file descriptor and returns a boolean.
 */
package com.obveria.routing.routing;

public interface SocketProtector {
    boolean protect(int socketFD);
}
