/*
 * Singleton factory function: calling it returns a new ReadCardManager each time.
 */
package com.vallerex.readcard

object ReadCardManagerFactory : () -> ReadCardManager {

    override operator fun invoke(): ReadCardManager = ReadCardManager()
}
