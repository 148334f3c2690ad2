package com.bellazo.android.commons.thread;

import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * AsyncTaskExecutor combines the queueing behavior of a single threaded executor with a
 * {@link SimpleAsyncTask} worker. The outstanding work is held in a BlockingQueue implementation.
 * 
 * There is no need to shutdown this executor, one or more runnables may be added and the worker
 * stops itself once it has processed all entries in the backing queue.
 * 
 * Calling {@link #shutdown()} makes the worker stop before taking the next item and rejects any
 * further work.
 * 
 * Only one worker is used, therefore work items are processed in FIFO order.
 */
public class AsyncTaskExecutor implements Executor {

  private static final Logger logger = LoggerFactory.getLogger( AsyncTaskExecutor.class );

  /**
   * Holds work not yet taken by the worker; with a bounded queue, execute blocks in put while it
   * is full.
   */
  private BlockingQueue<Runnable> queue;
  private boolean running;
  /**
   * run is cleared only by shutdown and never set back; running is true while a worker is draining
   * the queue.
   */
  private boolean run;

  // governs access to run and running variables
  private Lock lock = new ReentrantLock();

  /**
   * Creates a new AsyncTaskExecutor instance.
   * 
   * @param queue backing queue should implement BlockingQueue.
   */
  public AsyncTaskExecutor( BlockingQueue<Runnable> queue ) {
    this.queue = queue;
    this.run = true;
  }

  /**
   * Creates a new AsyncTaskExecutor instance using a LinkedBlockingQueue as the backing queue.
   */
  public AsyncTaskExecutor() {
    this( new LinkedBlockingQueue<Runnable>() );
  }

  @Override
  public void execute( Runnable command ) {
    // Checked before enqueueing so work submitted after shutdown is rejected and never queued.
    checkShutdown();

    try{
      queue.put( command );
    } catch( InterruptedException ie ) {
      // Catching the interrupt clears the thread's interrupt flag, and the command is not queued.
      throw new RejectedExecutionException( "Interupted while adding to the queue", ie );
    }

    // Runs after the put so a newly started worker finds this command in the queue.
    checkWorker();
  }

  /**
   * Once shutdown is called, the executor will stop running even if there is work left in the
   * queue and no more work will be accepted.
   */
  public void shutdown() {
    lock.lock();
    try{
      run = false;
    } finally {
      lock.unlock();
    }
  }

  /**
   * checks the state of this class to determine if {@link AsyncTaskExecutor#shutdown()} was called.
   * 
   * @throws RejectedExecutionException if {@link AsyncTaskExecutor#shutdown()} was called.
   */
  private void checkShutdown() {
    boolean runLocal;

    lock.lock();
    try{
      runLocal = run;
    } finally {
      lock.unlock();
    }

    if( !runLocal ) {
      throw new RejectedExecutionException( "AsyncTaskExecutor is shutdown" );
    }
  }

  /**
   * Ensures a worker is started.
   */
  private void checkWorker() {
    lock.lock();

    try{
      // Starts at most one worker; while running is true, later calls only enqueue.
      if( !running ) {
        running = true;
        Worker worker = new Worker();
        worker.run();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Gets the next workItem from the queue. If AsyncTaskExecutor is not running or has an empty
   * queue, null is returned.
   * 
   * @return the next workItem from the queue. Null is returned for the two cases described above.
   */
  private Runnable getWork() {
    Runnable work = null;

    // After shutdown, items still in the queue are left unprocessed.
    if( shouldRun() ) {
      lock.lock();
      try{
        work = queue.poll();

        if( work == null ) {
          // Clearing running on an empty poll lets the next execute start a fresh worker.
          workerStopping();
        }
      } finally {
        lock.unlock();
      }
    }

    return work;
  }

  /**
   * Sync's state on {@link AsyncTaskExecutor#running}.
   */
  private void workerStopping() {
    lock.lock();
    try{
      running = false;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Answers the question: should the worker continue to drain the queue.
   * 
   * @return true if worker should continue, false otherwise
   */
  private boolean shouldRun() {
    boolean localRun;

    lock.lock();
    try{
      localRun = run;

      if( !run ) {
        running = false;
      }
    } finally {
      lock.unlock();
    }

    return localRun;
  }

  /**
   * <p>
   * The worker drains the queue in {@link SimpleAsyncTask#doInBackground()}.
   * 
   * Any Throwable thrown by a work item is logged and the worker continues with the next item.
   */
  private class Worker extends SimpleAsyncTask {

    @Override
    protected void doInBackground() {
      logger.debug( "Worker started" );
      Runnable item = getWork();

      while( item != null ) {
        try{
          // Catching Throwable keeps one failing item from ending the drain loop.
          item.run();
        } catch( Throwable t ) {
          logger.error( "Unable to execute work unit", t );
        }

        item = getWork();
      }
      logger.debug( "Worker stopped" );
    }

  }

}
