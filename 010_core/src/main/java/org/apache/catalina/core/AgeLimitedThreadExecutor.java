package org.apache.catalina.core;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.tomcat.util.threads.AgeLimitedTaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;

/**
 * A StandardThreadExecutor whose thread pool is backed by an
 * AgeLimitedTaskQueue.  Every command passed to the single-argument execute
 * is remembered, and a command that has been seen before is refused.
 *
 */
public class AgeLimitedThreadExecutor extends StandardThreadExecutor
{

	private AgeLimitedTaskQueue taskqueue = null;
    /**
     * Static, so the set of seen commands is shared by every instance of this executor and
     * survives stop and restart; a command stays in it while anything else still holds it, and
     * lookups rely on the command's equals and hashCode.
     */
    private static Set<Runnable> commands = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());


    /**
     * Start the component and implement the requirements of
     * {@link org.apache.catalina.util.LifecycleBase#startInternal()}.
     *
     * @exception LifecycleException if this component detects a fatal error
     *  that prevents this component from being used
     */
	@Override
	protected void startInternal () throws LifecycleException {
        taskqueue = new AgeLimitedTaskQueue(maxQueueSize);
        TaskThreadFactory tf = new TaskThreadFactory(namePrefix,daemon,getThreadPriority());
        executor = new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS,taskqueue, tf);
        executor.setThreadRenewalDelay(threadRenewalDelay);
        if (prestartminSpareThreads) {
            executor.prestartAllCoreThreads();
        }
        // The queue is given its parent only after the pool is built, because the pool's
        // constructor needs the queue first.
        taskqueue.setParent(executor);

        setState(LifecycleState.STARTING);
	}


    /**
     * Executes the given command at some time in the future by passing it
     * to the parent executor, unless the same command has been executed
     * before, in which case it is refused and a stack trace is printed.
     * @param command the command to execute in the executor
     * @throws RuntimeException if this task cannot be
     * accepted for execution
     */
	@Override
	public void execute (Runnable command) {
		// The check and the add are made under a lock on the set, so of two threads passing the
		// same command at once only one gets past the check.
		synchronized (commands) {
		try {
            if(commands.contains(command)){
                System.out.println("Refusing to execute command - I've seen this one before!");
                new Exception().printStackTrace();
            } else {
                // The command is recorded only after the parent accepts it, so a rejected command
                // is not remembered and may be submitted again.
                super.execute(command);
                System.out.println(String.format("Executed command %s", command.hashCode()));
                commands.add(command);
            }
        }catch (RejectedExecutionException rx) {
			System.out.println("Failed to execute a task . . . now what?");
            throw new RuntimeException("Break things!!!");
        }
		}
	}

    /**
     * Executes the given command at some time in the future by passing it
     * to the parent executor.
     * @param command the command to execute in the executor
     * @param timeout passed on to the parent executor
     * @param unit passed on to the parent executor
     * @throws RuntimeException if this task cannot be
     * accepted for execution
     */
    @Override
    public void execute (Runnable command, long timeout, TimeUnit unit) {
        try {
            // Commands passed with a timeout are neither checked against nor added to the set of
            // seen commands.
            super.execute(command,timeout,unit);
            System.out.println(String.format("Executed command %s with timeout %s", command.hashCode(), String.valueOf(timeout)));
        }catch (RejectedExecutionException rx) {
            System.out.println("Failed to execute a task . . . now what?");
            throw new RuntimeException("Break things!!!");

        }
    }

}
