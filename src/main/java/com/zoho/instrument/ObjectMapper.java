/*
 * Maps each call class to a short code, a numeric call type and a display name. Three registries
 * are filled together by addMappings, starting from the static block. createCall looks up the code
 * stored in a marshalled map and creates an empty instance of the matching class, ready for
 * loadValues. The numeric call types key the display-name map.
 */
package com.zoho.instrument;

import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.common.ClamAVCall;
import com.zoho.instrument.common.ClamAVConnectionCall;
import com.zoho.instrument.common.HBaseCall;
import com.zoho.instrument.common.HBaseConnectionCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.instrument.common.RabbitMQCall;
import com.zoho.instrument.common.RabbitMQConnectionCall;
import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.memcache.MemCacheCall;
import com.zoho.instrument.memcache.MemcacheConnectionCall;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.redis.RedisConnectionCall;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ObjectMapper {
	/**
	 * Numeric call types stored in Attachment and, widened to long, used as keys of the
	 * display-name map.
	 */
	public static final int APP_CALL_TYPE = 0;
	public static final int HTTP_CALL_TYPE = 1;
	public static final int DNS_CALL_TYPE = 2;
	public static final int DFS_CALL_TYPE = 3;
	public static final int SQL_CALL_TYPE = 4;
	public static final int CONNECTION_CALL_TYPE = 5;
	public static final int HTTPS_CALL_TYPE = 6;
	public static final int REQ_CALL_TYPE = 7;
	public static final int MEM_CALL_TYPE = 8;
	public static final int RED_CALL_TYPE = 9;
	public static final int REDIS_CONNECTION_CALL_TYPE = 10;
	public static final int MEM_CONNECTION_CALL_TYPE = 11;
	public static final int HTTP_CONNECTION_CALL_TYPE = 12;
	public static final int CASSANDRA_CALL_TYPE = 13;
	public static final int ANTI_VIRUS = 20;
	public static final int KAFKA = 21;
	public static final int HBASE = 31;
	public static final int BLUR = 32;
	public static final int RABBITMQ = 33;
	public static final int ANTI_VIRUS_CONNECTION = 34;
	public static final int KAFKA_CONNECTION = 35;
	public static final int HBASE_CONNECTION = 36;
	public static final int RABBITMQ_CONNECTION = 37;
	public static final int RSERVER = 22;
	public static final int PSERVER = 23;
	public static final int MPSERVER = 24;
	public static final int XMPPSERVER = 25;
	public static final int IRSERVER = 26;
	public static final int DAVSERVER = 27;
	public static final int AWSSERVER = 28;
	public static final int ACSSERVER = 29;
	public static final int NRSERVER = 30;

  /**
   * code_class maps code to class and call type, class_code maps class to code, and
   * callTypeVsDisplayName maps call type to display name.
   */
  private static ConcurrentHashMap<String, Attachment> code_class = new ConcurrentHashMap<String, Attachment>();
  private static ConcurrentHashMap<Class, String> class_code = new ConcurrentHashMap<Class, String>();
  private static ConcurrentHashMap<Long, String> callTypeVsDisplayName = new ConcurrentHashMap<Long, String>();
  private static Logger logger = Logger.getLogger(ObjectMapper.class.getName());

  static {
    addMappings(Request.class, "RQ", REQ_CALL_TYPE, "Request");
    // HTTPCall is registered twice, so both "HS" and "HT" create an HTTPCall, but
    // getCodeForClass(HTTPCall.class) returns "HT" because the later put overwrites the first.
    addMappings(HTTPCall.class, "HS", HTTPS_CALL_TYPE, "HTTPS");
    addMappings(HTTPCall.class, "HT", HTTP_CALL_TYPE, "HTTP");
    addMappings(DNSCall.class, "DN", DNS_CALL_TYPE, "DNS");
    addMappings(DFSCall.class, "DF", DFS_CALL_TYPE, "DFS");
    addMappings(APPCall.class, "AP", APP_CALL_TYPE, "APP");
    addMappings(MemCacheCall.class, "ME", MEM_CALL_TYPE, "MEMCACHE");
    addMappings(RedisCall.class, "RE", RED_CALL_TYPE, "REDIS");
    addMappings(RedisConnectionCall.class, "RE_CONN", REDIS_CONNECTION_CALL_TYPE, "REDIS_CONNECTION");
    addMappings(MemcacheConnectionCall.class, "ME_CONN", MEM_CONNECTION_CALL_TYPE, "MEMCACHE_CONNECTION");
    addMappings(HTTPConnectionCall.class, "HC", HTTP_CONNECTION_CALL_TYPE, "HTTP_CONNECTION");
    addMappings(CassandraCall.class, "CA", CASSANDRA_CALL_TYPE, "CASSANDRA");
    addMappings(ClamAVCall.class, "AV", ANTI_VIRUS, "CLAMAV");
    addMappings(KafkaCall.class, "KF", KAFKA, "KAFKA");
    addMappings(HBaseCall.class, "HB", HBASE, "HBASE");
    addMappings(RabbitMQCall.class, "RMQ", RABBITMQ, "RABBITMQ");

    addMappings(ClamAVConnectionCall.class, "AV_CN", ANTI_VIRUS_CONNECTION, "CLAMAV_CONNECTION");
    addMappings(KafkaConnectionCall.class, "KF_CN", KAFKA_CONNECTION, "KAFKA_CONNECTION");
    addMappings(HBaseConnectionCall.class, "HB_CN", HBASE_CONNECTION, "HBASE_CONNECTION");
    addMappings(RabbitMQConnectionCall.class, "RMQ_CN", RABBITMQ_CONNECTION, "RABBITMQ_CONNECTION");
  }

  /**
   * Re-registering a class or code replaces the earlier entry in each map.
   */
  public static void addMappings(Class callClazz, String code, Integer dbCallType, String displayName) {
    class_code.put(callClazz, code);
    code_class.put(code, new Attachment(callClazz, dbCallType));
    // Keys are widened to long, so lookups need a Long: get(7L) returns "Request", while an
    // Integer 7 matches nothing.
    callTypeVsDisplayName.put((long) dbCallType, displayName);
  }

  public static String getCodeForClass(Class clazz) {
    return class_code.get(clazz);
  }

  /**
   * An unregistered code gives a null attachment, and reading its class throws
   * NullPointerException.
   */
  private static Class getClass(String callType) throws Exception {
    Attachment attachment = code_class.get(callType);
    return attachment.clazz;
  }

  /**
   * The class is instantiated through its no-argument constructor, and the result is an empty Call
   * to be filled by loadValues.
   */
  static Call createCall(Map callMap) throws Exception {
    Class clazz = getClass((String) callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
    return (Call) clazz.newInstance();
  }

  static class Attachment {
    Class clazz = null;
    int dbCallType = 0;

    Attachment(Class clazz, int dbCallType) {
      this.clazz = clazz;
      this.dbCallType = dbCallType;
    }
  }

  /**
   * Throws NullPointerException for a code that was never registered.
   */
  public static int getDBCallType(String callType) {
    return code_class.get(callType).dbCallType;
  }

  /**
   * Returns the live registry map, so later addMappings calls show up in it.
   */
  public static Map<Long, String> getDisplayNameMap() {
    return callTypeVsDisplayName;
  }

  /**
   * The key set is a view of the live map, so codes registered later appear in it as well.
   */
  public static Set<String> getCodeSet() {
    return code_class.keySet();
  }
}
