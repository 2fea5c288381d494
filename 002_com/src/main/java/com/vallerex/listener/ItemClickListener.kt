package com.vallerex.listener

interface ItemClickListener {
    fun onClickItem(view: android.view.View?, position: Int)
}
