/*
 * Callback interface reporting a found card's type number and uid string.
 */
package com.vallerex.listener

interface BleFindCardListener {
    /**
     *如果查找到对应的card后回调
     */
    fun onFindCard(cardType:Int,uid:String)
}
