// Stand-in for the platform's kd.bos.threads.ThreadPools: there is no pool here; executeOnce runs the task
// to its end in the calling thread before it returns (an exception from the task reaches the caller).
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
