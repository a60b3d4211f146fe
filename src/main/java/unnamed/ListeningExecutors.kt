@file:Suppress("FunctionName")

package unnamed

import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.ListeningScheduledExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

fun ListeningScheduledExecutor(executor: ScheduledExecutorService): ListeningScheduledExecutorService =
    MoreExecutors.listeningDecorator(executor)

fun ListeningExecutorAdapter(executor: ExecutorService): ListeningExecutorService =
    MoreExecutors.listeningDecorator(executor)
