/*
 * Runs a job at once or parks it in a JobQueue until runJobsInQueue drains the queue in poll
 * order; clear drops parked jobs without running them.
 */
package com.caltanix.sdk.internal;

public class JobQueueProxy {

    private final JobQueue jobQueue = new JobQueue();

    public void addJob(JobQueue.Job job, boolean runNow) {
        if (runNow) {
            job.run();
        } else {
            jobQueue.add(job);
        }
    }

    public void runJobsInQueue() {
        JobQueue.Job job;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    public void clear() {
        jobQueue.clear();
    }
}
