/*
 * Records the timing of one memcache connection step for a named pool, as a Call that can be
 * turned into an integer-keyed map and rebuilt from one. newInstance fixes the call type and pool
 * name, while the cluster IP is set separately and serves as the call's destination. start stamps
 * the times, and complete hands the configured connection duration threshold to checkAndInstrument
 * after the base completion.
 */
package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class MemcacheConnectionCall extends Call{
    private String clusterIp ;
    private String poolName;
    
    @Override
    public void start(){
        Request req = InstrumentManager.getCurrentRequest();
        // The absolute time goes in startTime; with a current request, setStartTime gets the
        // offset from that request's start, e.g. a request started at 1000 and now at 1300 gives
        // 300.
        startTime = System.currentTimeMillis();
        if(req != null) {
            setStartTime(startTime-req.getStartTime());
        }      
    }
    
    public static MemcacheConnectionCall newInstance(String poolName){
        MemcacheConnectionCall connCall = new MemcacheConnectionCall();
        connCall.setCallType(ObjectMapper.getCodeForClass(MemcacheConnectionCall.class));
        connCall.setPoolName(poolName);
        return connCall;
    }
    
    public void setClusterIP(String clusterIP){ this.clusterIp = clusterIP;}
    
    public void setPoolName(String poolName){ this.poolName = poolName;}
    
    public String getPoolName(){ return poolName;}
    
    public String getClusterIP(){ return clusterIp;}
    
    @Override
    protected String getDestination() {
        return getClusterIP();
    }
    
    @Override
    public void complete() {
        super.complete();
        
        // When no value is configured, the threshold is 0.
        int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : 
                Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
        checkAndInstrument(thresholdDuration);
    }

    static class MemCacheConnectionMarshallerUtil{
        private static final Integer CLUSTER_IP=1;
        private static final Integer POOL_NAME=2;
    }
    
    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        // Both entries must be present, since toString is called on each; the keys are the same
        // ones asMap writes.
        setClusterIP(map.get(MemCacheConnectionMarshallerUtil.CLUSTER_IP).toString());
        setPoolName(map.get(MemCacheConnectionMarshallerUtil.POOL_NAME).toString());
    }
    
    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(MemCacheConnectionMarshallerUtil.POOL_NAME,getPoolName());
        map.put(MemCacheConnectionMarshallerUtil.CLUSTER_IP,getClusterIP());
        return map;
    }
}
