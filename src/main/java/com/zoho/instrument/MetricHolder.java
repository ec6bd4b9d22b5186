/*
 * Buffers metric objects in a bounded queue and ships them from a background timer thread.
 * Producers call addMetrics without blocking and count each drop when the queue is full. The
 * timer's first run never returns, because its task loops forever taking from the queue. Each item
 * is marshalled into a FragmentOutputStream over the client registered in MonitoringClient for
 * this holder's type.
 */
package com.zoho.instrument;

import com.zoho.instrument.transport.FragmentOutputStream;
import com.zoho.instrument.transport.UDPClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricHolder {

  public static enum MetricHolderType {
    REQUEST, LINE, HISTOGRAM
  }

  private int queue_size = Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE);
  /**
   * A configured size of 0 falls back to a capacity of 1000.
   */
  private BlockingQueue<Object> completedRequest = new LinkedBlockingQueue<Object>(queue_size == 0 ? 1000 : queue_size);
  private static long start_delay = 5 * 1000;
  private static long interval = 100;
  private static Logger logger = Logger.getLogger(MetricHolder.class.getName());
  private AtomicLong currentQueueFull = new AtomicLong();
  private StatsClient statsClient;
  private MetricHolderType holderType;

  public MetricHolder(MetricHolderType type) {
    holderType = type;
    startMetricSenderThread(type);
  }

  private void startMetricSenderThread(MetricHolderType type) {
    // This is a daemon timer, so it does not keep the JVM alive. The first run starts after 5
    // seconds and then loops forever, so the 100 ms period never produces a second run.
    Timer timer = new Timer("metric-sender-" + type.name(), true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        sendCompletedReqToServer();
      }
    }, start_delay, interval);
  }

  public void addMetrics(Object metrics) {
    // offer returns false instead of blocking when the queue is full; the object is dropped and
    // counted.
    boolean isadded = completedRequest.offer(metrics);
    if (!isadded) {
      currentQueueFull.incrementAndGet();
      logger.log(Level.INFO, "Instrumentation Queue is full. size :" + Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE) + ". So discarding monitoring of the request");
    }
  }

  private void sendCompletedReqToServer() {
    // take blocks until an item is available, and every Throwable is logged so the loop keeps the
    // sender thread alive.
    while (true) {
      Object metricObject = null;
      try {
        metricObject = completedRequest.take();
        marshallAndSend(metricObject);
      } catch (Throwable exc) {
        logger.log(Level.INFO, "Exception while taking metrics from queue", exc);
      }
    }
  }

  private void marshallAndSend(Object metrics) {
    try {
      // Without a registered client the item has already been taken from the queue and is silently
      // lost.
      if (getStatsClient() == null) {
        return;
      }
      FragmentOutputStream out = new FragmentOutputStream((UDPClient) getStatsClient());
      Marshaller.marshall(metrics, out);
      out.close();
    } catch (Throwable exc) {
      logger.log(Level.INFO, "Exception while sending request metrics to server", exc);
    }
  }

  private StatsClient getStatsClient() {
    if (statsClient == null) {
      statsClient = MonitoringClient.getClient(holderType);
    }
    return statsClient;
  }

  /**
   * getAndSet(0) reports the drops since the previous call and restarts the count from zero in one
   * atomic step.
   */
  void sendMetricQueueFullStats() throws Exception {
    long currentQueueFullCount = currentQueueFull.getAndSet(0);
    TimeSeriesDispatcher.add("MI_Queue_Full_" + holderType.name(), System.currentTimeMillis(), currentQueueFullCount, StatsVO.AggregationPolicy.NONE, Stats.Scope.JVM,
        StatsVO.Space.FRAMEWORK);
  }

}
