/*
 * The native library loads when Keys is first used, before either external getter runs.
 */
package fr.draroria.Extensions

object Keys {

    init {
        System.loadLibrary("native-lib")
    }

    external fun getAK(): String
    external fun getSK(): String
}
