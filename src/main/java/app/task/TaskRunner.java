package app.task;

public class TaskRunner implements Runnable {
    private final BackgroundTask worker;

    public TaskRunner(BackgroundTask task) {
        this.worker = task;
    }

    @Override
    public void run() {
        // Catches Exception only, so Errors still propagate to the running thread.
        try {
            BackgroundTask.execute(worker);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
