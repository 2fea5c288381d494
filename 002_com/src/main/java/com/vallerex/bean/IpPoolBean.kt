/*
 * Mutable address-and-port entry; defaults give an empty, usable entry with priority 1.
 */
package com.vallerex.bean

data class IpPoolBean(var ip:String="",
                      var port:Int=0,
                      var priority:Int=1,
                      var isCanUse:Boolean=true,
                      var lastUseTime:Long=0,
                      var type:Int=0)
