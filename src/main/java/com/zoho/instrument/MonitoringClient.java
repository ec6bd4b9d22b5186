/*
 * Static registry mapping each MetricHolderType to the StatsClient its MetricHolder sends through;
 * initialize delegates to InstrumentManager.
 */
package com.zoho.instrument;

import com.zoho.instrument.MetricHolder.MetricHolderType;

import java.util.HashMap;
import java.util.Map;

public class MonitoringClient {

  private static Map<MetricHolderType, StatsClient> clients = new HashMap<MetricHolderType, StatsClient>();

  public static void initialize() throws Exception {
    InstrumentManager.initialize();
  }

  public static void setClient(MetricHolderType type, StatsClient statsClient) {
    clients.put(type, statsClient);
  }

  public static StatsClient getClient(MetricHolderType type) {
    return clients.get(type);
  }

}
