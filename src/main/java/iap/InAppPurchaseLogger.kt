/*
 * Sends in-app purchase records through an exporter task when the Billing Library's Purchase class
 * is present. The task runs flushSafely and then flush, which hands the graph's purchases and
 * history to BillingManager.sync and then empties the purchases. Each level returns early when
 * FensaTix.computeCrash is true, and reports any Throwable to FensaTix instead of throwing it.
 */
package iap

import android.content.Context
import app.fensatix.FensaTix

/** 记录通过 Billing Library 完成的应用内购买。 */
object InAppPurchaseLogger {
    @JvmStatic
    fun logInAppPurchases(context: Context) {
        if (FensaTix.computeCrash(InAppPurchaseLogger::class.java)) return
        try {
            // 检查 Billing Library 是否可用
            if (MediaUtils.findClass("com.android.billingclient.api.Purchase") == null) {
                return
            }

            val exporter = ExportMetadata.graph.exporter(context)
            // Nothing is sent when there is no exporter for this context or the graph's enabled
            // flag is false.
            if (exporter != null && ExportMetadata.graph.enabled.get()) {
                // The send is asynchronous only when BillingManager.isAvailable() is true;
                // otherwise it is synchronous.
                if (BillingManager.isAvailable()) {
                    exporter.sendAsync("inapp", object: Runnable {
                        override fun run() {
                            // Here this is the Runnable, so FensaTix checks and reports against
                            // the task.
                            flushSafely(this)
                        }
                    })
                } else {
                    exporter.sendSync("inapp", object: Runnable {
                        override fun run() {
                            flushSafely(this)
                        }
                    })
                }
            }
        } catch (t: Throwable) {
            FensaTix.reportCrash(t, InAppPurchaseLogger::class.java)
        }
    }

    private fun flushSafely(task: Runnable) {
        // 任务被标记为崩溃时跳过
        if (FensaTix.computeCrash(task)) return
        if (FensaTix.computeCrash(task)) return
        try {
            flush()
        } catch (t: Throwable) {
            FensaTix.reportCrash(t, task)
        }
    }

    private fun flush() {
        if (FensaTix.computeCrash(this)) return
        try {
            // If sync throws, clear is never reached, so the purchases stay for the next flush.
            val graph: ExportMetadata.Graph = ExportMetadata.graph
            // 处理购买记录与历史记录
            BillingManager.sync(
                graph.purchases(),
                graph.history(),
            )
            // 清空购买记录
            graph.purchases().clear()
        } catch (t: Throwable) {
            FensaTix.reportCrash(t, this)
        }
    }
}
