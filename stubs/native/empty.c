/* Stand-in for the native libraries SDL2 and main: empty libraries, so that
 * System.loadLibrary finds them. The game itself is not here. */
