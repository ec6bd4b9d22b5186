/*
 * Records the timing of one Redis connection step for a given cluster, pool and database number,
 * as a Call that converts to and from an integer-keyed map. newInstance sets the call type and all
 * three fields. start stamps absolute and request-relative start times without calling the base
 * start, and complete passes the configured connection duration threshold to checkAndInstrument
 * after the base completion.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class RedisConnectionCall extends Call{
    private String clusterIp;
    private String poolName;
    private int dbName;
    
    @Override
    public void start(){
        Request req = InstrumentManager.getCurrentRequest();
        // With a current request the stored start is relative, e.g. a request start of 1000 and a
        // current time of 1300 gives 300; without one, only startTime is set.
        startTime = System.currentTimeMillis();
        if(req != null){
            setStartTime(startTime-req.getStartTime());
        }
    }
    public static RedisConnectionCall newInstance(String clusterIP,String poolName, int dbName){
        RedisConnectionCall connCall = new RedisConnectionCall();
        connCall.setCallType(ObjectMapper.getCodeForClass(RedisConnectionCall.class));
        connCall.setClusterIP(clusterIP);
        connCall.setPoolName(poolName);
        connCall.setDBName(dbName);
        return connCall;
    }
    
    public void setClusterIP(String clusterIP){ this.clusterIp = clusterIP;}
    
    public void setPoolName(String poolName){ this.poolName = poolName;}
    
    public String getPoolName(){ return poolName;}
    
    public Integer getDBName(){ return dbName;}
    
    /**
     * The Integer is unboxed into the int field, so a null argument throws NullPointerException.
     */
    public void setDBName(Integer dbName){ this.dbName = dbName;}
    
    public String getClusterIP(){ return clusterIp;}
    
    @Override
    protected String getDestination() {
        return getClusterIP();
    }
    
    @Override
    public void complete() {
        super.complete();
        
        // A missing configuration value yields a threshold of 0.
        int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : 
                Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
        checkAndInstrument(thresholdDuration);
    }
    
    static class RedisConnectionCallMarshallerUtil{
        public static final Integer CLUSTER_IP= 1;
        public static final Integer POOL_NAME = 2;
        public static final Integer DB_NAME = 3;
    }
    
    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setClusterIP(map.get(RedisConnectionCallMarshallerUtil.CLUSTER_IP).toString());
        setPoolName(map.get(RedisConnectionCallMarshallerUtil.POOL_NAME).toString());
        // All three entries must be present; the database number is parsed back from its string
        // form, matching the Integer that asMap writes.
        setDBName(Integer.valueOf(map.get(RedisConnectionCallMarshallerUtil.DB_NAME).toString()));
        
    }
    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> requestMap = super.asMap();
        requestMap.put(RedisConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());
        requestMap.put(RedisConnectionCallMarshallerUtil.POOL_NAME, getPoolName());
        requestMap.put(RedisConnectionCallMarshallerUtil.DB_NAME, getDBName());
        return requestMap;
    }
}
