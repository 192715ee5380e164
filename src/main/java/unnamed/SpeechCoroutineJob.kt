package unnamed

import kotlinx.coroutines.Job

/** A launched coroutine's Job that a screen keeps in order to cancel it. */
class SpeechCoroutineJob(job: Job) : SpeechJob(job)
