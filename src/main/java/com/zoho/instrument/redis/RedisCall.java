/*
 * Records one Redis operation as a Call, keeping the operation as an enum ordinal and the cluster
 * IP as its destination, and converts it to and from an integer-keyed map.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class RedisCall extends Call{
 
    private String clusterIp;
    private int operation;
    
    public static RedisCall getInstance(Enum operation){
        RedisCall call = new RedisCall();
        // Only the ordinal is kept, so the stored number depends on the constant's position in its
        // enum, and reordering that enum changes what recorded numbers mean.
        call.setOperation(operation.ordinal());
        return call;
    }

    @Override
    public void start() {
        // The call type is fixed here, before the base start runs.
        setCallType(ObjectMapper.getCodeForClass(RedisCall.class));
        super.start();
    }
    
    public void setOperation(int operation){ this.operation = operation;}
    
    public void setClusterIp(String ip){ clusterIp  = ip;}
    
    public String getClusterIP(){ return clusterIp;}
    
    public Integer getOperation(){ return operation;}
    
    @Override
    protected String getDestination() {
        return getClusterIP();
    }
    
    static class RedisMarshallerUtil{
        private static final Integer OPERATION=1;
        private static final Integer CLUSTERIP=2;
    }
    
    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        // Both entries must be present; the operation is parsed from its string form, so a stored
        // 3 loads back as 3.
        setOperation(Integer.valueOf(map.get(RedisMarshallerUtil.OPERATION).toString()));
        setClusterIp(map.get(RedisMarshallerUtil.CLUSTERIP).toString());
    }   
    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(RedisMarshallerUtil.OPERATION,getOperation());
        map.put(RedisMarshallerUtil.CLUSTERIP,getClusterIP());
        return map;
    } 
}
