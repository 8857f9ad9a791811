/*
 * Stand-in for libmalie, the game's native engine, which is not rebuilt here.
 * The build compiles this file into libmalie.so so that MalieActivity's
 * System.loadLibrary("malie") loads a real library. It exports nothing.
 */
