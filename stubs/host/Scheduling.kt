// Stand-in for the host's cron jobs, on Spring's scheduler.
package jetbrains.youtrack.scheduling

import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger
import java.util.concurrent.ScheduledFuture

abstract class LocalCronScheduling : ApplicationListener<ContextRefreshedEvent> {
    private val scheduler = ThreadPoolTaskScheduler().apply { isDaemon = true; initialize() }
    private var task: ScheduledFuture<*>? = null
    var trigger: CronTrigger? = null
        private set

    abstract fun execute()

    abstract fun getCron(): String

    override fun onApplicationEvent(event: ContextRefreshedEvent) = reschedule()

    /** Schedules the job on the cron expression read now. */
    @Synchronized
    fun reschedule() {
        task?.cancel(false)
        trigger = CronTrigger(getCron()).also { task = scheduler.schedule(Runnable { execute() }, it) }
    }
}
