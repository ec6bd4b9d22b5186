package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Records one memcache operation with its key and target host; the operation code, key and host
 * travel through asMap and loadValues under small integer field codes.
 */
public class MemCacheCall extends Call {
   
    /**
     * These codes are positions in Operation, so GET is 0 and PURGE is 11; getOperationName
     * indexes by them, and a code outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    public static final Integer GET = 0;
    public static final Integer GETMULTI = 1;
    public static final Integer PUT = 2;
    public static final Integer REMOVE = 3;
    public static final Integer GETFORSET = 4;
    public static final Integer CHECKANDSET = 5;
    public static final Integer ADDORINCREMENT = 6;
    public static final Integer INCREMENT = 7;
    public static final Integer APPEND = 8;
    public static final Integer PREPEND = 9;
    public static final Integer ADD = 10;
    public static final Integer PURGE = 11;
    
    private enum Operation {GET, GETMULTI, PUT, REMOVE, GETFORSET, CHECKANDSET, ADDORINCREMENT, INCREMENT, APPEND, PREPEND, ADD, PURGE}
    
    /**
     * Cached once so getOperationName does not build a fresh values() array on every call.
     */
    private static Operation[] operations = Operation.values();
    
    private int operation;
    private String key;
    private String clusterIp;
    
    //Thread local to store the host of the current call
    private static ThreadLocal<String> ipThreadLocal = new ThreadLocal<String>();
    
    //By default send key is turned off. System property com.zoho.instrument.memcachekey.enable has to be set to true in order to send key
    public static boolean sendKey = Boolean.getBoolean("com.zoho.instrument.memcachekey.enable");
    
    /**
     * Instantiates new MemCacheCall instance
     * @param operation
     * @return instance of MemCacheCall
     */
    public static MemCacheCall getInstance(Integer operation){
        MemCacheCall call = new MemCacheCall();
        call.setOperation(operation);
        return call;
    }

    /**
     * Starts MemCache Call
     */
    @Override
    public void start() {
        // The call type is set at start rather than in getInstance, so every started call carries
        // the code for this class.
        setCallType(ObjectMapper.getCodeForClass(MemCacheCall.class));
        super.start();
    }
     
    public void setOperation(int operation){ this.operation = operation;}
    
    /**
     * Sets single key
     * @param key
     */
    public void setKey(String key){ 
        this.key = key;
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null){
            return;
        }
        // The key is counted against the request's running data size, so all calls in a request
        // share one budget.
        int totalDataSize = req.currentDataSize + key.length();
        // A key is kept only when sending keys is on and the new total stays within
        // METRIC_DATA_SIZE; for example 90 used plus a 12-character key is 102, which passes a
        // limit of 100 only if the limit is at least 102.
        if(sendKey && totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue()) {
            req.currentDataSize = totalDataSize;
        } else {
            // A dropped key becomes "-" and costs one character of the budget, so the stored key
            // and the count still match.
            this.key = "-";
            req.currentDataSize++;
        }
    }

    /**
     * Sets multiple keys
     * @param keys
     */
    public void setKeys(String []keys){
        // join all the keys in comma separated values
        //Use StringBuffer to concat
        String fullKeys = formCommaSeperatedValue(keys);
        key = fullKeys;
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null){
            return;
        }
        // The joined string includes a trailing comma per key; keys {"a","bc"} give "a,bc," with
        // length 5.
        int totalDataSize = req.currentDataSize + fullKeys.length();
        if(sendKey && totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue()) {
            req.currentDataSize = totalDataSize;
        } else {
            key = "-";
            req.currentDataSize++;
        }
    }

    /**
     * Fetches the operation
     * @return operation
     */
    public Integer getOperation(){ return operation;}
    
    /**
     * Converts group of string values to comma separated values
     * @param keys
     * @return keys as comma separated values
     */
    private static String formCommaSeperatedValue(String []keys){
        StringBuffer allKeys = new StringBuffer();
        // An empty array gives an empty string, which adds nothing to the budget.
        for(String key : keys){
            allKeys.append(key);
            allKeys.append(",");
        }
        return allKeys.toString();
    }

    /**
     * Fetches Key value
     * @return key
     */
    public String getKey(){return key;}
    
    /**
     * Fetches cluster IP
     * @return cluster IP
     */
    public String getClusterIP(){ return clusterIp;}
    
    public void setClusterIp(String ip){ 
        // A null host leaves the host set earlier in place instead of clearing it.
        if(ip == null){
            return;
        }
        clusterIp = ip;
    }

    /**
     * Returns operation name of the method used from cache
     * @param operationType
     * @return operation Name
     */
    public static String getOperationName(int operationType){
        // No range check is made; the index must be one of the codes above.
        return operations[operationType].name();
    }
    
    public static void setIpPortInThreadLocal(String host) {
        ipThreadLocal.set(host);        
    }
    
    private static String getAndUnsetIPThreadLocal(){
        // The host is cleared after it is read, so a later call on the same thread cannot pick up
        // this call's host.
        String host = ipThreadLocal.get();
        ipThreadLocal.set(null);
        return host;
    }
    
    @Override
    protected String getDestination() {
        return getClusterIP();
    }

    @Override
    public void complete() {
        // The host must be read before super.complete so the destination is set when the call is
        // finished.
        String host = getAndUnsetIPThreadLocal();
        if(host != null) {
            setClusterIp(host);
        }
        super.complete();
    }
    
    static class MemCacheMarshallerUtil{
        private static final Integer OPERATION=1;
        private static final Integer KEY=2;
        private static final Integer CLUSTERIP=3;
    }
    
    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setOperation(Integer.valueOf(map.get(MemCacheMarshallerUtil.OPERATION).toString()));
        // A call whose key was never set, such as a purge, sends none and loads none.
        if(map.get(MemCacheMarshallerUtil.KEY) != null) {
            setKey(map.get(MemCacheMarshallerUtil.KEY).toString());
        }
        // A missing host is stored as "unknown" so the destination is never null after loading.
        setClusterIp(map.get(MemCacheMarshallerUtil.CLUSTERIP)==null?"unknown":(String) map.get(MemCacheMarshallerUtil.CLUSTERIP));
    }
    
    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(MemCacheMarshallerUtil.OPERATION,getOperation());
        map.put(MemCacheMarshallerUtil.KEY,getKey());
        map.put(MemCacheMarshallerUtil.CLUSTERIP,getClusterIP());
        return map;
    }

}
