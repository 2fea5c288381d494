/*
 * Supplies the new AutoGradeReader that the companion's lazy holder stores.
 */
package autoupgrade.init

/**
 * 延迟创建 AutoGradeReader 单例
 */
object AutoUpgraderFactory : Function0<AutoGradeReader> {

    override fun invoke(): AutoGradeReader {
        return AutoGradeReader()
    }

}
