/*
 * Stand-in for the native library libjadecocoon, the game and its engine, which is built
 * elsewhere. It holds nothing: it only lets MainActivity's System.loadLibrary("jadecocoon")
 * succeed. The Maven build compiles it to target/native/libjadecocoon.so.
 */
