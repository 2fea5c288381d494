/*
 * Keeps two process-wide lists of activities, fed by the framework's lifecycle callbacks once
 * init(application) registers the single lazy instance. An activity joins the alive list when
 * created and leaves it when destroyed; it joins the showing list when resumed and leaves it when
 * paused. Entries are appended, so the last element of each list is the most recent, and the top
 * getters and close methods rely on that. The close methods finish activities from the end of the
 * alive list and remove them themselves, so the later destroy callback has nothing left to remove.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
import com.vallerex.extentions.RxLifeScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android界面管理类
 * 继承应用级别的Activity生命周期回调接口。
 */
class ActivityUtils private constructor(): ActivityLifecycleCallbacks {
    companion object{
        /**
         * 当前在前台界面的Activity列表
         */
        @SuppressLint("StaticFieldLeak")
        private val showingActivity = ArrayList<Activity>()

        /**
         * 当前还存活的Activity列表
         */
        @SuppressLint("StaticFieldLeak")
        private val aliveActivity = ArrayList<Activity>()

        /**
         * 初始化对象
         */
        val init: ActivityUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            // SYNCHRONIZED lazy means that concurrent first reads still build exactly one
            // instance, and that instance is the one passed to registration.
            ActivityUtils()
        }

        /**
         * 初始化回调接口
         */
        fun init(application: Application){
            // Call this once per process, because each registration adds another callback and a
            // second call would record every activity twice.
            application.registerActivityLifecycleCallbacks(init)
        }

    }

    /**
     * 获取当前存活的Activity列表
     */
    fun getAliveActivity(): ArrayList<Activity>{

        // Returns the tracked list itself, not a copy, so changes made by callers alter the shared
        // state.
        return aliveActivity
    }

    /**
     * 获取当前在前台界面Activity列表
     */
    fun getShowingActivity(): ArrayList<Activity>{
        return showingActivity
    }

    /**
     * 获取最上层的已打开的Activity
     */
    fun getTopAliveActivity(): Activity?{

        return if(aliveActivity.size > 0){
            aliveActivity[aliveActivity.size - 1]
        }else{
            null
        }
    }

    /**
     * 获取最上层在前台显示的Activity
     */
    fun getTopShowingActivity(): Activity?{
        return if(getShowingActivity().size > 0){
            getShowingActivity()[getShowingActivity().size - 1]
        }else{
            null
        }
    }


    /**
     * 清空所有Activity
     */
    @Synchronized
    fun clearActivity(){
        // Removing through the iterator keeps the loop valid while the list shrinks, whereas
        // removing from the list during a for-each would throw ConcurrentModificationException.
        val iterator: MutableIterator<Activity> = aliveActivity.iterator()
        while (iterator.hasNext()) {
            val activity: Activity = iterator.next()
            activity.finish()
            iterator.remove()
        }
    }

    /**
     * 从上往下数，关闭指定数量的Activity
     */
    @Synchronized
    fun closeLastActivity(count: Int){
        // For example, count 2 with [A, B, C] finishes C and then B, leaving [A]. A count larger
        // than the list stops once the list is empty.
        if(count > 0 && aliveActivity.size > 0){
            val activity = aliveActivity.last()
            aliveActivity.remove(activity)
            activity.finish()
            closeLastActivity(count - 1)
        }
    }

    /**
     * 将某一类型的Activity以上的Activity，全部关闭
     */
    @Synchronized
    fun closeLastActivityByName(name: String){
        if(name.isNotEmpty() && aliveActivity.isNotEmpty()){
            val activity = aliveActivity.last()
            val activityName = activity.javaClass.name
            // This is a substring match on the fully qualified class name, and the first activity
            // from the top that matches is kept along with everything below it. With
            // [MainActivity, DetailActivity, PayActivity] and "Main", PayActivity and
            // DetailActivity finish. If nothing matches, every activity finishes.
            if(!activityName.contains(name)){
                aliveActivity.remove(activity)
                activity.finish()
                closeLastActivityByName(name)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        getAliveActivity().add(activity)
        LogUtils.d("onActivityCreated: ${activity.localClassName}")
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.d("onActivityStarted: ${activity.localClassName}")
    }

    override fun onActivityResumed(activity: Activity) {
        //程序前台运行
        getShowingActivity().add(activity)
        LogUtils.d("onActivityResumed: ${activity.localClassName}")

    }

    override fun onActivityPaused(activity: Activity) {
        //程序进入后台
        getShowingActivity().remove(activity)
        LogUtils.d("onActivityPaused: ${activity.localClassName}")
    }

    override fun onActivityStopped(activity: Activity) {
        LogUtils.d("onActivityStopped: ${activity.localClassName}")

        //保证LOG能够写入文件
        RxLifeScope().launch {
            withContext(Dispatchers.IO){
                LogUtils.logFlushSync()
            }
        }
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
        LogUtils.d("onActivitySaveInstanceState: ${activity.localClassName}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        aliveActivity.remove(activity)
        LogUtils.d("onActivityDestroyed: ${activity.localClassName}")
    }



}
